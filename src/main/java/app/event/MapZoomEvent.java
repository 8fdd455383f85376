/*
 * Boxes the zoom level into data; the class adds no fields.
 */
package app.event;

/**
 * Sets the map's zoom level (data holds it as an Integer).
 */
public class MapZoomEvent extends AppEvent {
    public MapZoomEvent(int zoom) {
        super(EventTypes.MAP_ZOOM, Integer.valueOf(zoom));
    }
}
