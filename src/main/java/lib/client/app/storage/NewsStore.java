/*
 * Caches news items in memory, loading them lazily from private preferences through items() and
 * writing the whole list back after each save or update. A separate set of local ids marks items
 * as read and is rebuilt from each entry's read flag whenever the list is reloaded. load and close
 * only drop the in-memory list, so the next call re-reads the stored JSON. All public methods lock
 * the instance, so the private helpers run under that lock.
 */
package lib.client.app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.news.NewsItem;
import common.log.Logger;
import ru.calbeto.maximaclient.app.order.OrderKey;

/**
 * The news received from the server, kept in the app's preferences in the server's JSON form plus
 * the local id that save gives each new item. The service and the background poller share it;
 * load re-reads what the other wrote. An item the user has read and put away (update) stays, so
 * that its ident keeps the server from sending it again, but leaves the list.
 */
public class NewsStore {
    private static final String PREFS_NAME = "news_store";
    private static final String KEY_ITEMS = "items";
    private static final NewsStore instance = new NewsStore();

    private Context context;
    private Vector<NewsItem> items;
    /**
     * Local ids of read items, filled by update or from the stored flags when the list is read
     * back.
     */
    private final Set<Long> read = new HashSet<>();

    public static NewsStore getInstance() {
        return instance;
    }

    public synchronized void load(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        items = null;
    }

    public synchronized Vector<NewsItem> getAll() {
        Vector<NewsItem> list = new Vector<>();
        for (NewsItem item : items()) {
            // Read items are left out here, though getOrderKeys still includes them.
            if (!read.contains(item.getId())) list.add(item);
        }
        return list;
    }

    /**
     * The idents of the news already held, which the server leaves out of its next answer.
     */
    public synchronized Vector<OrderKey> getOrderKeys() {
        Vector<OrderKey> keys = new Vector<>();
        for (NewsItem item : items()) keys.add(item.getIdent());
        return keys;
    }

    /**
     * Adds the items whose ident is not held yet, each with the next local id.
     */
    public synchronized void save(Vector<NewsItem> news) {
        Vector<NewsItem> held = items();
        long nextId = 1;
        // Ids continue after the highest held id, starting at 1: held ids 3 and 7 make the next
        // two new items 8 and 9.
        for (NewsItem item : held) nextId = Math.max(nextId, item.getId() + 1);
        for (NewsItem item : news) {
            // An ident already held, including one added earlier in this same batch, is skipped.
            if (indexOf(item.getIdent()) < 0) {
                item.setId(nextId++);
                held.add(item);
            }
        }
        store();
    }

    public synchronized void update(NewsItem item) {
        Vector<NewsItem> held = items();
        for (int i = 0; i < held.size(); i++) {
            // Matched by local id, not ident; an unknown id changes nothing, though the list is
            // still written.
            if (held.get(i).getId() == item.getId()) {
                held.set(i, item);
                read.add(item.getId());
            }
        }
        store();
    }

    public synchronized void close() {
        items = null;
    }

    private int indexOf(OrderKey ident) {
        Vector<NewsItem> held = items();
        for (int i = 0; i < held.size(); i++) {
            if (held.get(i).getIdent().sameAs(ident)) return i;
        }
        return -1;
    }

    private Vector<NewsItem> items() {
        if (items == null) {
            items = new Vector<>();
            read.clear();
            if (context == null) return items;
            try {
                JSONArray array = new JSONArray(prefs().getString(KEY_ITEMS, "[]"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    NewsItem item = NewsItem.fromJson(json);
                    // The local id comes from the stored entry; an entry without local_id throws,
                    // and the load stops there with the items before it kept.
                    item.setId(json.getLong("local_id"));
                    items.add(item);
                    if (json.optBoolean("read")) read.add(item.getId());
                }
            } catch (JSONException ex) {
                Logger.logException(ex);
            }
        }
        return items;
    }

    private void store() {
        // Without a context nothing is written, so changes live only in memory until the list is
        // dropped.
        if (context == null) return;
        try {
            JSONArray array = new JSONArray();
            // Reads the field directly; every caller has just filled it through items().
            for (NewsItem item : items) {
                JSONObject json = new JSONObject();
                json.put("local_id", item.getId());
                json.put("ident", item.getIdent().toJson());
                json.put("date", item.getDate());
                json.put("title", item.getTitle());
                json.put("content", item.getContent());
                json.put("allow_push", item.isAllowPush() ? 1 : 0);
                json.put("valid_until", item.getValidUntil());
                // The flag is kept per item so the read set can be rebuilt on the next load.
                json.put("read", read.contains(item.getId()));
                array.put(json);
            }
            prefs().edit().putString(KEY_ITEMS, array.toString()).commit();
        } catch (JSONException ex) {
            Logger.logException(ex);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
