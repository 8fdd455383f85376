/*
 * Pairs a crew's state code with its map position. The state is stored as type and can be passed
 * to getIcon to pick a drawable resource.
 */
package ru.calbeto.maximaclient.app;

import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * A crew on the map around the client ("crews_online" entry): its state and position.
 */
public class MapObject {
    public final int type;
    public final LatLon point;

    public MapObject(int state, double lat, double lon) {
        this.type = state;
        // Each object builds its own LatLon, so no point is shared between crews.
        this.point = new LatLon(lat, lon);
    }

    /**
     * The map icon of a crew in the given state; every state shows the car.
     */
    public static int getIcon(int type) {
        return R.drawable.bigcar;
    }
}
