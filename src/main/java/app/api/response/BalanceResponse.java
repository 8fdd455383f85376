/*
 * Parses a balance answer: the shared ServerResponse constructor passes the payload to
 * parseResult, which reads the numeric balance field with 0.0 as the fallback.
 */
package app.api.response;

import app.net.HttpRequest;
import org.json.JSONObject;
import util.JsonUtils;

public final class BalanceResponse extends ServerResponse {

    double balance;

    public BalanceResponse(String data) {
        super(data);
    }

    /**
     * Returns an existing BalanceResponse unchanged, builds one from an HttpRequest's response
     * text, and throws IllegalArgumentException for anything else, null included.
     */
    public static BalanceResponse wrap(Object data) {

        if (data instanceof BalanceResponse) {
            return (BalanceResponse) data;
        } else if (data instanceof HttpRequest) {
            return new BalanceResponse(((HttpRequest) data).getResponse());
        }

        throw new IllegalArgumentException();
    }

    @Override
    protected void parseResult(JSONObject j)
            throws Exception {
        super.parseResult(j);

        balance = JsonUtils.getDouble(j, "balance", 0.0);
    }

    public double getBalance() {
        return balance;
    }
}
