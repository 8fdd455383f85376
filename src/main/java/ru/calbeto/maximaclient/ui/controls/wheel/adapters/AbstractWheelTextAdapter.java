/*
 * Subclasses supply only the item count and the text for each index. getItem creates or reuses a
 * row view and fills in its text. The wheel calls it for every visible row on each update.
 */
package ru.calbeto.maximaclient.ui.controls.wheel.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives a wheel one row view per item, showing the item's text: in a plain centred TextView, or
 * in the layout set by setItemResource, whose root is the TextView unless setItemTextResource
 * names another view in it.
 */
public abstract class AbstractWheelTextAdapter {
    protected Context context;
    /**
     * Zero means no layout is set, so a plain TextView is built instead.
     */
    protected int itemResourceId;
    /**
     * Zero means the row view itself is the TextView.
     */
    protected int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * convertView, when given, is a row this adapter made before and is reused.
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            if (itemResourceId != 0) {
                // The view is inflated without being attached, because the wheel adds it itself at
                // the right row.
                view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
            } else {
                TextView textView = new TextView(context);
                textView.setGravity(Gravity.CENTER);
                // The size is 18 in scaled pixels, the unit setTextSize uses by default.
                textView.setTextSize(18);
                view = textView;
            }
        }
        // The root view, or the view with itemTextResourceId, must be a TextView that is present
        // in the row.
        TextView text = itemTextResourceId != 0 ? (TextView) view.findViewById(itemTextResourceId) : (TextView) view;
        text.setText(getItemText(index));
        return view;
    }
}
