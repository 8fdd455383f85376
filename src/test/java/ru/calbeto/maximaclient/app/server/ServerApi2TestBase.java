/*
 * Starts a DispatchServer on a free port before each test and points AppSettings' local server
 * address, default server key and API URL at it. It then clears the session and recreates the HTTP
 * clients, and stops the server and the clients after the test. Tests send ServerApi2 requests
 * through call or ok, which pass a Reply as the callback and block until that Reply is counted
 * down. login chains registration and SMS-code authorisation against the server and stores the
 * returned uid and phone in UserSession, so later requests run as an activated client.
 */
package ru.calbeto.maximaclient.app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.api.response.ActivationResponse;
import app.api.response.UserProfileResponse;
import app.net.HttpClient;
import app.net.HttpRequest;
import app.net.IdGenerator;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import standin.server.DispatchServer;

/**
 * Runs each test against a fresh stand-in dispatch server, through ServerApi2 and HttpClient.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerApi2TestBase {
    static final String PHONE = "+79161234567";
    final ServerApi2 api = ServerApi2.getInstance();
    DispatchServer server;
    String address;

    @Before
    public void setUp() throws Exception {
        AppSettings.init(RuntimeEnvironment.getApplication());
        server = DispatchServer.fromConfig();
        // Port 0 lets the system pick a free port, and start returns the address string that the
        // three settings below reuse.
        address = server.start(0);
        AppSettings.localServerAddress = address;
        AppSettings.defaultServerKey = address;
        AppSettings.apiUrl = address;
        // The uid and phone are reset so that a login from an earlier test does not carry over
        // into this one.
        UserSession.getInstance().setUid("");
        UserSession.getInstance().setPhone("");
        // Called only after the addresses are set, so the clients are recreated once the settings
        // point at this test's server.
        HttpClient.recreateClients();
    }

    @After
    public void tearDown() {
        server.stop();
        HttpClient.stop();
    }

    /**
     * Collects the callback of one request.
     */
    static final class Reply implements RequestCallback {
        /**
         * The count of one means the first callback, success or failure, releases the waiting
         * test.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Object data;
        String error;

        @Override
        public void onSuccess(long requestId, Object data) {
            this.data = data;
            done.countDown();
        }

        @Override
        public void onFailure(long requestId, String message, Object data) {
            this.error = message;
            done.countDown();
        }
    }

    Reply call(Consumer<RequestCallback> request) throws InterruptedException {
        Reply reply = new Reply();
        request.accept(reply);
        // If neither callback fires within 20 seconds, the test fails with "no reply" instead of
        // hanging.
        assertTrue("no reply", reply.done.await(20, TimeUnit.SECONDS));
        return reply;
    }

    HttpRequest ok(Consumer<RequestCallback> request) throws InterruptedException {
        Reply reply = call(request);
        // Only onFailure sets error, so any failure message fails the test here; on success the
        // data is cast to the HttpRequest whose response the callers parse.
        assertEquals(null, reply.error);
        return (HttpRequest) reply.data;
    }

    static long id() {
        return IdGenerator.nextLongId();
    }

    /**
     * Phone, SMS code, activation: the session of an activated client.
     */
    String login(String promo) throws Exception {
        // Registration returns the guid, which is sent back with the SMS code read from the server
        // for PHONE and with the promo code.
        ActivationResponse activation = ActivationResponse.parse(ok(cb -> api.sendRegistration(id(), PHONE, "", "Анна", cb)));
        UserProfileResponse profile = UserProfileResponse.fromObject(ok(cb -> api.sendAuth(id(), activation.guid, server.smsCode(PHONE), promo, cb)));
        UserSession.getInstance().setUid(profile.getUid());
        UserSession.getInstance().setPhone(profile.getPhone());
        return profile.getUid();
    }
}
