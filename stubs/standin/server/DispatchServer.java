/*
 * Stand-in for the taxi company's dispatch server: the outside server that the app reaches through
 * ServerApi2 (region server, server-list URL, card storage, service desk, payments). The real one
 * commands the drivers' devices and is not rebuilt; this one keeps everything in memory and
 * answers each request from what the request says and what it holds (see Dispatch).
 *
 * Start it alone (the address and keys come from src/main/res/raw/config.json, run from the
 * project root):  mvn -q compile exec:java -Dexec.mainClass=standin.server.DispatchServer -Dexec.classpathScope=compile [-Dexec.args=PORT]
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves HTTP on the loopback address under the /clientapi_2/ prefix and passes each request to a
 * Dispatch built from data.json. A Dispatch is rebuilt only when start binds a different address.
 * In serve, query parameters are URL-decoded. A POST body is then read in one of two ways: if it
 * carries a sign line, that line is checked against a hex HMAC-SHA256 of the body's text using the
 * app secret; otherwise the whole body is AES/CBC-decrypted with the config key and IV. Replies to
 * POST requests and to the find-address path are encrypted the same way. Each reply waits for the
 * set delay and is always sent with HTTP status 200. A failed request returns an error object with
 * code 400 in its body instead.
 */
public class DispatchServer {
    static final String PREFIX = "/clientapi_2/";
    public static final File CONFIG = new File("src/main/res/raw/config.json");
    public static final File DATA = new File("stubs/standin/server/data.json");

    private final String cryptoKey;
    private final String cryptoIv;
    private final String appSecret;
    private HttpServer http;
    private ExecutorService pool;
    private Dispatch dispatch;
    private volatile long replyDelayMs;

    public DispatchServer(String cryptoKey, String cryptoIv, String appSecret) {
        this.cryptoKey = cryptoKey;
        this.cryptoIv = cryptoIv;
        this.appSecret = appSecret;
    }

    /**
     * With the keys of the app's config file.
     */
    public static DispatchServer fromConfig() throws Exception {
        JSONObject config = new JSONObject(read(CONFIG));
        return new DispatchServer(config.getString("crypto_key"), config.getString("crypto_iv"), config.optString("app_secret"));
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = fromConfig();
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.parseInt(new JSONObject(read(CONFIG)).getString("api_url").replaceAll(".*:", ""));
        System.out.println("Dispatch stand-in at " + server.start(port));
    }

    /**
     * Port 0 takes a free one. Returns the address the app is given ("127.0.0.1:port"). Started
     * again on its address after stop(), it keeps what it held.
     */
    public synchronized String start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String address = "127.0.0.1:" + http.getAddress().getPort();
        if (dispatch == null || !dispatch.address.equals(address)) {
            dispatch = new Dispatch(new JSONObject(read(DATA)), address, this);
        }
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext(PREFIX, this::serve);
        http.start();
        return address;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    public String getAddress() {
        return dispatch.address;
    }

    /**
     * The code the SMS to this phone would carry (null before the phone asked for one).
     */
    public String smsCode(String phone) {
        return dispatch.smsCode(phone);
    }

    /**
     * Card payments are declined unless a test's own call turns them on.
     */
    public void acceptPayments(boolean accept) {
        dispatch.acceptPayments = accept;
    }

    /**
     * The dispatcher proposes another price for the order (its number) still searching.
     */
    public void proposePrice(int number, double price) {
        dispatch.proposePrice(number, price);
    }

    /**
     * The client config offers an update from now on (forced: the app can't go on without it),
     * installed from the url.
     */
    public void offerUpdate(boolean forced, String url, String message) throws Exception {
        dispatch.offerUpdate(forced, url, message);
    }

    /**
     * The service desk is down: it refuses its requests with an error until it is up again.
     */
    public void deskDown(boolean down) {
        dispatch.deskDown = down;
    }

    /**
     * Every reply waits this long first: a server that does not answer in time.
     */
    public void delayReplies(long ms) {
        replyDelayMs = ms;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        boolean post = "POST".equals(exchange.getRequestMethod());
        String reply;
        try {
            if (post) {
                readLines(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            reply = dispatch.handle(path, params);
        } catch (Exception e) {
            reply = Dispatch.error(400, String.valueOf(e.getMessage())).toString();
        }
        try {
            if (post || Dispatch.FIND_ADDRESS.equals(path)) {
                reply = encrypt(reply);
            }
        } catch (Exception e) {
            reply = "";
        }
        try {
            Thread.sleep(replyDelayMs);
        } catch (InterruptedException e) {
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("card_page") || path.startsWith("receipt") || path.equals("page")
                ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An encrypted body, or a plain one signed with the app's secret; "key=value" lines, "#\#" is a
     * newline inside a value.
     */
    void readLines(String body, Map<String, String> params) throws Exception {
        String text;
        if (body.contains("\nsign=")) {
            int at = body.lastIndexOf("\napp_key=");
            text = body.substring(0, at);
            String sign = body.substring(body.lastIndexOf("\nsign=") + 6).trim();
            if (!sign.equals(hmac(text))) {
                throw new IllegalArgumentException("Неверная подпись запроса");
            }
            params.put("app_key", body.substring(at + 9, body.lastIndexOf("\nsign=")));
        } else {
            text = decrypt(body);
        }
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                params.put(line.substring(0, eq), line.substring(eq + 1).replace("#\\#", "\n"));
            }
        }
    }

    String encrypt(String text) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(cryptoKey.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(cryptoIv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    private String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
