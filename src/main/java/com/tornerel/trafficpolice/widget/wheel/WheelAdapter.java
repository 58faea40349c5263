/*
 * Base for wheel item sources: a count, and a text for each index.
 */
package com.tornerel.trafficpolice.widget.wheel;

/**
 * The items of a WheelView: how many there are and the text of each.
 */
public abstract class WheelAdapter {

    public abstract int getItemsCount();

    protected abstract String getItem(int index);
}
