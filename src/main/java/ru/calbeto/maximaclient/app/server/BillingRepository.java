/*
 * Keeps the process-wide list of known region servers and answers lookups by order key, by point
 * and by the oldest check time. Every scan and every compound change holds the items lock. Lookups
 * walk the list in order and return the first match. addBilling keeps at most one record per id
 * pair and puts the new one at the end. Separately, the ids of the last server used are kept in
 * SharedPreferences, and loadOrderKey reads them back.
 */
package ru.calbeto.maximaclient.app.server;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.order.OrderKey;

/**
 * The region servers known to the app, found by order key or by a point of their area. Loaded at
 * start from BillingStore; the service saves it there when it stops. The last listener given to a
 * find hears of each server added.
 */
public class BillingRepository {
    public interface Listener {
        void onBillingAdded(BillingInfo info);
    }

    private static final BillingRepository instance = new BillingRepository();
    private static final String PREF_ORIGIN = "billing_id_o";
    private static final String PREF_DESTINATION = "billing_id_d";

    /**
     * Vector locks each call on its own, but a loop over it does not, so the scans and the
     * remove-then-add sequences hold this list as their lock.
     */
    private final Vector<BillingInfo> items = new Vector<>();
    private Listener listener;

    public static BillingRepository getInstance() {
        return instance;
    }

    public void init(Context context, Vector<BillingInfo> saved) {
        synchronized (items) {
            // Clear and refill happen under one lock, so a concurrent lookup never sees a
            // half-loaded list. A null saved list leaves it empty.
            items.clear();
            if (saved != null) items.addAll(saved);
        }
    }

    /**
     * Replaces the record of the same server ids, if any.
     */
    public void addBilling(BillingInfo info) {
        synchronized (items) {
            // Dropping the old record first keeps one record per id pair; the replacement goes to
            // the end of the list.
            removeIds(info.originId, info.destinationId);
            items.add(info);
        }
        // The listener is called after the lock is released, so the listener runs without holding
        // items.
        if (listener != null) listener.onBillingAdded(info);
    }

    public BillingInfo findBillingInfo(OrderKey key, Listener listener) {
        // A null listener keeps the one set before. The listener is stored even when the key is
        // null and the result is null.
        if (listener != null) this.listener = listener;
        if (key == null) return null;
        synchronized (items) {
            for (BillingInfo info : items) {
                if (info.serves(key)) return info;
            }
        }
        return null;
    }

    public BillingInfo findByConnection(String serverKey, int originId, int destinationId, Listener listener) {
        // The order number is 0 because serves compares only the two server ids.
        return findBillingInfo(new OrderKey(originId, destinationId, 0), listener);
    }

    public BillingInfo findByPoint(LatLon point) {
        synchronized (items) {
            for (BillingInfo info : items) {
                // Where areas overlap, the first record in list order wins.
                if (info.containsPoint(point)) return info;
            }
        }
        return null;
    }

    /**
     * The record checked longest ago, the next one the service re-checks; null when there is none.
     */
    public BillingInfo findForKeys(Vector<OrderKey> keys) {
        BillingInfo oldest = null;
        synchronized (items) {
            for (BillingInfo info : items) {
                // The comparison is strict, so on equal times the earlier record in the list is
                // kept.
                if (oldest == null || info.time < oldest.time) oldest = info;
            }
        }
        return oldest;
    }

    public Vector<BillingInfo> getAll() {
        synchronized (items) {
            // The copy is taken under the lock, so the caller can walk it freely; the BillingInfo
            // objects inside are the same ones the repository holds.
            return new Vector<>(items);
        }
    }

    public void removeInfo(BillingInfo info) {
        items.remove(info);
    }

    /**
     * Marks the record as checked now.
     */
    public void updateInfo(BillingInfo info) {
        // Changes the shared object in place, so copies from getAll see the new time as well.
        info.time = System.currentTimeMillis();
    }

    public void clear() {
        items.clear();
    }

    public void removeBilling(int originId, int destinationId) {
        synchronized (items) {
            removeIds(originId, destinationId);
        }
    }

    private void removeIds(int originId, int destinationId) {
        // The loop runs backwards so that removing index i does not shift elements the loop has
        // yet to visit.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).originId == originId && items.get(i).destinationId == destinationId) items.remove(i);
        }
    }

    /**
     * Keeps the ids of the server an order is sent to; loadOrderKey gives them back as a key with
     * no order number (EMPTY when none was kept).
     */
    public void saveToPreferences(SharedPreferences prefs, BillingInfo info) {
        // A null info writes nothing and leaves the ids saved earlier.
        if (info != null) prefs.edit().putInt(PREF_ORIGIN, info.originId).putInt(PREF_DESTINATION, info.destinationId).apply();
    }

    public OrderKey loadOrderKey(SharedPreferences prefs) {
        // With nothing saved both ids read as 0, which gives a key that sameAs EMPTY; the order
        // number is always 0.
        return new OrderKey(prefs.getInt(PREF_ORIGIN, 0), prefs.getInt(PREF_DESTINATION, 0), 0);
    }
}
