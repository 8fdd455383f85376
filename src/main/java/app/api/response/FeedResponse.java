/*
 * Extracts the title of the first entry of a feed JSON document. The constructor parses the body
 * itself, and any failure, such as malformed JSON or a missing title object, is logged and stored
 * in the inherited failed and message fields instead of being thrown.
 */
package app.api.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.HttpRequest;
import common.log.Logger;

public class FeedResponse extends app.net.ServerResponse {
    public FeedResponse(String json)
    {
        try {
            parseResult(new JSONObject(json));
        } catch (Exception e) {
            Logger.error(e);
            failed = true;
            message = e.getMessage();
        }
    }

    public static FeedResponse fromObject(Object result)
    {
        if (!(result instanceof HttpRequest))
            throw new IllegalArgumentException();
        return new FeedResponse(((HttpRequest)result).getBody());
    }
    public String title ;

    @Override
    protected void parseResult(JSONObject root) throws JSONException {
        // Cleared first, so a feed with no entry array or an empty one leaves title empty rather
        // than null.
        title = "";
        // title of the first feed entry
        if (root.has("feed")
                && root.getJSONObject("feed").has("entry")) {

            // Only index 0 is read; the text sits under the $t key of that entry's title object.
            JSONArray entry = root.getJSONObject("feed").getJSONArray("entry");
            if (entry.length() > 0)
                title = entry.getJSONObject(0).getJSONObject("title").getString("$t");
        }
    }
}
