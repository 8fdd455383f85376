/*
 * Holds one region server's record and is built from and written back to JSON through fromJson and
 * toJson. Two kinds of questions are answered from it: whether a point lies in the server's area
 * (containsPoint) and whether the server owns an order key (serves, matchesKeys).
 * BillingRepository finds servers with these two tests and stamps the time field when a record is
 * checked. The call-to-driver flags start from the JSON, can be overwritten later by
 * applyCityConfig, and are read through BillingTariff and isBindingAvailable.
 */
package ru.calbeto.maximaclient.app.server;

import android.location.Location;

import java.util.Dictionary;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.rating.Rating;

/**
 * The region server that serves an area: its ids (id_o, id_d, the first two parts of the keys of
 * its orders), its address (host:port, serverKey), the centre and radius (metres) of its area and
 * the time the record was made or last checked. JSON keys as in the "org" reply.
 */
public class BillingInfo {
    public final int originId;
    public final int destinationId;
    public final String serverKey;
    /**
     * Centre of the area; containsPoint never matches while it is null or an empty point.
     */
    final LatLon location;
    /**
     * In metres, compared with the distance that Location.distanceBetween gives.
     */
    final int radius;
    /**
     * Not final because BillingRepository.updateInfo overwrites it; findForKeys picks the record
     * with the smallest value.
     */
    long time;
    final double bonusFactor;
    int searchMode;
    String aboutUrl = "";
    String driverUrl = "";
    boolean allowCallToDriver;
    int callToDriverMode;

    /**
     * The terms of calling the driver in this region (city config allow_call_to_driver,
     * call_to_driver_mode).
     */
    public class BillingTariff {
        public boolean isActive() {
            return allowCallToDriver;
        }

        public int getCode() {
            return callToDriverMode;
        }
    }

    public BillingInfo(int originId, int destinationId, String address, LatLon location, int radius, long time, double bonusFactor) {
        this.originId = originId;
        this.destinationId = destinationId;
        this.serverKey = address;
        this.location = location;
        this.radius = radius;
        this.time = time;
        this.bonusFactor = bonusFactor;
    }

    public static BillingInfo fromJson(JSONObject json) throws JSONException {
        // The ids and the address use getInt and getString, which throw JSONException when the
        // field is missing, so such a record is rejected. The other fields are optional, and
        // bonus_factor defaults to 1.0 when absent.
        BillingInfo info = new BillingInfo(json.getInt("id_o"), json.getInt("id_d"), json.getString("address"),
                LatLon.fromJson(json, "geo"), json.optInt("radius"), json.optLong("time"), json.optDouble("bonus_factor", 1.0));
        info.searchMode = json.optInt("address_search_mode");
        info.aboutUrl = json.optString("url_about");
        info.driverUrl = json.optString("url_become_driver");
        info.allowCallToDriver = json.optBoolean("allow_call_to_driver");
        info.callToDriverMode = json.optInt("call_to_driver_mode");
        return info;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id_o", originId);
        json.put("id_d", destinationId);
        json.put("address", serverKey);
        // geo is left out when there is no centre, so fromJson later gets no "geo" object for such
        // a record.
        if (location != null) json.put("geo", new JSONObject().put("lat", location.latitude).put("lon", location.longitude));
        json.put("radius", radius);
        json.put("time", time);
        json.put("bonus_factor", bonusFactor);
        json.put("address_search_mode", searchMode);
        json.put("url_about", aboutUrl);
        json.put("url_become_driver", driverUrl);
        json.put("allow_call_to_driver", allowCallToDriver);
        json.put("call_to_driver_mode", callToDriverMode);
        return json;
    }

    public void applyCityConfig(LatLon cityCoords, String callback, boolean allowCallToDriver, int callToDriverMode,
                                boolean useTripRating, String yandexKey, String dispName, String mainAddress,
                                long scoresCrc, Dictionary<Integer, Vector<Rating>> scores) {
        this.allowCallToDriver = allowCallToDriver;
        this.callToDriverMode = callToDriverMode;
    }

    /**
     * True when the point lies within the radius of the area's centre.
     */
    public boolean containsPoint(LatLon point) {
        // An empty point, or a record without a centre, is never inside.
        if (LatLon.isEmptyPoint(point) || LatLon.isEmptyPoint(location)) return false;
        float[] distance = new float[1];
        // distanceBetween writes the distance in metres into distance[0]. With radius 5000, a
        // point 4999.7 m away counts as inside, and a point at exactly 5000 m counts as inside
        // too.
        Location.distanceBetween(location.latitude, location.longitude, point.latitude, point.longitude, distance);
        return distance[0] <= radius;
    }

    /**
     * True when this server serves an order of one of the keys.
     */
    public boolean matchesKeys(Vector<OrderKey> keys) {
        // Stops at the first key this server owns; an empty vector gives false. keys must not be
        // null.
        for (OrderKey key : keys) {
            if (serves(key)) return true;
        }
        return false;
    }

    boolean serves(OrderKey key) {
        // Only the two server ids are compared and the order number is ignored, so key 3_7_0
        // matches the server with ids 3 and 7.
        return key != null && key.originId == originId && key.destinationId == destinationId;
    }

    public double getRate() {
        return bonusFactor;
    }

    public int getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;
    }

    public String getAboutUrl() {
        return aboutUrl;
    }

    public void setAboutUrl(String aboutUrl) {
        this.aboutUrl = aboutUrl;
    }

    public String getBecomeDriverUrl() {
        return driverUrl;
    }

    public void setDriverUrl(String driverUrl) {
        this.driverUrl = driverUrl;
    }

    public boolean isBindingAvailable() {
        return allowCallToDriver;
    }

    public BillingTariff getTariff() {
        // A new wrapper on each call; it copies no values and reads this record's current fields.
        return new BillingTariff();
    }
}
