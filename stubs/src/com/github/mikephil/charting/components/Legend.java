/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v3.1.0), written for this
 * app: only the pie chart parts that the data-analysis screen uses.
 * The legend: one colour square and label per slice, placed by its alignments and orientation,
 * inside the chart area or beside it.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean drawInside;

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        verticalAlignment = value;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        horizontalAlignment = value;
    }

    public void setOrientation(LegendOrientation value) {
        orientation = value;
    }

    public void setDrawInside(boolean value) {
        drawInside = value;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public LegendOrientation getOrientation() {
        return orientation;
    }

    public boolean isDrawInsideEnabled() {
        return drawInside;
    }
}
