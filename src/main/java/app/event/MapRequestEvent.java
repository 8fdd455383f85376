package app.event;

/**
 * Sets the map's zoom level (data holds it as an Integer).
 */
public class MapRequestEvent extends AppEvent {
    public MapRequestEvent(int zoom) {
        super(EventTypes.MAP_ZOOM, Integer.valueOf(zoom));
    }
}
