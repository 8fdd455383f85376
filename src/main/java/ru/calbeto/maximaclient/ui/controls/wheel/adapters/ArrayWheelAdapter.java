/*
 * Adapts an array or a list to the wheel, handling both through a single List of the items.
 */
package ru.calbeto.maximaclient.ui.controls.wheel.adapters;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Wheel items from an array or a list, shown by their toString. A list is read live, not copied.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
    private final List<T> items;

    public ArrayWheelAdapter(Context context, T[] items) {
        // Arrays.asList wraps the array without copying it, so later writes to its elements show
        // on the wheel.
        this(context, Arrays.asList(items));
    }

    public ArrayWheelAdapter(Context context, List<T> items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        T item = items.get(index);
        // CharSequence items keep their styling, and other items go through String.valueOf, so a
        // null item shows as "null".
        return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
    }
}
