/*
 * Holds a crew read from the server's JSON and writes it back under the same keys, so fromJson and
 * toJson round-trip. The position is nested under "pos" and left out when it is unknown.
 */
package ru.calbeto.maximaclient.app;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.LatLon;

/**
 * A crew (driver and car) of an order. Keys: "id", "name" (driver), "car" (make and model),
 * "number" (plate), "pos" {lat, lon} (last known position, absent when unknown).
 */
public class CrewInfo {
    public int id;
    public String driverName = "";
    public String carModel = "";
    public String carNumber = "";
    public LatLon location;

    public static CrewInfo fromJson(JSONObject json) throws JSONException {
        CrewInfo crew = new CrewInfo();
        // The opt getters never throw: a missing id becomes 0 and missing strings become empty, so
        // only a malformed "pos" can raise JSONException.
        crew.id = json.optInt("id");
        crew.driverName = json.optString("name");
        crew.carModel = json.optString("car");
        crew.carNumber = json.optString("number");
        crew.location = LatLon.fromJson(json, "pos");
        return crew;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", driverName);
        json.put("car", carModel);
        json.put("number", carNumber);
        // Skipping a null location leaves "pos" absent, which LatLon.fromJson reads back as null
        // rather than as a (0, 0) point.
        if (location != null) {
            JSONObject pos = new JSONObject();
            pos.put("lat", location.latitude);
            pos.put("lon", location.longitude);
            json.put("pos", pos);
        }
        return json;
    }
}
