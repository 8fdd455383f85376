/*
 * Tracks an on/off option's current state and the state it started with, so that reset can undo
 * the client's changes.
 */
package ru.calbeto.maximaclient.app.options;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An on/off order option ("selected" is its state as the server gave it).
 */
public class OptionEntry extends ItemRecord {
    private final boolean initial;
    private boolean selected;
    private String comment;

    /**
     * The short form gives the option id 0.
     */
    public OptionEntry(String kind, String name, boolean selected, String comment) {
        this(0, kind, name, selected, comment);
    }

    public OptionEntry(int id, String kind, String name, boolean selected, String comment) {
        super(id, kind, name);
        // initial is set once here and never changes, so reset always returns to the constructor's
        // value. setSelected changes only selected.
        this.initial = this.selected = selected;
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void reset() {
        selected = initial;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Writes the current state, not the initial one. With org.json, a null comment leaves the
        // "comment" key out, because put with null removes the key.
        return super.toJson().put("selected", selected).put("comment", comment);
    }
}
