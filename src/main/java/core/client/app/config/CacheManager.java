/*
 * Holds the orders in one locked singleton and, when configured as persistent, mirrors them to
 * private preferences as a JSON array. setup must come first; configure then fixes persistence and
 * either wipes or loads the stored list. After that every change to the list rewrites the whole
 * array, and a getter with reload replaces memory with what is stored. All public methods lock the
 * instance, so load, store and indexOf run under that lock.
 */
package core.client.app.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.log.Logger;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderInfo;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.price.PriceList;

/**
 * The order cache. Orders are kept in the app's preferences as JSON, so the service, the screens
 * and the background poller share them; each change is written at once. A getter called with
 * reload re-reads the stored orders first, to see what another part wrote. Getters hand out
 * copies of the list. The price lists of orders are kept in memory only.
 */
public class CacheManager {
    private static final String PREFS_NAME = "orders_cache";
    private static final String KEY_ORDERS = "orders";
    private static final CacheManager instance = new CacheManager();
    /**
     * Set by setup to the application context where there is one, so this static field holds no
     * activity.
     */
    private static Context context;

    private final Vector<OrderInfo> orders = new Vector<>();
    private final HashMap<OrderKey, PriceList> priceLists = new HashMap<>();
    private final HashMap<OrderKey, double[]> routeInfo = new HashMap<>();
    private boolean persistent;
    private boolean bankCardsEnabled = true;

    public static CacheManager getInstance() {
        return instance;
    }

    public static void setup(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * persistent: keep the orders in the preferences (and read them now); clearStored: drop what
     * is stored.
     */
    public synchronized void configure(boolean persistent, boolean clearStored) {
        // Persistence needs a context, so configure before setup leaves the cache memory-only
        // whatever is asked.
        this.persistent = persistent && context != null;
        // clear writes the empty list out, so a stored list is wiped rather than just skipped.
        if (clearStored) clear();
        else load();
    }

    public synchronized Vector<OrderInfo> getOrders(boolean reload) {
        if (reload) load();
        // A new Vector over the same OrderInfo objects: the caller may change the list, but the
        // orders in it are shared.
        return new Vector<>(orders);
    }

    /**
     * The orders still open (OrderInfo.isActive).
     */
    public synchronized Vector<OrderInfo> getActiveOrders(boolean reload) {
        Vector<OrderInfo> result = new Vector<>();
        for (OrderInfo order : getOrders(reload)) {
            if (order.isActive()) result.add(order);
        }
        return result;
    }

    public synchronized OrderInfo findOrder(OrderKey key, boolean reload) {
        if (reload) load();
        int index = indexOf(key);
        // The stored object itself is returned, not a copy.
        return index >= 0 ? orders.get(index) : null;
    }

    public synchronized void addOrder(Order order) {
        updateOrder(order);
    }

    /**
     * Replaces the order of the same key, or adds it.
     */
    public synchronized void updateOrder(OrderInfo order) {
        // Matching uses OrderKey.sameAs and takes the first hit, so an order already held under an
        // equal key is replaced in place and keeps its position.
        int index = indexOf(order.getKey());
        if (index >= 0) orders.set(index, order);
        else orders.add(order);
        store();
    }

    public synchronized void removeOrder(OrderKey key) {
        int index = indexOf(key);
        if (index >= 0) {
            // A key that isn't held changes nothing and writes nothing.
            orders.remove(index);
            store();
        }
    }

    public synchronized void clear() {
        orders.clear();
        priceLists.clear();
        routeInfo.clear();
        store();
    }

    public synchronized PriceList getPriceList(OrderKey key) {
        return priceLists.get(key);
    }

    public synchronized void savePriceList(OrderKey key, PriceList priceList) {
        // Price lists are not part of the JSON, so they survive a reload but not a restart; clear
        // drops them.
        priceLists.put(key, priceList);
    }

    public synchronized void saveRouteInfo(OrderKey key, int bonuses, double rate) {
        routeInfo.put(key, new double[]{bonuses, rate});
    }

    public synchronized void setBankCardsEnabled(boolean enabled) {
        bankCardsEnabled = enabled;
    }

    private int indexOf(OrderKey key) {
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getKey().sameAs(key)) return i;
        }
        return -1;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void load() {
        if (!persistent) return;
        // Orders are dropped before parsing, so broken JSON leaves only the entries read before
        // the failure; when not persistent, memory is left as it is.
        orders.clear();
        try {
            JSONArray array = new JSONArray(prefs().getString(KEY_ORDERS, "[]"));
            for (int i = 0; i < array.length(); i++) orders.add(new Order(array.getJSONObject(i)));
        } catch (JSONException ex) {
            Logger.logException(ex);
        }
    }

    private void store() {
        if (!persistent) return;
        try {
            JSONArray array = new JSONArray();
            for (OrderInfo order : orders) array.put(order.toJson());
            // commit writes synchronously, so a following load from another part of the app sees
            // this list.
            prefs().edit().putString(KEY_ORDERS, array.toString()).commit();
        } catch (JSONException ex) {
            Logger.logException(ex);
        }
    }
}
