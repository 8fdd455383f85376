/*
 * Lets LocationTracker hand on each fix as a LatLon.
 */
package lib.client.common.geo;

import ru.calbeto.maximaclient.app.model.LatLon;

/**
 * Receives the fixes of LocationTracker.
 */
public interface LocationCallback {
    void onLocationChanged(LatLon location);
}
