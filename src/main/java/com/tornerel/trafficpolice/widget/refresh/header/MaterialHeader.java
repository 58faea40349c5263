/*
 * Reads the theme's accent colour once, at construction, and hands it out as a one-element colour
 * array for a refresh spinner.
 */
package com.tornerel.trafficpolice.widget.refresh.header;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * The material pull header's look: its spinner is drawn in the theme's accent colour, or in blue
 * when the theme has none.
 */
public class MaterialHeader {

    private final int[] colors;

    public MaterialHeader(Context context) {
        TypedValue value = new TypedValue();
        int color = Color.BLUE;
        // value.data is used only when the resolved value is a colour integer; any other type
        // leaves the colour blue.
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = value.data;
        }
        colors = new int[]{color};
    }

    public int[] getColors() {
        return colors;
    }
}
