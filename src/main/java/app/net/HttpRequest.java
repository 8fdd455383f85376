/*
 * Holds one HTTP call: its id, URL, method type (1 posts postData, any other value does a GET),
 * its callback and, once the worker has run it, the response body. create and the three-argument
 * constructor make a GET with empty postData.
 */
package app.net;

import common.CryptoHelper;
import common.log.Logger;
import ru.calbeto.maximaclient.app.AppSettings;

public class HttpRequest {
    long id;
    public String url;
    public int type;
    public String postData;
    RequestCallback callback;
    /**
     * false selects the client with the full timeouts.
     */
    public boolean shortTimeout = false;
    public boolean encrypted = false;
    /**
     * Null until storeResponse runs.
     */
    String response;

    public static HttpRequest create(long id, String url, RequestCallback callback) {
        return createWithParams(id, url, callback, 0, "");
    }

    public static HttpRequest createWithParams(long id, String url, RequestCallback callback, int type, String postData) {
        return new HttpRequest(0, id, url, callback, type, postData);
    }

    public HttpRequest(long id, String url, RequestCallback callback) {
        this(0, id, url, callback, 0, "");
    }

    public HttpRequest(int requestTimeout, long id, String url, RequestCallback callback, int type, String postData) {
        this.id = id;
        this.url = url;
        this.callback = callback;
        this.type = type;
        this.postData = postData;
    }

    public final long getId() {
        return this.id;
    }

    public final String getResponse() {
        return this.response;
    }

    public final String getBody() { return getResponse(); }

    // encrypted responses are decrypted before being stored
    public final void storeResponse(String serverResponse) {
        if (encrypted) {
            try {
                // If decryption throws, the error is logged and the raw server text is stored
                // instead.
                serverResponse = CryptoHelper.getInstance().decrypt(serverResponse, AppSettings.cryptoKey, AppSettings.cryptoIv);
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
        response = serverResponse;
    }
}
