/*
 * A fixed-column grid that reads the GridLayout styleable attributes but packs only visible
 * children. Gone children take no cell, so each row holds the next columnCount visible children.
 * onMeasure rebuilds the list of row heights, each the tallest child in its row. onLayout then
 * walks the children with a cursor that skips gone ones, placing them row by row with those
 * heights.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.tornerel.trafficpolice.R;

import java.util.ArrayList;
import java.util.List;

public class GridLayout2 extends ViewGroup {
    private int verticalSpacing = 0,
            horizontalSpacing = 0;
    private int columnCount = 1;

    private ViewGroup.LayoutParams childLayoutParams;
    private List<Integer> rowHeights = new ArrayList<>();
    private int childWidth;

    public GridLayout2(Context context) {
        super(context);
        init(context, null);
    }

    public GridLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GridLayout2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.GridLayout);
            columnCount = a.getInt(1, columnCount);
            horizontalSpacing = a.getDimensionPixelOffset(0, horizontalSpacing);
            verticalSpacing = a.getDimensionPixelOffset(2, verticalSpacing);
            a.recycle();
        }

        childLayoutParams = new ViewGroup.LayoutParams(0, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cleared on every measure because heights are appended row by row below.
        rowHeights.clear();

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Leftover pixels from the integer division are dropped.
        childWidth = (measuredWidth - getPaddingLeft() - getPaddingRight() - (columnCount - 1) * horizontalSpacing) / columnCount;
        childLayoutParams.width = childWidth;
        if (getChildCount() <= 0) {
            int width = getPaddingLeft() + getPaddingRight();
            int height = getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width, height);
            return;
        }

        // Both start at -1 so that the first visible child moves them to 0 and opens row 0.
        int row = -1;
        int countInRow = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.getLayoutParams().width = childWidth;
                measureChild(child, widthMeasureSpec, heightMeasureSpec);

                int childHeight = child.getMeasuredHeight();
                countInRow++;
                // Every columnCount-th visible child opens a new row with its own height. For
                // example, with three columns and visible children A, B, C and D, A opens row 0, B
                // and C may raise its height, and D opens row 1.
                if (countInRow % columnCount == 0) {
                    countInRow = 0;
                    row++;
                    rowHeights.add(childHeight);
                } else {
                    if (childHeight > rowHeights.get(row)) {
                        rowHeights.set(row, childHeight);
                    }
                }
            }
        }

        setMeasuredDimension(measuredWidth, computeContentHeight());
    }

    private int computeContentHeight() {
        int result = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < rowHeights.size(); i++) {
            result += rowHeights.get(i);
            // Spacing goes only between rows, not after the last one.
            if (i != rowHeights.size() - 1) {
                result += verticalSpacing;
            }
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int staticLeft = getPaddingLeft();
        int childLeft = staticLeft;
        int childTop = getPaddingTop();

        // Despite its name, this is a child index cursor that runs across all rows.
        int countInRow = 0;
        for (int i = 0; i < rowHeights.size(); i++) {
            int childHeight = rowHeights.get(i);
            for (int j = 0; j < columnCount; j++) {
                // Skip gone children until the next visible one is laid out.
                while (countInRow < getChildCount()) {
                    View child = getChildAt(countInRow);
                    // A visible child takes the current cell and ends the search. Gone children
                    // only move the cursor.
                    if (child.getVisibility() != GONE) {
                        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                        childLeft += childWidth + horizontalSpacing;
                        break;
                    }
                    countInRow++;
                }
                // Steps past the child just placed. If the children have run out, the cursor only
                // grows past the count and the while loop does nothing.
                countInRow++;
            }
            childLeft = staticLeft;
            childTop += childHeight + verticalSpacing;
        }
    }
}
