/*
 * Stand-in for the swipe-layout library's list adapter (AndroidSwipeLayout, not served here): a
 * small working replacement. Rows are made by generateView and filled by fillValues; the
 * SwipeLayout with the id from getSwipeLayoutResourceId reports a row swiped open to openItem and
 * closed to closeItem.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    private final Set<Integer> openItems = new HashSet<>();
    private Attributes.Mode mode = Attributes.Mode.Single;

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView == null ? generateView(position, parent) : convertView;
        View swipe = v.findViewById(getSwipeLayoutResourceId(position));
        if (swipe instanceof SwipeLayout) {
            ((SwipeLayout) swipe).setSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    openItem(position);
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    closeItem(position);
                }
            });
            ((SwipeLayout) swipe).setOpen(openItems.contains(position), false);
        }
        fillValues(position, v);
        return v;
    }

    public void openItem(int position) {
        if (mode == Attributes.Mode.Single) {
            openItems.clear();
        }
        openItems.add(position);
        notifyDataSetChanged();
    }

    public void closeItem(int position) {
        openItems.remove(position);
    }

    /**
     * Only forgets which rows are open and leaves visible rows swiped, unlike the library, which
     * also closes the shown layouts.
     */
    public void closeAllItems() {
        openItems.clear();
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
    }

    public void notifyDatasetChanged() {
        notifyDataSetChanged();
    }
}
