/*
 * Stores a mutable latitude and longitude pair, built from numbers, from an array, from coordinate
 * text or from a nested JSON object. Zero counts as unset: isEmptyPoint treats a (0, 0) point as
 * empty, and mergeWith fills only the zero coordinates from another point. Points are compared
 * through DoubleUtils tolerances, not by exact double equality.
 */
package ru.calbeto.maximaclient.app.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DoubleUtils;
import lib.core.util.geo.AddressUtils;

public class LatLon {
    /**
     * Shared (0, 0) point. isEmptyPoint treats it as empty both by identity and by value.
     */
    public static final LatLon ORIGIN = new LatLon(0, 0);
    public double latitude;
    public double longitude;

    public LatLon(final double lat, final double lon) {
        this.latitude = lat;
        this.longitude = lon;
    }

    public LatLon(final String text) {
        // The text goes through AddressUtils.parseCoordinates and then the array constructor, so
        // the array it returns follows that constructor's rules, and null gives (0, 0).
        this(AddressUtils.parseCoordinates(text));
    }

    /**
     * A null array gives (0, 0), which isEmptyPoint reports as empty. A non-null array needs at
     * least two elements.
     */
    public LatLon(final double[] coords) {
        this(coords == null ? 0.0 : coords[0], coords == null ? 0.0 : coords[1]);
    }

    /**
     * Empty means null, the ORIGIN instance, or both coordinates within DoubleUtils' zero
     * tolerance.
     */
    public static boolean isEmptyPoint(final LatLon point) {
        return point == null || point == ORIGIN || (DoubleUtils.isZero(point.latitude) && DoubleUtils.isZero(point.longitude));
    }

    /**
     * Returns null when json is null or the field is absent. A present field without "lat" or
     * "lon" throws JSONException.
     */
    public static LatLon fromJson(final JSONObject json, final String fieldName) throws JSONException {
        if (json == null || !json.has(fieldName)) {
            return null;
        }
        // getJSONObject throws when the field is present but is not an object.
        final var coords = json.getJSONObject(fieldName);

        return new LatLon(coords.getDouble("lat"), coords.getDouble("lon"));
    }

    /**
     * Fills a zero coordinate of this point from the other point.
     */
    public void mergeWith(final LatLon other) {
        if (other == null) {
            return;
        }
        // Each coordinate is checked on its own. For example, (0, 37.6) merged with (55.7, 40.0)
        // becomes (55.7, 37.6): latitude is zero and is filled, longitude is not zero and is kept.
        if (DoubleUtils.isZero(latitude)) {
            latitude = other.latitude;
        }
        if (DoubleUtils.isZero(longitude)) {
            longitude = other.longitude;
        }
    }

    /**
     * Tolerance-based comparison of both coordinates. A null argument is never the same.
     */
    public boolean isSameAs(final LatLon other) {
        if (other == null) {
            return false;
        }
        return DoubleUtils.isAlmostEqualPrecise(latitude, other.latitude) && DoubleUtils.isAlmostEqualPrecise(longitude, other.longitude);
    }
}
