/*
 * The wheel builds its rows as child views from the adapter and keeps the current item as its only
 * position state. setViewAdapter and setCurrentItem both call updateItems to rebuild the rows
 * around that item. onTouchEvent turns the vertical drag distance into setCurrentItem calls.
 * Changing listeners hear every item change, while scrolling listeners hear only the start and end
 * of a drag.
 */
package ru.calbeto.maximaclient.ui.controls.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.calbeto.maximaclient.ui.controls.wheel.adapters.AbstractWheelTextAdapter;

/**
 * Vertical wheel: the current item in the middle row, its neighbours dimmed above and below. A
 * drag moves the current item by one for each row height the finger travels, upwards to later
 * items.
 */
public abstract class AbstractWheel extends LinearLayout {
    /** Rows shown: the current item and one neighbour on each side. */
    protected int visibleItems = 3;
    protected AbstractWheelTextAdapter viewAdapter;
    protected int currentItem;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    /**
     * Stays true from a down event until its up or cancel; moves that arrive without a preceding
     * down are ignored.
     */
    private boolean scrolling;
    /**
     * The Y position that drag distance is measured from. It advances by whole rows as steps are
     * taken, so leftover distance carries over to the next move.
     */
    private float lastY;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * The current item is kept, moved back onto the last item when the new adapter has fewer.
     */
    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        viewAdapter = adapter;
        // The index is clamped into range. With an empty or null adapter, getItemsCount is 0, min
        // gives -1 and max turns that into 0.
        currentItem = Math.max(0, Math.min(currentItem, getItemsCount() - 1));
        // All old rows are dropped because they came from the previous adapter and must not be
        // passed to the new one for reuse.
        removeAllViews();
        updateItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index outside the adapter's items is ignored. A change redraws the rows and is told to
     * the changing listeners.
     */
    public void setCurrentItem(int index) {
        // Returning on an unchanged index means listeners fire only for real changes. An empty
        // wheel ignores every index.
        if (index < 0 || index >= getItemsCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        updateItems();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, index);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /**
     * Rows before the first or after the last item keep their height but stay invisible.
     */
    private void updateItems() {
        int count = getItemsCount();
        if (count == 0) {
            removeAllViews();
            return;
        }
        // With three visible rows, the first row shows currentItem - 1. For currentItem 0 that is
        // -1, so row 0 becomes a hidden placeholder.
        int first = currentItem - visibleItems / 2;
        for (int row = 0; row < visibleItems; row++) {
            int index = first + row;
            boolean shown = index >= 0 && index < count;
            View old = getChildAt(row);
            // Hidden rows still get a view, built from the current item, so the layout always
            // keeps visibleItems equal rows. The old child is passed in for reuse.
            View item = viewAdapter.getItem(shown ? index : currentItem, old, this);
            item.setVisibility(shown ? VISIBLE : INVISIBLE);
            // Only the middle row is fully opaque; its neighbours are dimmed to 40 percent.
            item.setAlpha(index == currentItem ? 1f : 0.4f);
            // A reused view is already in place, so only a new view replaces the child at this
            // row.
            if (item != old) {
                if (old != null) {
                    removeViewAt(row);
                }
                addView(item, row);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled or empty wheel pass the touch on to its parent.
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                scrolling = true;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingStarted(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling) {
                    break;
                }
                // The row height is the view height split evenly across the visible rows. It is at
                // least 1, so the division below never divides by zero.
                int rowHeight = Math.max(1, getHeight() / visibleItems);
                // Upward movement gives positive steps. For example, a height of 300 and 3 rows
                // give 100 px rows, and a 250 px upward drag truncates to 2 steps.
                int steps = (int) ((lastY - event.getY()) / rowHeight);
                if (steps != 0) {
                    // Only the whole-row part is used up, so in that example 50 px are kept toward
                    // the next step.
                    lastY -= steps * rowHeight;
                    // The target is clamped, so a long drag stops at the first or last item
                    // instead of being rejected by setCurrentItem.
                    setCurrentItem(Math.max(0, Math.min(currentItem + steps, getItemsCount() - 1)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!scrolling) {
                    break;
                }
                scrolling = false;
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingFinished(this);
                }
                break;
        }
        // Every handled event is consumed, so this view keeps receiving the rest of the gesture.
        return true;
    }
}
