/*
 * Holds a message for the client to confirm, built directly or from JSON and fixed once built.
 */
package ru.calbeto.maximaclient.app.alert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message the client is to read and confirm: a guaranteed-delivery message of the account
 * ("messages_confirm" entry: "id", "title", "content") or a service-desk reply.
 */
public class PendingAlert {
    public final int id;
    public final String title;
    public final String content;

    public PendingAlert(int id, String title, String content) {
        this.id = id;
        this.title = title;
        this.content = content;
    }

    public PendingAlert(JSONObject json) throws JSONException {
        // Only "id" is required; getInt throws JSONException when it is absent or not a number. A
        // missing title or content becomes an empty string.
        this(json.getInt("id"), json.optString("title"), json.optString("content"));
    }
}
