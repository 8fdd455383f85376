package app.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

/**
 * Zooms the map so that all the points are seen.
 */
public class FitPointsEvent extends AppEvent {
    private final Vector<GeoPoint2> points;

    public FitPointsEvent(Vector<GeoPoint2> points) {
        super(EventTypes.FIT_POINTS);
        this.points = points;
    }

    public Vector<GeoPoint2> getPoints() {
        return points;
    }
}
