/*
 * Holds one balance operation read from JSON, fixed after construction.
 */
package ru.calbeto.maximaclient.app.corporate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One operation on a corporate account's balance ("operations" entry: "date", "name", "amount").
 */
public class OperationRecord {
    private final String date;
    private final String name;
    private final double amount;

    OperationRecord(String date, String name, double amount) {
        this.date = date;
        this.name = name;
        this.amount = amount;
    }

    public static OperationRecord fromJson(JSONObject json) throws JSONException {
        // No key is required: an absent date or name gives an empty string, and an absent or
        // non-numeric amount gives 0.0. The sign of amount comes straight from the server.
        return new OperationRecord(json.optString("date"), json.optString("name"), json.optDouble("amount", 0.0));
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }
}
