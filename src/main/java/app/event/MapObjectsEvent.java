/*
 * Carries the map objects both as the data payload and as a typed final field pointing to the same
 * vector.
 */
package app.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.MapObject;

/**
 * The objects to draw on the map (the crews online); null clears them.
 */
public class MapObjectsEvent extends AppEvent {
    public final Vector<MapObject> objects;

    public MapObjectsEvent(Vector<MapObject> objects) {
        super(EventTypes.MAP_OBJECTS, objects);
        this.objects = objects;
    }
}
