/*
 * Parses the order tracker's reply on top of the crews-and-auction parse: the base parse runs
 * first, then its order summary and auction state are rewrapped as a TrackedOrder, its online
 * crews are exposed as crews, and the optional score and bonus objects fill the extra fields.
 * fromObject lets a caller pass either the finished HTTP request or a reply already parsed.
 */
package lib.client.app.api.response;

import java.util.Vector;

import org.json.JSONObject;

import app.api.response.CrewsAuctionResponse;
import app.net.HttpRequest;

import ru.calbeto.maximaclient.app.MapObject;
import ru.calbeto.maximaclient.app.order.OrderUpdate;

/**
 * The order tracker's reply ("track"): the crews and the auction of CrewsAuctionResponse, the
 * tracked order's update, and the trip's score prompt ("score": rating, value, option) and bonus
 * offer ("bonus": value, option).
 */
public class OrderTrackerResponse extends CrewsAuctionResponse {

    /**
     * The update of the tracked order with what the tracker adds to it: completed when the reply
     * carries a changed order, status = the auction state, orderTime/plannedTime = the old and the
     * new status code.
     */
    public static class TrackedOrder extends OrderUpdate {
        public boolean completed;
        public String status;
        public int orderTime;
        public int plannedTime;
        public boolean hasCrewPlan;
        public float score;
        public int scoreValue;
        public String scoreOption;

        TrackedOrder(OrderUpdate update, String status) {
            // The base constructor gets only whether a crew is present; the crew itself and the
            // service and custom price fields are copied below.
            super(0L, update.order, update.changedOrder, update.oldState, update.newState, update.isRemoved(), update.crew != null, "");
            crew = update.crew;
            hasService = update.hasService;
            customPriceMessage = update.customPriceMessage;
            customPriceOperationId = update.customPriceOperationId;
            completed = update.changedOrder;
            this.status = status;
            orderTime = update.oldState;
            plannedTime = update.newState;
        }
    }

    public TrackedOrder order;
    public Vector<MapObject> crews;
    public double bonuses;
    public boolean bonusSet;
    public String bonusOption;

    public OrderTrackerResponse(String data) {
        super(data);
    }

    public static OrderTrackerResponse fromObject(Object data) {
        if (data instanceof HttpRequest) {
            // An HttpRequest is parsed from its response text; anything else, null included,
            // throws IllegalArgumentException.
            return new OrderTrackerResponse(((HttpRequest) data).getResponse());
        } else if (data instanceof OrderTrackerResponse) {
            return (OrderTrackerResponse) data;
        }
        throw new IllegalArgumentException();
    }

    @Override
    protected void parseResult(JSONObject j) throws Exception {
        super.parseResult(j);

        order = new TrackedOrder(summary, auctionState);
        // The same Vector as the base's crewsOnline, not a copy.
        crews = crewsOnline;

        JSONObject score = j.optJSONObject("score");
        if (score != null) {
            // Without a score object these stay false, 0 and null; inside it, a missing rating or
            // value reads as 0 and a missing option as an empty string.
            order.hasCrewPlan = true;
            order.score = (float) score.optDouble("rating", 0.0);
            order.scoreValue = score.optInt("value");
            order.scoreOption = score.optString("option");
        }

        JSONObject bonus = j.optJSONObject("bonus");
        if (bonus != null) {
            // bonusSet tells a reply without a bonus object from one whose bonus value is 0.
            bonusSet = true;
            bonuses = bonus.optDouble("value", 0.0);
            bonusOption = bonus.optString("option");
        }
    }
}
