/*
 * Pairs an integer id with a name and can build one from org.json objects that carry "id" and
 * "name" keys.
 */
package ru.calbeto.maximaclient.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedRef {
    protected int id;
    protected String name;

    public NamedRef(final int itemId, final String itemName) {
        this.id = itemId;
        this.name = itemName;
    }

    /**
     * Returns null for a null object. A missing or mistyped id or name key throws JSONException
     * from getInt or getString.
     */
    public static NamedRef fromJson(final JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        return new NamedRef(json.getInt("id"), json.getString("name"));
    }

    /**
     * Returns null when json is null or lacks fieldName. A value that is present but is not an
     * object throws JSONException.
     */
    public static NamedRef fromNestedJson(final JSONObject json, final String fieldName) throws JSONException {
        return json != null && json.has(fieldName) ? fromJson(json.getJSONObject(fieldName)) : null;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
