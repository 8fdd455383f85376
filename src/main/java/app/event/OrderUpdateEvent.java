/*
 * Gathers what one tracker reply produced into a single event. The constructor fixes only the
 * update, the nearby objects and the auction state; the other fields are public, filled by the
 * poster after construction, and keep Java defaults (null, false, zero) when a reply has none.
 */
package app.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.CrewInfo;
import ru.calbeto.maximaclient.app.MapObject;
import ru.calbeto.maximaclient.app.map.MapMarker;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.order.OrderUpdate;

/**
 * One reply of the order tracker: the order's update (null when unchanged), the crews near it,
 * the auction state with its drivers, the driver's profile, a pending operation to confirm, and
 * the trip's score and bonuses.
 */
public class OrderUpdateEvent extends AppEvent {
    public final OrderUpdate update;
    public final Vector<MapObject> mapObjects;
    public final String auctionState;

    public Vector<MapMarker> drivers;
    public CrewInfo crew;
    public String message;

    public boolean operationRequired;
    public OrderKey orderKey;
    public int operationCode;
    public String operationMessage;

    public float score;
    /**
     * scoreSet and bonusSet mark whether the value beside them was filled; without them a default
     * zero could not be told from a zero that was set.
     */
    public boolean scoreSet;
    public int scoreValue;
    public String scoreOption;
    public double bonusValue;
    public boolean bonusSet;
    public String bonusOption;

    public OrderUpdateEvent(OrderUpdate update, Vector<MapObject> mapObjects, String auctionState) {
        super(EventTypes.ORDER_UPDATE);
        this.update = update;
        this.mapObjects = mapObjects;
        this.auctionState = auctionState;
    }
}
