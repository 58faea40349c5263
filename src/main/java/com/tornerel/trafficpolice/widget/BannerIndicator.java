/*
 * Shows one indicator view per banner page in a horizontal row and marks the current one as
 * selected. setBannerCount rebuilds the row and selects the first item. setCuurentPosition moves
 * the selection, and currentPosition records which child is selected.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.tornerel.trafficpolice.R;

/**
 * banner条目指示器
 */
public class BannerIndicator extends LinearLayout {

    private LayoutInflater inflater;
    private int itemBackgroundRes;
    /**
     * -1 means no item is selected, as after setBannerCount(0).
     */
    private int currentPosition = -1;

    public BannerIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public BannerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);
        inflater = LayoutInflater.from(context);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BannerIndicator);
            // Index 0 of the styleable gives the item background. A value of 0 means none was set,
            // and the inflated layout keeps its own background.
            itemBackgroundRes = typedArray.getResourceId(0, itemBackgroundRes);
            typedArray.recycle();
        }
    }

    public void setBannerCount(int count) {
        removeAllViews();
        currentPosition = -1;
        for (int i = 0; i < count; i++) {
            View view = inflater.inflate(R.layout.base_banner, this, false);
            if (itemBackgroundRes != 0)
                view.setBackgroundResource(itemBackgroundRes);

            if (i == 0) {
                view.setSelected(true);
                currentPosition = i;
            }
            addView(view);
        }

    }

    public void setCuurentPosition(int position) {
        // Repeated and negative positions are ignored. The position must be below the count last
        // passed to setBannerCount.
        if (position == currentPosition || position < 0) {
            return;
        }
        getChildAt(currentPosition).setSelected(false);
        getChildAt(position).setSelected(true);
        currentPosition = position;
    }
}
