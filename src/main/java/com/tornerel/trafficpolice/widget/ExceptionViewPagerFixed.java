package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that drops a touch event instead of crashing when its touch handling throws the
 * IllegalArgumentException ("pointerIndex out of range") that some multi-touch sequences raise.
 */
public class ExceptionViewPagerFixed extends ViewPager {

    public ExceptionViewPagerFixed(Context context) {
        super(context);
    }

    public ExceptionViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }
}
