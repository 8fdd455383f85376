package lib.client.common.geo;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

/**
 * Receives the fixes of LocationTracker.
 */
public interface LocationCallback {
    void onLocationChanged(GeoPoint2 location);
}
