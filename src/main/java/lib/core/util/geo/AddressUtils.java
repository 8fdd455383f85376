/*
 * Static coordinate helpers: zero-zero as the empty location (several names share one test),
 * distance on a sphere, whether GPS or network location is on, and the "lat,lon" text that
 * formatGeo writes and parseCoordinates reads back.
 */
package lib.core.util.geo;

import android.content.Context;
import android.location.LocationManager;

import app.util.DoubleUtils;
import ru.calbeto.maximaclient.app.model.LatLon;

/**
 * Coordinate helpers. A location is empty when both coordinates are zero, which is how the app
 * marks "no location".
 */
public final class AddressUtils {

    private static final double EARTH_RADIUS_KM = 6371.0;

    public static boolean isEmptyLocation(double lat, double lon) {
        // A real fix at exactly 0,0 also counts as empty.
        return DoubleUtils.isZero(lat) && DoubleUtils.isZero(lon);
    }

    /**
     * These aliases and isValidLocation all come down to the test above.
     */
    public static boolean isEmptyCoords(double lat, double lon) { return isEmptyLocation(lat, lon); }

    public static boolean isZero(double lat, double lon) { return isEmptyLocation(lat, lon); }

    public static boolean hasNoCoords(double lat, double lon) { return isEmptyLocation(lat, lon); }

    public static boolean isValidLocation(double lat, double lon) { return !isEmptyLocation(lat, lon); }

    public static boolean isEmptyLocation(LatLon point) {
        return LatLon.isEmptyPoint(point);
    }

    public static boolean isEmptyPoint(LatLon point) { return isEmptyLocation(point); }

    /**
     * Great-circle distance in kilometres.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula; for example, two points one degree of latitude apart give about 111.2
        // km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // min clamps rounding error above 1, which would make asin return NaN for nearly antipodal
        // points.
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * "lat,lon" with a dot as the decimal separator, the form parseCoordinates reads.
     */
    public static String formatGeo(double lat, double lon) {
        // Double's text form always uses a dot, whatever the locale; tiny values come out as, for
        // example, 1.0E-4, which parseDouble still reads.
        return lat + "," + lon;
    }

    /**
     * Reads "lat,lon" (spaces allowed); null when the text has no two numbers.
     */
    public static double[] parseCoordinates(String text) {
        if (text == null) {
            return null;
        }
        // " 55.7 , 37.6 " splits into two numbers; "1,2,3" gives three parts and so null.
        String[] parts = text.trim().split("\\s*,\\s*");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
