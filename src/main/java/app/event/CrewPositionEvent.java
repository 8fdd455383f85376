package app.event;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

/**
 * Moves the map: centres it on center (when not null), then scrolls it by offset pixels.
 */
public class CrewPositionEvent extends AppEvent {
    public final GeoPoint2 center;
    public int offset;

    public CrewPositionEvent(GeoPoint2 center) {
        super(EventTypes.CREW_POSITION);
        this.center = center;
    }
}
