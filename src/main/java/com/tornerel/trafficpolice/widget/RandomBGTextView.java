/*
 * A TextView that every constructor sets to one centered line of opaque white text; colors is a
 * public static array of four parsed color ints that callers can read.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class RandomBGTextView extends TextView{

    /**
     * Parsed once when the class loads; the array is public and its entries can be replaced.
     */
    public static int[] colors = new int[]{
            Color.parseColor("#f26262"),
            Color.parseColor("#45a6ea"),
            Color.parseColor("#f5ae42"),
            Color.parseColor("#787ef3")
    };

    public RandomBGTextView(Context context) {
        super(context);
        init();
    }

    public RandomBGTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RandomBGTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init(){
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setTextColor(0xffffffff);
    }
}
