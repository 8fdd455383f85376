/*
 * Holds the fields that every order option shares and defines what subclasses must provide: a
 * current choice, a test of whether it is selected, and a reset to the server's state. toJson
 * writes the shared keys, and subclasses add their own keys to the object it returns.
 */
package ru.calbeto.maximaclient.app.options;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order option the server offers ("options" entry): its id, kind ("tariff" for the tariff
 * choice) and name. OptionEntry is an on/off option, OptionGroup a choice of one item.
 */
public abstract class ItemRecord {
    /**
     * Package-private, so the subclasses in this package can read these fields directly.
     */
    final int id;
    final String kind;
    final String name;

    ItemRecord(int id, String kind, String name) {
        this.id = id;
        this.kind = kind;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    /**
     * True when the option is to go with the order.
     */
    public abstract boolean isSelected();

    /**
     * Back to the state the server gave.
     */
    public abstract void reset();

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("kind", kind);
        json.put("name", name);
        return json;
    }
}
