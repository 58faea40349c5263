/*
 * Adapts a list to a WheelView, showing each element's String.valueOf text. A null list counts as
 * empty.
 */
package com.tornerel.trafficpolice.widget.wheel;

import java.util.ArrayList;

/**
 * Shows each item of a list by its toString.
 */
public class ArrayWheelAdapter<T> extends WheelAdapter {

    private final ArrayList<T> items;

    public ArrayWheelAdapter(ArrayList<T> items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    protected String getItem(int index) {
        // A null element shows as the text "null".
        return String.valueOf(items.get(index));
    }
}
