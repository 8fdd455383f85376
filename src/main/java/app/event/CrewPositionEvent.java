package app.event;

import ru.calbeto.maximaclient.app.model.LatLon;

/**
 * Moves the map: centres it on center (when not null), then scrolls it by offset pixels.
 */
public class CrewPositionEvent extends AppEvent {
    public final LatLon center;
    public int offset;

    public CrewPositionEvent(LatLon center) {
        super(EventTypes.CREW_POSITION);
        this.center = center;
    }
}
