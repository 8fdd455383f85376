/*
 * Describes one marker change as final fields, with data left null; the same markerId is used to
 * place a marker and later to remove it.
 */
package app.event;

import ru.calbeto.maximaclient.app.model.LatLon;

/**
 * Places the map marker markerId at point with the icon, or removes it.
 */
public class MapMarkerCommand extends AppEvent {
    public final int markerId;
    public final LatLon point;
    public final int iconRes;
    public final boolean remove;

    public MapMarkerCommand(int markerId, LatLon point, int iconRes, boolean remove) {
        super(EventTypes.MAP_MARKER);
        this.markerId = markerId;
        this.point = point;
        this.iconRes = iconRes;
        this.remove = remove;
    }
}
