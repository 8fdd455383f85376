package app.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.MapObject;

/**
 * The objects to draw on the map (crews online, extra services); null clears them.
 */
public class ExtraServicesEvent extends AppEvent {
    public final Vector<MapObject> objects;

    public ExtraServicesEvent(Vector<MapObject> objects) {
        super(EventTypes.EXTRA_SERVICES, objects);
        this.objects = objects;
    }
}
