/*
 * Presents a range of whole numbers as wheel items, mapping an index to its value by adding the
 * minimum.
 */
package com.tornerel.trafficpolice.widget.wheel;

/**
 * The whole numbers from min to max, both included; index 0 is min.
 */
public class NumericWheelAdapter extends WheelAdapter {

    private int minValue;
    private int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        setRange(minValue, maxValue);
    }

    /**
     * The wheel shows the new range when it is next drawn; its selection is kept within the range.
     */
    public void setRange(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        // For 1 to 12 this gives 12 items, and getValue(11) returns 12. A maximum below the
        // minimum gives a count of zero or less.
        return maxValue - minValue + 1;
    }

    public int getValue(int index) {
        return minValue + index;
    }

    @Override
    protected String getItem(int index) {
        return String.valueOf(getValue(index));
    }
}
