/*
 * Carries the points the map should fit in a private field read through getPoints; data stays null
 * and the vector is the caller's own.
 */
package app.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.model.LatLon;

/**
 * Zooms the map so that all the points are seen.
 */
public class FitPointsEvent extends AppEvent {
    private final Vector<LatLon> points;

    public FitPointsEvent(Vector<LatLon> points) {
        super(EventTypes.FIT_POINTS);
        this.points = points;
    }

    public Vector<LatLon> getPoints() {
        return points;
    }
}
