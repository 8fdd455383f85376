/*
 * Reads one trip of a corporate report from JSON into public fields. The server's "cost" key is
 * stored in amount.
 */
package ru.calbeto.maximaclient.app.corporate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trip in a corporate account's report ("trips" entry: "date", "from", "to", "customer",
 * "passenger", "cost").
 */
public class TripInfo {
    public String date;
    public String addressFrom;
    public String addressTo;
    public String customer;
    public String passenger;
    public double amount;

    /**
     * Never throws for missing keys: strings default to empty and amount to 0.0, so a sparse entry
     * still yields a trip.
     */
    public static TripInfo fromJson(JSONObject json) throws JSONException {
        TripInfo trip = new TripInfo();
        trip.date = json.optString("date");
        trip.addressFrom = json.optString("from");
        trip.addressTo = json.optString("to");
        trip.customer = json.optString("customer");
        trip.passenger = json.optString("passenger");
        trip.amount = json.optDouble("cost", 0.0);
        return trip;
    }
}
