/*
 * Identifies an order by three ints and gives it two stored forms: text through toString and
 * parse, and JSON through toJson and fromJson. EMPTY marks a missing key, and isEmpty treats null
 * the same way. equals and hashCode both follow sameAs, so two keys built from the same numbers
 * act as one key in Vector.contains and in hash collections.
 */
package ru.calbeto.maximaclient.app.order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity of an order: the region server's two ids (id_o, id_d) and the order number. The number
 * is also the order's notification id. toString gives "originId_destinationId_number", which
 * parse reads back; the text holds no ';', '#' or ',' so it can sit in the lists that use them.
 */
public final class OrderKey {
    public static final OrderKey EMPTY = new OrderKey(0, 0, 0);

    public final int originId;
    public final int destinationId;
    public final int number;

    public OrderKey(int originId, int destinationId, int number) {
        this.originId = originId;
        this.destinationId = destinationId;
        this.number = number;
    }

    public static boolean isEmpty(OrderKey key) {
        return key == null || key.sameAs(EMPTY);
    }

    /**
     * A null, empty or malformed text gives EMPTY.
     */
    public static OrderKey parse(String text) {
        if (text == null) return EMPTY;
        // The text is trimmed first, so " 3_7_101\n" still parses. Exactly three parts are needed:
        // "3_7" or "3_7_101_2" give EMPTY, and so does any part parseInt rejects.
        String[] parts = text.trim().split("_");
        if (parts.length != 3) return EMPTY;
        try {
            return new OrderKey(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException ex) {
            return EMPTY;
        }
    }

    public static OrderKey fromJson(JSONObject json) throws JSONException {
        // optInt gives 0 for a missing field, so a reply without the ids gives a key that sameAs
        // EMPTY instead of throwing.
        return new OrderKey(json.optInt("id_o"), json.optInt("id_d"), json.optInt("id"));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id_o", originId);
        json.put("id_d", destinationId);
        json.put("id", number);
        return json;
    }

    public boolean sameAs(OrderKey other) {
        return other != null && originId == other.originId && destinationId == other.destinationId && number == other.number;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrderKey && sameAs((OrderKey) o);
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that sameAs compares, so equal keys hash alike; for 1_2_3 it
        // gives (1*31+2)*31+3 = 1026.
        return (originId * 31 + destinationId) * 31 + number;
    }

    @Override
    public String toString() {
        return originId + "_" + destinationId + "_" + number;
    }
}
