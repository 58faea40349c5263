/*
 * A fixed-column grid in which every child gets the same width, derived from the available width,
 * padding and horizontal spacing. Each row is as tall as its tallest visible child, and children
 * are placed row by row in index order. onMeasure fills rowCount, rowHeights and childWidth, which
 * onLayout then reads, so layout relies on a prior measure. Children added through the addViewAt
 * methods get their hash code as id and this view as click listener, so a click reports the
 * child's index. Removed children go into a cache that getCacheView hands back in the order they
 * were cached.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.tornerel.trafficpolice.R;

import java.util.LinkedList;

import com.bumptech.glide.Glide;

public class GridLayout extends ViewGroup implements View.OnClickListener {
    private int verticalSpacing = 0,
            horizontalSpacing = 0;
    private int columnCount = 1;
    private int rowCount;
    private int[] rowHeights;

    private ViewGroup.LayoutParams childLayoutParams;
    private int measuredWidth;
    private int contentHeight;
    private int childWidth;

    private LinkedList<View> cacheViews;

    public GridLayout(Context context) {
        super(context);
        init(context, null);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet) {

        cacheViews = new LinkedList<>();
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
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division drops the remainder. For example, width 1000, padding 20 and 20, three
        // columns and spacing 10 give (1000 - 40 - 20) / 3 = 313.
        childWidth = (measuredWidth - getPaddingLeft() - getPaddingRight() - (columnCount - 1) * horizontalSpacing) / columnCount;
        childLayoutParams.width = childWidth;

        // With no children, the width is only the horizontal padding, not the width offered by the
        // parent.
        if (getChildCount() <= 0) {
            int width = getPaddingLeft() + getPaddingRight();
            int height = getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width, height);
            return;
        }

        // Calculate the row count.
        rowCount = countRows(getChildCount());

        // Calculate every row's height.
        rowHeights = new int[rowCount];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Each child's own layout params width is overwritten, so measureChild measures it
                // at the column width.
                child.getLayoutParams().width = childWidth;
                measureChild(child, widthMeasureSpec, heightMeasureSpec);

                // Rows are assigned by raw child index, so a gone child still counts toward its
                // row's position.
                int rowOfChild = rowOf(i);
                int childHeight = child.getMeasuredHeight();
                if (childHeight > rowHeights[rowOfChild]) {
                    rowHeights[rowOfChild] = childHeight;
                }
            }
        }

        contentHeight = computeContentHeight();
        setMeasuredDimension(measuredWidth, contentHeight);
    }

    /**
     * Rounds up: 7 children in 3 columns give 2 full rows plus 1, so 3.
     */
    private int countRows(int childCount) {
        int result = childCount / columnCount;
        if (childCount % columnCount > 0) {result += 1;}
        return result;
    }

    private int rowOf(int childIndex) {
        return childIndex / columnCount;
    }

    private int computeContentHeight() {
        int result = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < rowHeights.length; i++) {
            result += rowHeights[i] + verticalSpacing;
        }
        // Spacing is added after every row and the last one is taken back out. For example, rows
        // 40 and 50 with spacing 10 and no padding give 40 + 10 + 50 + 10 - 10 = 100.
        return result - verticalSpacing;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int staticLeft = getPaddingLeft(),
                childLeft = staticLeft,
                childTop = getPaddingTop();

        for (int r2 = 0; r2 < rowCount; r2++) {
            final int childHeight = rowHeights[r2];
            for (int c = 0; c < columnCount; c++) {
                int childIndex = r2 * columnCount + c;

                // The last row may be partial, so layout stops at the first index past the
                // children.
                if (childIndex >= getChildCount()) {
                    return;
                }

                View child = getChildAt(childIndex);
                // A gone child does not advance the x position, so later children in that row
                // shift left into its cell.
                if (child.getVisibility() != GONE) {
                    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                    childLeft += childWidth + horizontalSpacing;
                }
            }
            childLeft = staticLeft;
            childTop += childHeight + verticalSpacing;
        }
    }

    public int getChildWidth() {
        return childWidth;
    }

    public void addViewAtStart(View view) {
        // The hash code becomes the id so that onClick can find the child's index again.
        view.setId(view.hashCode());
        view.setOnClickListener(this);
        addView(view, 0);
    }

    public void addViewAtIndexTwo(View view) {
        view.setId(view.hashCode());
        view.setOnClickListener(this);
        addView(view, 2);
    }

    public void addViewAtEnd(View view) {
        view.setId(view.hashCode());
        view.setOnClickListener(this);
        addView(view);
    }

    public void recycleAllButLast() {
        // Goes from the second-to-last child down to the first, keeping only the last child.
        // Glide.clear drops any image request on each view before it is cached.
        for (int i = getChildCount() - 2; i >= 0; i--) {
            View view = getChildAt(i);
            removeView(view);
            cacheViews.add(view);
            Glide.clear(view);
        }
    }

    public void recycleMiddleViews() {
        // Keeps the first two children and the last one, and caches the ones between.
        for (int i = getChildCount() - 2; i >= 2; i--) {
            View view = getChildAt(i);
            removeView(view);
            cacheViews.add(view);
            Glide.clear(view);
        }
    }

    public View getCacheView() {
        // Returns null when the cache is empty.
        return !cacheViews.isEmpty() ? cacheViews.removeFirst() : null;
    }

    public void recycleAllViews() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View view = getChildAt(i);
            removeView(view);
            cacheViews.add(view);
            Glide.clear(view);
        }
    }

    public void clearCache() {
        cacheViews.clear();
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null && getChildCount() > 0) {
            itemClickListener.onItemClick(findChildIndexById(v.getId()));
        }
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    private int findChildIndexById(int viewId) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == viewId) {
                return i;
            }
        }
        // A view id not found among the children is reported as position 0.
        return 0;
    }
}
