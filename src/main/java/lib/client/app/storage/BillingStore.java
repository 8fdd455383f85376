/*
 * Persists the BillingInfo records as one JSON array in private preferences. init must be called
 * before load or save do anything: until then load returns an empty list and save is ignored. Each
 * save replaces the whole stored array.
 */
package lib.client.app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import common.log.Logger;
import ru.calbeto.maximaclient.app.server.BillingInfo;

/**
 * Keeps the known region servers (BillingRepository's records) in the app's preferences between
 * runs: loaded at start, saved when the service stops.
 */
public class BillingStore {
    private static final String PREFS_NAME = "billing_store";
    private static final String KEY_ITEMS = "items";
    private static final BillingStore instance = new BillingStore();

    private Context context;

    public static BillingStore getInstance() {
        return instance;
    }

    public synchronized void init(Context ctx) {
        // The application context is kept where there is one, so the singleton holds no activity.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public synchronized Vector<BillingInfo> load() {
        Vector<BillingInfo> result = new Vector<>();
        if (context == null) return result;
        try {
            JSONArray array = new JSONArray(prefs().getString(KEY_ITEMS, "[]"));
            // Broken JSON is logged, and the records read before the fault are returned.
            for (int i = 0; i < array.length(); i++) result.add(BillingInfo.fromJson(array.getJSONObject(i)));
        } catch (JSONException ex) {
            Logger.logException(ex);
        }
        return result;
    }

    public synchronized void save(Collection<BillingInfo> items) {
        if (context == null) return;
        try {
            JSONArray array = new JSONArray();
            for (BillingInfo info : items) array.put(info.toJson());
            // commit writes synchronously, so the list is on disk when save returns.
            prefs().edit().putString(KEY_ITEMS, array.toString()).commit();
        } catch (JSONException ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Each save is written at once, so there is nothing left to release.
     */
    public void close() {
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
