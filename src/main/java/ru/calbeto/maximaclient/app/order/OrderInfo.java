/*
 * Holds the order state that all order lists share. It is built from the server's JSON and written
 * back through fillJson, which subclasses can extend by overriding. The status comes from the
 * numeric "state", and isActive combines it with the payment flags to decide whether the order is
 * still open. Keys that are false, zero or empty are left out of the written JSON, and the
 * constructor restores them to the same defaults. The own-price and bonus figures set through
 * setPrices and setBonusUsage are not written by fillJson.
 */
package ru.calbeto.maximaclient.app.order;

import java.util.Vector;

import app.order.ui.OrderStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.model.LatLon;

/**
 * The part of an order that every list of orders carries: its key, status, change stamp, route
 * and payment state. fillJson writes the keys that the JSON constructor reads, so an order kept as
 * JSON comes back the same.
 */
public class OrderInfo {
    /**
     * Starts as OrderKey.EMPTY rather than null, so fillJson can read its ids even for an order
     * made with the empty constructor.
     */
    OrderKey key = OrderKey.EMPTY;
    public OrderStatus status = OrderStatus.Unknown;
    public long stamp;
    public boolean removed;
    public Vector<Address> route = new Vector<>();
    public boolean allowScore;
    public boolean isPreliminary;
    public int rating;
    double cost;
    /**
     * hasCost tells a real cost of 0 apart from no cost at all; setCost sets both fields.
     */
    boolean hasCost;
    boolean paymentByCard;
    boolean paidOut;
    boolean auction;
    boolean finished;
    String arriveTime = "";
    public boolean hasCustomPrice;
    public double customPrice;
    public double customPriceBase;
    public double defaultPrice;
    public boolean useBonuses;
    public int bonusesUsed;
    public double bonusesDiscount;
    public boolean isGpay;
    public String gpayToken;
    public boolean useCustomComment;
    public String customComment;
    boolean priceNeeded;
    boolean notifyEnabled;

    public OrderInfo() {
    }

    /**
     * The key comes from "id_o", "id_d" and "id", the status from "state" (the codes of
     * OrderHelper.stateFromCode, which are the OrderStatus ordinals). Absent keys keep the
     * defaults.
     */
    public OrderInfo(JSONObject json) throws JSONException {
        key = OrderKey.fromJson(json);
        int state = json.optInt("state");
        // A code of 0 or out of range falls back to Unknown. For example, a missing "state" reads
        // as 0 through optInt, and 99 is out of range. A code of 3 gives values()[3].
        status = state > 0 && state < OrderStatus.values().length ? OrderStatus.values()[state] : OrderStatus.Unknown;
        stamp = json.optLong("stamp");
        removed = json.optBoolean("is_removed");
        // Without "points" the route stays empty. Each point must be an object, or getJSONObject
        // throws.
        if (json.has("points")) {
            JSONArray points = json.getJSONArray("points");
            for (int i = 0; i < points.length(); i++) route.add(Address.fromJson(points.getJSONObject(i)));
        }
        allowScore = json.optBoolean("allow_score");
        rating = json.optInt("rating");
        // Presence is checked on its own because optDouble alone cannot tell an absent cost from
        // 0.
        hasCost = json.has("cost");
        cost = json.optDouble("cost", 0.0);
        paymentByCard = json.optBoolean("is_payment_by_card");
        paidOut = json.optBoolean("is_paid");
        auction = json.optBoolean("is_auction");
        finished = json.optBoolean("is_finished");
        // optString yields "" when the key is absent, which keeps arriveTime non-null as
        // hasArriveTime requires.
        arriveTime = json.optString("arrive_time");
        isGpay = json.optBoolean("is_gpay");
        priceNeeded = json.optBoolean("price_needed");
    }

