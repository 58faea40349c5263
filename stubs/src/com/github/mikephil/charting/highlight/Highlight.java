/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v3.1.0), written for this
 * app: only the pie chart parts that the data-analysis screen uses.
 * A highlighted value: x is the index of the entry (the slice) in its data set.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float x;
    private final int dataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
