/*
 * Holds one address row: an id, a name and full name that the list may retitle, a type, fixed
 * coordinates and a name mode. It is built directly or from a geocoder JSON object. getDisplayName
 * passes its current fields to the order-address class to get the text shown.
 */
package app.ui.adapter;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.NameMode;

/**
 * An address in a list: a search or geocoder result, a point of an order in the history, a saved
 * address. The title and subtitle the list shows are its name and full name.
 * ru.calbeto.maximaclient.app.Address.fromRecord turns it into an order's address.
 */
public class Address {
    private final int id;
    private String name;
    private String fullName;
    private final String type;
    private final double lat;
    private final double lon;
    /**
     * Public and mutable; the six-argument constructor sets it to NameMode.Default.
     */
    public NameMode nameMode;

    public Address(int id, String fullName, String name, String type, double lat, double lon) {
        this(id, fullName, name, type, lat, lon, NameMode.Default);
    }

    public Address(int id, String fullName, String name, String type, double lat, double lon, NameMode nameMode) {
        this.id = id;
        this.fullName = fullName;
        this.name = name;
        this.type = type;
        this.lat = lat;
        this.lon = lon;
        this.nameMode = nameMode;
    }

    /**
     * Keys as in the geocoder's reply: "id", "name", "fullname", "type", and "pos" {lat, lon} or
     * top-level "lat", "lon".
     */
    public static Address fromJson(JSONObject json) throws JSONException {
        // Coordinates come from the nested "pos" object when present, else from the top level;
        // e.g. {"pos":{"lat":55.7,"lon":37.6}} gives 55.7 and 37.6.
        JSONObject pos = json.has("pos") ? json.getJSONObject("pos") : json;
        // Missing keys do not throw: the id becomes 0, the strings become empty and absent
        // coordinates become 0.0.
        return new Address(json.optInt("id"), json.optString("fullname"), json.optString("name"), json.optString("type"),
                pos.optDouble("lat", 0.0), pos.optDouble("lon", 0.0));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getType() {
        return type;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public void setTitle(String title) {
        name = title;
    }

    public void setSubtitle(String subtitle) {
        fullName = subtitle;
    }

    /**
     * The text to show, by the name mode, as for an order's address.
     */
    public String getDisplayName() {
        // A fresh order address is made on every call, so the text follows the current name, full
        // name and nameMode, including changes made by setTitle and setSubtitle.
        return new ru.calbeto.maximaclient.app.Address(id, name, fullName, lat, lon, type, nameMode).getDisplayName();
    }
}
