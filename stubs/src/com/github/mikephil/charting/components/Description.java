/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v3.1.0), written for this
 * app: only the pie chart parts that the data-analysis screen uses.
 * The chart's description text, drawn in the bottom right corner while enabled.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    /**
     * Always this default, as there is no setter here, unlike MPAndroidChart, whose setText
     * changes it.
     */
    private String text = "Description Label";

    public String getText() {
        return text;
    }
}
