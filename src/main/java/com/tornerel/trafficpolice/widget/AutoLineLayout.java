/*
 * Places children left to right and wraps to a new row when the next child would pass the right
 * padding, with fixed gaps between items and between rows. onMeasure and onLayout apply the same
 * wrap test. Every row gets the first child's height, so children of unequal height are placed as
 * if they all had that height. setDatas inflates one text item per entry and appends it.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;

import java.util.List;

public class AutoLineLayout extends ViewGroup {

    private LayoutInflater inflater;
    /**
     * These defaults are in pixels and are replaced by the layout attributes when those are
     * present.
     */
    private int horizontalSpacing = 40;//单位px
    private int verticalSpacing = 30;//单位px

    public AutoLineLayout(Context context) {
        super(context);
        init(context, null);
    }

    public AutoLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutoLineLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Reads the SearchLayout styleable by index: index 0 sets the vertical gap and index 1
            // sets the horizontal gap. An attribute that is absent keeps the default above.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SearchLayout);
            verticalSpacing = typedArray.getDimensionPixelOffset(0, verticalSpacing);
            horizontalSpacing = typedArray.getDimensionPixelOffset(1, horizontalSpacing);
            typedArray.recycle();
        }
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the spec as is. Height is padding, plus the first child's height,
        // plus, for each wrap, the spacing and the first child's height again.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int height = getPaddingBottom() + getPaddingTop();
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            int cHeight = child.getMeasuredHeight();
            height += cHeight;
            int w = child.getMeasuredWidth();
            int lineWidth = w;
            for (int i = 1; i < getChildCount(); i++) {
                child = getChildAt(i);
                w = child.getMeasuredWidth();
                // Example with content width 300, spacing 40 and three children 100 wide:
                // 100+100+40=240 fits. 240+100+40=380 does not, so the third child starts row two
                // and the height grows by the vertical spacing plus the row height.
                int nextWidth = lineWidth + w + horizontalSpacing;
                if (nextWidth <= contentWidth) {
                    lineWidth = nextWidth;
                } else {
                    lineWidth = w;
                    height += verticalSpacing + cHeight;
                }

            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int topOffset = getPaddingTop();
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            int itemHeight = child.getMeasuredHeight();
            child.layout(getPaddingLeft(), topOffset, getPaddingLeft() + child.getMeasuredWidth(), topOffset + itemHeight);
            // itemRight already includes the gap after the placed child, so it is the left edge of
            // the next child on the same row.
            int itemRight = getPaddingLeft() + child.getMeasuredWidth() + horizontalSpacing;
            for (int i = 1; i < getChildCount(); i++) {
                child = getChildAt(i);
                int cWidth = child.getMeasuredWidth();
                // This is the same test as in onMeasure. itemRight + cWidth + right padding >
                // width works out to lineWidth + gap + cWidth > content width.
                if (itemRight + cWidth + getPaddingRight() > width) {
                    itemRight = getPaddingLeft() + cWidth + horizontalSpacing;
                    topOffset += itemHeight + verticalSpacing;
                    child.layout(getPaddingLeft(), topOffset, getPaddingLeft() + child.getMeasuredWidth(), topOffset + itemHeight);
                } else {
                    child.layout(itemRight, topOffset, itemRight + cWidth, topOffset + itemHeight);
                    itemRight += cWidth + horizontalSpacing;
                }
            }
        }
    }


    public void setDatas(List datas) {
        // Null or empty input leaves the children unchanged. Otherwise the new items go after any
        // existing children and never replace them.
        if (datas == null || datas.isEmpty()) {
            return;
        }
        for (Object data : datas) {
            TextView textView = (TextView) inflater.inflate(R.layout.item_duty_name, this, false);
            textView.setId(textView.hashCode());
            textView.setText(data.toString());
            addView(textView);
        }
    }
}
