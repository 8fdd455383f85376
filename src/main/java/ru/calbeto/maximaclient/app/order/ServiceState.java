/*
 * Shared singleton that holds the region server now in use and passes position fixes on. There is
 * one listener at a time. setBillingInfo stores the record before it notifies the listener, so
 * getBillingInfo already returns the new record inside the callback. setLocation keeps nothing and
 * only forwards the point.
 */
package ru.calbeto.maximaclient.app.order;

import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.server.BillingInfo;

/**
 * What the service knows now: the region server (billing) that serves the client's position, and
 * that position. The registered listener (the service) hears of each change.
 */
public class ServiceState {
    public interface Listener {
        void onBillingChanged(BillingInfo info);

        void onPositionChanged(LatLon point);
    }

    private static final ServiceState instance = new ServiceState();

    /** The order-creation step; 0 and 1 are the steps before an order is sent. */
    public int state;
    private BillingInfo billingInfo;
    private Listener listener;

    public static ServiceState getInstance() {
        return instance;
    }

    public void register(Listener listener) {
        // Replaces any earlier listener; passing null stops all notifications.
        this.listener = listener;
    }

    public BillingInfo getBillingInfo() {
        return billingInfo;
    }

    public void setBillingInfo(BillingInfo info) {
        billingInfo = info;
        if (listener != null) listener.onBillingChanged(info);
    }

    public void setLocation(LatLon point) {
        if (listener != null) listener.onPositionChanged(point);
    }
}
