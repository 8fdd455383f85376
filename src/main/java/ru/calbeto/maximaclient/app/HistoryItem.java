/*
 * Reads one bonus history entry from JSON. Absent keys give an empty date or comment and a delta
 * of 0.
 */
package ru.calbeto.maximaclient.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the bonus history: its date, what it was for, and the bonuses gained (positive)
 * or spent (negative).
 */
public class HistoryItem {
    public String date;
    public String comment;
    public int delta;

    public static HistoryItem fromJson(JSONObject json) throws JSONException {
        HistoryItem item = new HistoryItem();
        item.date = json.optString("date");
        item.comment = json.optString("comment");
        // The sign carries the direction, so a delta of -50 records 50 bonuses spent.
        item.delta = json.optInt("delta");
        return item;
    }
}
