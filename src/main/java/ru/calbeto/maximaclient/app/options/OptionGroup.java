/*
 * Keeps the chosen item as an id into items, not as a reference, and keeps the server's first
 * choice for reset. Each lookup walks the item list again.
 */
package ru.calbeto.maximaclient.app.options;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.DescribedRef;

/**
 * An order option that is a choice of one of its items; selectedId is the chosen item's id, 0
 * for none.
 */
public class OptionGroup extends ItemRecord {
    public final Vector<? extends DescribedRef> items;
    /**
     * Public and directly assignable. An id that matches no item makes isSelected true while
     * getSelectedText returns "".
     */
    public int selectedId;
    private final int initialId;

    public OptionGroup(String kind, String name, int selectedId, Vector<? extends DescribedRef> items) {
        this(0, kind, name, selectedId, items);
    }

    public OptionGroup(int id, String kind, String name, int selectedId, Vector<? extends DescribedRef> items) {
        super(id, kind, name);
        this.items = items;
        this.selectedId = this.initialId = selectedId;
    }

    public void clearSelection() {
        selectedId = 0;
    }

    /**
     * The chosen item's name, "" when none is chosen.
     */
    public String getSelectedText() {
        // A linear search over items; when ids repeat, the first match wins.
        for (DescribedRef item : items) {
            if (item.getId() == selectedId) return item.getName();
        }
        return "";
    }

    @Override
    public boolean isSelected() {
        // Id 0 stands for no choice, so an item whose id is 0 never counts as selected.
        return selectedId != 0;
    }

    @Override
    public void reset() {
        selectedId = initialId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (DescribedRef item : items) {
            // Items are written with the same keys that OrderOptionParser reads, with the
            // description under "comment", so the group can be parsed back.
            array.put(new JSONObject().put("id", item.getId()).put("name", item.getName()).put("comment", item.getDescription()));
        }
        // Writes the current choice under "selected_id", not the initial one.
        return super.toJson().put("selected_id", selectedId).put("items", array);
    }
}