    protected void fillJson(JSONObject json) throws JSONException {
        json.put("id_o", key.originId);
        json.put("id_d", key.destinationId);
        json.put("id", key.number);
        // The status is written as its ordinal, the same number the constructor maps back through
        // values().
        json.put("state", status.ordinal());
        json.put("stamp", stamp);
        // Only true flags are written. An absent flag reads back as false, so leaving out false
        // ones loses nothing.
        if (removed) json.put("is_removed", true);
        JSONArray points = new JSONArray();
        for (Address address : route) {
            // Null route entries are skipped, so the written route can be shorter than the one in
            // memory, and the point indexes can shift.
            if (address != null) points.put(address.toJson());
        }
        json.put("points", points);
        if (rating != 0) json.put("rating", rating);
        // Written only when a cost was set, so an order without a cost reads back with hasCost
        // false.
        if (hasCost) json.put("cost", cost);
        if (paymentByCard) json.put("is_payment_by_card", true);
        if (paidOut) json.put("is_paid", true);
        if (auction) json.put("is_auction", true);
        if (finished) json.put("is_finished", true);
        if (!arriveTime.isEmpty()) json.put("arrive_time", arriveTime);
        if (isGpay) json.put("is_gpay", true);
        if (priceNeeded) json.put("price_needed", true);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        fillJson(json);
        return json;
    }

    public String toJsonString() throws JSONException {
        return toJson().toString();
    }

    /**
     * Base orders report type 0; subclasses can override this to return another type.
     */
    public int getOrderType() {
        return 0;
    }

    public OrderKey getKey() {
        return key;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public Vector<Address> getRoute() {
        return route;
    }

    public void setRoute(Vector<Address> route) {
        this.route = route;
    }

    /**
     * The pickup point, or null when the route has none.
     */
    public LatLon getLocation() {
        // Size and null are checked first, so an empty route or a null first point gives null
        // instead of throwing.
        return route.size() > 0 && route.get(0) != null ? route.get(0).getLocation() : null;
    }

    /**
     * The server's "is_finished" flag (the trip is over), which the client also sets once it has
     * applied the finished update.
     */
    public boolean isFinal() {
        return finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Open as OrderHelper.isOpen counts it: from Created to Stop, or Complited while a card
     * payment is still due.
     */
    public boolean isActive() {
        // Worked cases: Unknown and Canceled are closed. Complited paid by card but not yet paid
        // stays active, and Complited without card payment is closed. Any other status is active.
        return status != OrderStatus.Unknown && status != OrderStatus.Canceled
                && (status != OrderStatus.Complited || isCardPayment() && !isPaidOut());
    }

    public boolean isClosed() {
        return !isActive();
    }

    public boolean isWaitingForCar() {
        return status == OrderStatus.Wait;
    }

    public boolean isCarOnWay() {
        return status == OrderStatus.Leave;
    }

    public boolean isPreliminary() {
        return isPreliminary;
    }

    public void setPreliminary(boolean preliminary) {
        isPreliminary = preliminary;
    }

    public boolean hasCost() {
        return hasCost;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
        // Marks the cost as present, so fillJson writes it even when it is 0.
        hasCost = true;
    }

    public boolean isCardPayment() {
        return paymentByCard;
    }

    public boolean isPaidOut() {
        return paidOut;
    }

    public boolean isAuction() {
        return auction;
    }

    public boolean hasArriveTime() {
        return !arriveTime.isEmpty();
    }

    public String getArriveTime() {
        return arriveTime;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public double getBonusesDiscount() {
        return bonusesDiscount;
    }

    public void setBonusesDiscount(double bonusesDiscount) {
        this.bonusesDiscount = bonusesDiscount;
    }

    /**
     * An own price: the price offered, the price it was computed from, the default price, and the
     * bonuses spent on it.
     */
    public void setPrices(double customPrice, double customPriceBase, double defaultPrice, boolean useBonuses, int bonusesUsed, double bonusesDiscount) {
        // Marks the order as carrying its own price before storing the three price figures.
        hasCustomPrice = true;
        this.customPrice = customPrice;
        this.customPriceBase = customPriceBase;
        this.defaultPrice = defaultPrice;
        // Sends the bonus part through setBonusUsage, so both paths store bonuses the same way.
        setBonusUsage(useBonuses, bonusesUsed, bonusesDiscount);
    }

    public void setBonusUsage(boolean useBonuses, int bonusesUsed, double bonusesDiscount) {
        // All three bonus fields are replaced together, so calling with false and zeros clears an
        // earlier bonus choice.
        this.useBonuses = useBonuses;
        this.bonusesUsed = bonusesUsed;
        this.bonusesDiscount = bonusesDiscount;
    }

    public boolean isPriceNeeded() {
        return priceNeeded;
    }

    public void setPriceNeeded(boolean priceNeeded) {
        // Set locally, the flag is written as "price_needed" only while it is true.
        this.priceNeeded = priceNeeded;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }
}
