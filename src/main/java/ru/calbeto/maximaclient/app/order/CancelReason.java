/*
 * Holds a cancellation reason from the server: its id is fixed and its text can be replaced.
 */
package ru.calbeto.maximaclient.app.order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reason the client gives for cancelling an order: the server's id and its text ("id", "text").
 */
public class CancelReason {
    private final int id;
    /**
     * Package-private and mutable, so setText and code in this package can replace it.
     */
    String text;

    public CancelReason(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public static CancelReason fromJson(JSONObject json) throws JSONException {
        // Both keys are required; a missing or mistyped id or text throws JSONException.
        return new CancelReason(json.getInt("id"), json.getString("text"));
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
