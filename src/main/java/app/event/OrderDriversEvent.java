/*
 * Carries the auction's state string and the offered drivers' markers as final fields, with data
 * left null.
 */
package app.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.map.MapMarker;

/**
 * The drivers offered by the order's auction, and its state.
 */
public class OrderDriversEvent extends AppEvent {
    public final String auctionState;
    public final Vector<MapMarker> drivers;

    public OrderDriversEvent(String auctionState, Vector<MapMarker> drivers) {
        super(EventTypes.ORDER_DRIVERS);
        this.auctionState = auctionState;
        this.drivers = drivers;
    }
}
