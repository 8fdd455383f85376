/*
 * Runs the shared HttpClient queue against an in-process HttpServer whose handler echoes the path
 * and body, and records each callback as the id plus the response or the error text. One client
 * serves the whole class: it is created before the first test and stopped after the last, while
 * each test gets a new server on a free port. The two latches let a test hold the /slow request on
 * the server until it has cancelled or replaced things, and then release it.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import common.CryptoHelper;
import ru.calbeto.maximaclient.app.AppSettings;

/**
 * HttpClient's queue against a server on localhost. Each reply is "<path>:<request body>".
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    static final long WAIT_SECONDS = 10;

    HttpServer server;
    final CountDownLatch slowStarted = new CountDownLatch(1);
    final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Both lists are appended to from the server's threads and the client's threads, hence the
     * copy-on-write lists.
     */
    final List<String> results = new CopyOnWriteArrayList<String>();
    final List<String> served = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void startClient() {
        HttpClient.recreateClients();
    }

    @AfterClass
    public static void stopClient() {
        HttpClient.stop();
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            served.add(path);
            try (InputStream in = exchange.getRequestBody()) {
                String reply = path + ":" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (path.equals("/slow")) {
                    slowStarted.countDown();
                    // The wait is bounded, so a handler whose test never releases it still
                    // finishes.
                    slowRelease.await(WAIT_SECONDS, TimeUnit.SECONDS);
                } else if (path.equals("/secret")) {
                    // Encrypted with the key and IV the test put into AppSettings, so an encrypted
                    // request reads as plain text only once the client has decrypted the reply.
                    reply = CryptoHelper.getInstance().encrypt(reply, AppSettings.cryptoKey, AppSettings.cryptoIv);
                }
                byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            } catch (Exception e) {
                // Any failure in the handler is answered with status 500 and no body.
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Released before stopping, so a handler still held on /slow returns instead of keeping
        // its thread for the full wait.
        slowRelease.countDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static List<String> sorted(List<String> list) {
        // Sorted on a copy because callbacks may arrive in any order, while the served list
        // already shows the order in which requests reached the server.
        List<String> copy = new ArrayList<String>(list);
        Collections.sort(copy);
        return copy;
    }

    RequestCallback recorder(final CountDownLatch done) {
        return new RequestCallback() {
            @Override
            public void onSuccess(HttpRequest request) {
                results.add(request.getId() + " " + request.getResponse());
                done.countDown();
            }

            @Override
            public void onError(HttpRequest request, String errorMessage) {
                results.add(request.getId() + " error " + errorMessage);
                done.countDown();
            }

            @Override
            public boolean deliverDirectly() {
                return false;
            }
        };
    }

    @Test
    public void queuedRequestsRunInOrderAndAreAllAnswered() throws Exception {
        // Key and IV must be set before /secret is served, because the handler reads them when it
        // encrypts.
        AppSettings.cryptoKey = "0123456789abcdef";
        AppSettings.cryptoIv = "fedcba9876543210";
        CountDownLatch done = new CountDownLatch(3);
        HttpClient.enqueue(HttpRequest.createWithParams(1, url("/first"), recorder(done), 1, "phone=79001234567"));
        HttpClient.enqueue(new HttpRequest(2, url("/second"), recorder(done)));
        HttpRequest encrypted = new HttpRequest(3, url("/secret"), recorder(done));
        encrypted.encrypted = true;
        HttpClient.enqueue(encrypted);

        assertTrue(done.await(WAIT_SECONDS, TimeUnit.SECONDS));
        // The server saw the requests in the order they were enqueued.
        assertEquals(List.of("/first", "/second", "/secret"), served);
        // createWithParams sends its last argument as the body, and the encrypted reply from
        // /secret reaches the callback as plain text.
        assertEquals(List.of("1 /first:phone=79001234567", "2 /second:", "3 /secret:"), sorted(results));
    }

    @Test
    public void cancelledRequestsGetNoAnswer() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        HttpClient.enqueue(new HttpRequest(11, url("/slow"), recorder(done)));
        HttpClient.enqueue(new HttpRequest(12, url("/waiting"), recorder(done)));
        HttpClient.enqueue(new HttpRequest(13, url("/last"), recorder(done)));
        // Cancelling only once /slow is on the server covers a request under way as well as one
        // still queued.
        assertTrue(slowStarted.await(WAIT_SECONDS, TimeUnit.SECONDS));

        HttpClient.cancelRequest(11);
        HttpClient.cancelRequest(12);
        slowRelease.countDown();

        assertTrue(done.await(WAIT_SECONDS, TimeUnit.SECONDS));
        // The latch opens on the first callback, and the list must then hold the answer to 13
        // alone.
        assertEquals(List.of("13 /last:"), results);
    }

    /**
     * New clients, or a stop while a request is under way, replace the worker: the old one ends
     * and the new one alone runs the queue.
     */
    @Test
    public void aReplacedWorkerEnds() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        HttpClient.enqueue(new HttpRequest(41, url("/first"), recorder(first)));
        assertTrue(first.await(WAIT_SECONDS, TimeUnit.SECONDS));
        // Read after the first answer, so it is the thread that served request 41.
        Thread idle = HttpClient.worker;
        HttpClient.recreateClients();
        CountDownLatch second = new CountDownLatch(1);
        HttpClient.enqueue(new HttpRequest(42, url("/second"), recorder(second)));
        assertTrue(second.await(WAIT_SECONDS, TimeUnit.SECONDS));
        // The idle worker must end within two seconds of recreateClients.
        idle.join(2000);
        assertFalse(idle.isAlive());

        // Two counts: the request held on /slow when stop is called must still be answered, as
        // well as the one queued on the new worker.
        CountDownLatch last = new CountDownLatch(2);
        HttpClient.enqueue(new HttpRequest(43, url("/slow"), recorder(last)));
        assertTrue(slowStarted.await(WAIT_SECONDS, TimeUnit.SECONDS));
        Thread busy = HttpClient.worker;
        HttpClient.stop();
        HttpClient.recreateClients();
        HttpClient.enqueue(new HttpRequest(44, url("/last"), recorder(last)));
        slowRelease.countDown();
        assertTrue(last.await(WAIT_SECONDS, TimeUnit.SECONDS));
        busy.join(2000);
        assertFalse(busy.isAlive());
    }

    @Test
    public void refusedConnectionIsReportedAsANetworkError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed again, so the port has no listener and the connection is
            // refused.
            closedPort = socket.getLocalPort();
        }
        CountDownLatch done = new CountDownLatch(1);
        HttpClient.enqueue(HttpRequest.createWithParams(21, "http://127.0.0.1:" + closedPort + "/", recorder(done), 1, "x=1"));

        assertTrue(done.await(WAIT_SECONDS, TimeUnit.SECONDS));
        // The refused connection arrives through onError with the client's fixed network-error
        // text.
        assertEquals(List.of("21 error Ошибка передачи данных. Проверьте подключение к сети."), results);
    }
}
