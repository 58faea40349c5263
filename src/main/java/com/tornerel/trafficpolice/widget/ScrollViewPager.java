/*
 * A ViewPager that reports every horizontal drag of 50 px or less as scrollable by a child, so the
 * pager leaves such short drags alone and checks children normally for larger ones.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ScrollViewPager extends ViewPager {
    public ScrollViewPager(Context context) {
        super(context);
    }

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {

        if (Math.abs(dx) > 50)
            return super.canScroll(v, checkV, dx, x, y);
        else
            return true;
    }
}
