/*
 * center is final, while offset is public and mutable, zero unless the poster sets it after
 * construction.
 */
package app.event;

import ru.calbeto.maximaclient.app.model.LatLon;

/**
 * Moves the map: centres it on center (when not null), then scrolls it by offset pixels.
 */
public class MoveMapEvent extends AppEvent {
    public final LatLon center;
    public int offset;

    public MoveMapEvent(LatLon center) {
        super(EventTypes.MOVE_MAP);
        this.center = center;
    }
}
