/*
 * Sets the pager's height in three steps inside onMeasure. First a normal measure adds the pages
 * and gives the width; then the page at heightPosition is found; finally a second measure uses
 * that page's unconstrained height as an exact height. updateHeight changes the position and
 * starts a new layout; heightPosition starts at 0.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager as tall as one of its pages: updateHeight(position) sizes it to the wrap-content
 * height of the page at that position, so it can sit inside a scrolling layout.
 */
public class WrapContentHeightViewPager extends ViewPager {

    private int heightPosition;
    /**
     * Limits the deferred re-layout to one per updateHeight, so a page that never matches cannot
     * cause an endless loop of layouts.
     */
    private boolean remeasurePosted;

    public WrapContentHeightViewPager(Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateHeight(int position) {
        heightPosition = position;
        // Clears the guard so a re-layout may be posted again for the new position.
        remeasurePosted = false;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass adds the pages and gives the pager its width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View page = findPage(heightPosition);
        if (page == null) {
            page = firstPage();
            // Pages just added have no place yet; measure again once they are laid out.
            if (page != null && !remeasurePosted) {
                remeasurePosted = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
            }
        }
        // With no pages at all, the height from the first measure stands.
        if (page == null) {
            return;
        }
        int pageWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // The page gets the pager's inner width exactly and any height it wants, so its measured
        // height is its wrap-content height.
        page.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = page.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * A laid-out page sits at paddingLeft + position * (page width + page margin).
     */
    private View findPage(int position) {
        int pageWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // For example, paddingLeft 0, inner width 300 px, margin 0 and position 2 give a left edge
        // of 600.
        int left = getPaddingLeft() + position * (pageWidth + getPageMargin());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Decor views and children not yet laid out are skipped, since their left edge says
            // nothing about their page position.
            if (!((LayoutParams) child.getLayoutParams()).isDecor && ViewCompat.isLaidOut(child)
                    && child.getLeft() == left) {
                return child;
            }
        }
        return null;
    }

    /**
     * Before the first layout the current page is the first one the pager added.
     */
    private View firstPage() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!((LayoutParams) child.getLayoutParams()).isDecor) {
                return child;
            }
        }
        return null;
    }
}
