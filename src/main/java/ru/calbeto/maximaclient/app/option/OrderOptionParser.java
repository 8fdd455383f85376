/*
 * Turns one option JSON object into the matching ItemRecord subclass, choosing the subclass by
 * whether an "items" key exists.
 */
package ru.calbeto.maximaclient.app.option;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.DescribedRef;
import ru.calbeto.maximaclient.app.options.ItemRecord;
import ru.calbeto.maximaclient.app.options.OptionEntry;
import ru.calbeto.maximaclient.app.options.OptionGroup;

/**
 * Reads an order option: with "items" [{id, name, comment}] it is a group ("selected_id"),
 * otherwise an on/off entry ("selected", "comment"). Both have "id", "kind", "name".
 */
public final class OrderOptionParser {
    public static ItemRecord parse(JSONObject json) throws JSONException {
        // The key's presence alone decides, so an "items" key with an empty array still gives an
        // OptionGroup with no items.
        if (json.has("items")) {
            JSONArray array = json.getJSONArray("items");
            Vector<DescribedRef> items = new Vector<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Each item needs "id" and "name", or getInt or getString throws and the whole
                // option fails. The item's comment is optional.
                items.add(new DescribedRef(item.getInt("id"), item.getString("name"), item.optString("comment")));
            }
            // An absent "selected_id" gives 0, so the group starts with nothing chosen.
            return new OptionGroup(json.getInt("id"), json.optString("kind"), json.getString("name"), json.optInt("selected_id"), items);
        }
        // "id" and "name" are required here too. A missing "selected" reads as false.
        return new OptionEntry(json.getInt("id"), json.optString("kind"), json.getString("name"), json.optBoolean("selected"), json.optString("comment"));
    }
}
