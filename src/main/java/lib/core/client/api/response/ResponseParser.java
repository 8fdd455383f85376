/*
 * Reads which server to use from a server-list reply, adding the required address field to the
 * parsing done by ServerResponse.
 */
package lib.core.client.api.response;

import org.json.JSONObject;

import app.net.HttpRequest;
import app.net.ServerResponse;

/**
 * The reply of a server-list URL: {"address": "host:port"} names the server to connect to.
 */
public class ResponseParser extends ServerResponse {
    private String serverAddress;

    public ResponseParser(String json) {
        super(json);
    }

    public static ResponseParser fromObject(Object data) {
        // A finished HttpRequest is parsed from its response text.
        if (data instanceof HttpRequest) {
            return new ResponseParser(((HttpRequest) data).getResponse());
        } else if (data instanceof String) {
            return new ResponseParser((String) data);
        }
        // null, or data of any other type, ends up here.
        throw new IllegalArgumentException();
    }

    @Override
    protected void parseResult(JSONObject result) throws Exception {
        super.parseResult(result);
        // getString throws when address is absent, which leaves serverAddress null.
        serverAddress = result.getString("address");
    }

    public String getServerAddress() {
        return serverAddress;
    }
}
