/*
 * Parses a server JSON reply into a success or failure with a message. The string constructor
 * unwraps a top-level "response" object if present and passes the result to parseResult. Any
 * exception there, including bad JSON or an error result, is caught and turns into failed with the
 * exception's message. Subclasses can override parseResult and throw to report failure the same
 * way.
 */
package app.net;

import org.json.JSONException;
import org.json.JSONObject;

import common.log.Logger;

public class ServerResponse {
    protected boolean failed = false;
    protected String message;
    private String extraMessage;
    boolean isMessage = false;
    private boolean hasExtraMessage;
    protected int errorCode;
    public int getErrorCode() {
        return errorCode;
    }

    public String getExtraMessage() {
        return extraMessage;
    }

    public final String getMessageText() {
        return message;
    }

    public final boolean isFailed() {
        return failed;
    }

    public final boolean hasError() { return isFailed(); }

    public final boolean isError() { return isFailed(); }

    public final String getErrorMessage() { return getMessageText(); }

    public final boolean hasExtra() {
        return hasExtraMessage;
    }
    public final boolean isMessageType() {
        return isMessage;
    }

    /**
     * An empty, successful response with an empty message; the parsing constructor instead leaves
     * message null unless the reply sets it.
     */
    public ServerResponse() {
        failed = false;
        isMessage = false;
        message = "";
    }

    public ServerResponse(String str) {
        JSONObject r;
        try {
            r = new JSONObject(str);
            JSONObject root = null;
            if (r.has("response")) {
                root = r.getJSONObject("response");
            } else {
                root = r;
            }
            if (root == null) {
                throw new NullPointerException("No server answer");
            }
            parseResult(root);
        } catch (Exception e) {
            Logger.error(e);
            failed = true;
            message = e.getMessage();
        }
    }

    /**
     * Example: {"response":{"result":"error","message":"m"}} is unwrapped by the constructor and
     * then thrown here, giving failed with message m.
     */
    protected void parseResult(JSONObject result) throws Exception {
        // simple errors
        if (result.has("result") && result.getString("result").equalsIgnoreCase("error")) {
            throw new Exception(result.getString("message"));
        }
        // nested response errors
        try {
            // Checks one more nested level, and only here is answer_code copied to errorCode
            // before throwing. A JSONException at this level, such as a missing message, is only
            // logged and parsing carries on, but the thrown Exception is not a JSONException and
            // so escapes.
            if (result.has("response")) {
                JSONObject rroot = result.getJSONObject("response");
                if (rroot != null) {
                    if (rroot.has("result") && rroot.getString("result").equalsIgnoreCase("error")) {
                        if (rroot.has("answer_code")) {
                            errorCode = rroot.getInt("answer_code");
                        }
                        throw new Exception(rroot.getString("message"));
                    }
                }
            }
        } catch (JSONException ignored) {
            Logger.error(ignored);
        }


        // answer not success
        if (result.has("result") && result.getString("result").equalsIgnoreCase("error")) {
            throw new Exception(result.getString("message"));
        }
        // Result values compare case-insensitively; extra_message is read only when result is
        // neither warning nor message.
        if (result.has("result") && result.getString("result").equalsIgnoreCase("warning")) {
            message = result.getString("message");
        } else if (result.has("result") && result.getString("result").equalsIgnoreCase("message")) {
            isMessage = true;
            message = result.getString("message");
        } else if (result.has("extra_message")) {
            hasExtraMessage = true;
            extraMessage = result.getString("extra_message");
        }
        if (result.has("action")) {
            result.getString("action");
        }

    }

}
