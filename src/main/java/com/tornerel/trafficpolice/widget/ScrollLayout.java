/*
 * Stacks its children top to bottom and scrolls its own content vertically between 0 and
 * scrollRange. scrollRange is the first child's height when there are at least two children, so
 * dragging up slides the first child away to reveal the rest. onInterceptTouchEvent decides, per
 * gesture, whether a vertical drag belongs to this layout or to a scrollable RecyclerView or
 * ScrollView under the finger, found through canChildScroll; onTouchEvent then moves the content,
 * clamped by canConsumeScroll. On release, a fast fling animates to the top or the bottom through
 * the Scroller, whose positions computeScroll applies frame by frame, and scrollTo keeps atBottom
 * current so onLayout can return to the bottom.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Scroller;

public class ScrollLayout extends ViewGroup {

    /**
     * Drives the animated moves started by fling, scrollToTop and scrollToBottom.
     */
    private Scroller scroller;

    /**
     * Created lazily in onTouchEvent and recycled on release or cancel.
     */
    private VelocityTracker velocityTracker;

    private int minFlingVelocity;
    private int maxFlingVelocity;
    /**
     * Density-scaled values from ViewConfiguration; touchSlop is how far a finger must travel
     * before a move counts as a drag.
     */
    private int touchSlop;

    private float lastX;
    private float lastY;
    /**
     * Shared by the intercept and touch handlers, so a drag continues from where interception left
     * off.
     */
    private int activePointerId = INVALID_POINTER_ID;

    /**
     * isDragging means this layout owns the current gesture; childHandlesTouch means a child was
     * given it, and that holds until the next ACTION_DOWN.
     */
    private boolean isDragging;
    private boolean childHandlesTouch;
    /**
     * Read by onLayout to return to the bottom after a relayout.
     */
    private boolean atBottom;

    private int scrollRange;

    private static final int INVALID_POINTER_ID = -1;

    private static final int SNAP_DURATION = 400;
    private static final int MAX_SCROLL_DURATION = 600;
    private static final float DURATION_FACTOR = 1.5f;

    public ScrollLayout(Context context) {
        super(context);
        init(context);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes its own size from the specs, then each child is measured against the same
        // specs, so a MATCH_PARENT child is as tall as this view minus padding and the stacked
        // content can exceed it by scrollRange.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();

        if (getChildCount() > 1){
            scrollRange = getChildAt(0).getMeasuredHeight();
        } else {
            scrollRange = 0;
        }

        for (int i = 0; i < getChildCount(); i++){
            View child = getChildAt(i);
            int childHeight = child.getMeasuredHeight();
            int childWidth = child.getMeasuredWidth();
            // Children are placed at their measured size with only left and top padding applied;
            // childTop accumulates, so each child starts where the previous one ends.
            child.layout(childLeft, childTop, childLeft + childWidth, childHeight + childTop);
            childTop += childHeight;
        }

        if (atBottom) {
            // Animates to the possibly changed scrollRange, so a resized first child stays fully
            // scrolled away.
            scrollToBottom();
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {

        final int action = MotionEventCompat.getActionMasked(event);
        final int actionIndex = MotionEventCompat.getActionIndex(event);

        switch(action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(event, 0);
                lastX = event.getX();
                lastY = event.getY();
                childHandlesTouch = false;

                // Touching while an animation runs stops it and claims the gesture at once, so the
                // next ACTION_MOVE is intercepted without waiting for the slop.
                if (!scroller.isFinished()){
                    scroller.abortAnimation();
                    isDragging = true;
                } else {
                    isDragging = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                activePointerId = MotionEventCompat.getPointerId(event, actionIndex);
                lastX = MotionEventCompat.getX(event, actionIndex);
                lastY = MotionEventCompat.getY(event, actionIndex);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragging){
                    return true;
                }

                if (childHandlesTouch){
                    return false;
                }

                final int pointerIndex = getPointerIndex(event, activePointerId);
                final float x = MotionEventCompat.getX(event, pointerIndex);
                final float dx = Math.abs(x - lastX);
                float y = MotionEventCompat.getY(event, pointerIndex);
                // dy is positive when the finger moves down, which asks to reveal content above.
                float dy = y - lastY;
                float absDy = Math.abs(dy);
                if (absDy > touchSlop){
                    // Claims the drag only if no scrollable child under the touch point can move
                    // in that direction; otherwise the child keeps the gesture.
                    if (!canChildScroll(this, (int) event.getX(), (int) event.getY(), (int) dy)) {
                        // Resetting the last position here makes onTouchEvent start from the
                        // current point instead of jumping by the slop distance.
                        lastX = event.getX();
                        lastY = event.getY();
                        isDragging = true;
                        return true;
                    } else {
                        childHandlesTouch = true;
                        break;
                    }
                }
                // A mostly horizontal move past the slop is left to children for the rest of the
                // gesture.
                if (dx > touchSlop && dx > absDy) {
                    childHandlesTouch = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release the drag.
                activePointerId = INVALID_POINTER_ID;
                recycleVelocityTracker();
                onScrolled(getScrollY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Intentionally ignored so that this layout can always intercept touches.
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        addVelocityTrackerEvent(event);

        final int actionIndex = MotionEventCompat.getActionIndex(event);
        int pointerIndex;
        float y;

        switch(MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                activePointerId = MotionEventCompat.getPointerId(event, 0);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second, capped at maxFlingVelocity; a positive value
                // means the finger moved down.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityY = velocityTracker.getYVelocity();
                fling(velocityY);
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastY = MotionEventCompat.getY(event, actionIndex);
                activePointerId = MotionEventCompat.getPointerId(event, actionIndex);
                break;
            case MotionEvent.ACTION_MOVE:
                // Scroll to follow the motion event
                pointerIndex = getPointerIndex(event, activePointerId);
                y = MotionEventCompat.getY(event, pointerIndex);
                float deltaY = y - lastY;
                // Truncating to int drops sub-pixel motion, while lastY still advances to the
                // exact y.
                int dy = (int) deltaY;
                // Moving the finger down lowers scrollY; steps that would leave 0..scrollRange are
                // refused and snapped to the limit inside canConsumeScroll.
                if (canConsumeScroll(dy)) {
                    scrollBy(0, -dy);
                }
                lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                // Re-reads lastY from the pointer that is now active after handlePointerUp picked
                // it.
                pointerIndex = getPointerIndex(event, activePointerId);
                lastY = MotionEventCompat.getY(event, pointerIndex);
                break;
        }
        return true;
    }

    /**
     * findPointerIndex gives -1 for an id not in the event, such as INVALID_POINTER_ID after
     * ACTION_UP; index 0 is used then, so coordinate reads stay in range.
     */
    private int getPointerIndex(MotionEvent event, int id) {
        int activePointerIndex = MotionEventCompat.findPointerIndex(event, id);
        if (activePointerIndex == -1) {
            activePointerIndex = 0;
        }
        return activePointerIndex;
    }

    private void handlePointerUp(MotionEvent event) {
        int pointerIndex = MotionEventCompat.getActionIndex(event);
        int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
            lastX = MotionEventCompat.getX(event, newPointerIndex);
            lastY = MotionEventCompat.getY(event, newPointerIndex);
        }
    }

    /**
     * Example with scrollRange 200 and scrollY 80: a velocity of -3000 past minFlingVelocity
     * animates 120 px down to 200 over 540 ms, +3000 animates back to 0 over 360 ms, and a release
     * slower than minFlingVelocity leaves the position where it is.
     */
    private void fling(float velocityY) {

        int scrollY = getScrollY();
        if (Math.abs(velocityY) > minFlingVelocity) {
            if (velocityY > 0){
                if (scrollY>0){
                    scroller.startScroll(0, scrollY, 0, -scrollY , getScrollDuration(scrollY));
                    invalidate();
                }
            } else {
                if (scrollY<scrollRange){
                    scroller.startScroll(0, scrollY, 0, scrollRange-scrollY , getScrollDuration(scrollRange-scrollY));
                    invalidate();
                }
            }
        } else {
            onScrolled(scrollY);
        }
    }

    private void onScrolled(int scrollY){
    }

    /**
     * Duration is the share of scrollRange covered times 900 ms, capped at 600, so any move over
     * two thirds of the range takes 600 ms. With scrollRange 0, the float division gives infinity
     * for a nonzero dy, which casts to Integer.MAX_VALUE and is capped at 600.
     */
    private int getScrollDuration(int dy) {
        // dy may be negative, so its absolute share of the range is used
        final float absDelta = Math.abs(((float) dy) / scrollRange);
        float duration = absDelta * DURATION_FACTOR * MAX_SCROLL_DURATION;
        return Math.min((int) duration, MAX_SCROLL_DURATION);
    }

    /**
     * True when scrollBy(0, -dy) stays within 0..scrollRange; an overshoot is clamped here by
     * scrolling to the limit and returns false. With scrollRange 200, scrollY 30 and dy 50 end at
     * 0, and scrollY 180 and dy -50 end at 200.
     */
    private boolean canConsumeScroll(int dy){
        int scrollY = getScrollY();
        if (dy > 0){
            if (scrollY<=0){
                return false;
            } else {
                int diff = dy - scrollY;
                if (diff>0){
                    scrollTo(0, 0);
                    return false;
                }
            }
        } else {
            if (scrollY>=scrollRange){
                return false;
            } else {
                int diff = scrollY - dy;
                if (diff>scrollRange){
                    scrollTo(0, scrollRange);
                    return false;
                }
            }
        }
        return true;
    }

    private void addVelocityTrackerEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Tests whether view, or one of its children under the given point, can scroll vertically by dy.
     *
     * @param view View to test for vertical scrollability
     * @param x Horizontal coordinate of the touch point
     * @param y Vertical coordinate of the touch point
     * @param dy Vertical distance of the movement
     * @return true if a child should handle the vertical scroll
     */
    protected boolean canChildScroll(View view, final int x, final int y, final int dy) {

        // RecyclerView and ScrollView are tested before the generic ViewGroup case because both
        // are ViewGroups; other views, and groups with no matching child, report false.
        if (view instanceof RecyclerView){
            return canRecyclerScroll((RecyclerView) view, dy);
        } else if (view instanceof ScrollView){
            return canScrollScrollView((ScrollView) view, dy);
        } else if (view instanceof ViewGroup){
            final ViewGroup vg = (ViewGroup) view;
            final int childCount = vg.getChildCount();
            final int sx = view.getScrollX();
            final int sy = view.getScrollY();

            // Count backward - let topmost views consume scroll distance first.
            for (int i = childCount - 1; i >= 0; i--) {
                final View child = vg.getChildAt(i);
                // The point is moved into the child's coordinates by adding this group's scroll
                // and subtracting the child's left and top before recursing.
                if (isTouchInsideView(child, x, y, sx, sy)
                        && canChildScroll(child, x + sx - child.getLeft(), y + sy - child.getTop(), dy)) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Determine whether the given (x,y) coordinate is inside the target view.
     * @param targetView The view to test for a hit
     * @param x Horizontal offset into targetView's coordinate space
     * @param y Vertical offset into targetView's coordinate space
     * @param scrollX Scroll offset x of targetView's parent
     * @param scrollY Scroll offset y of targetView's parent
     * @return true if targetView's bounds contain the given point
     */
    private boolean isTouchInsideView(View targetView, final int x, final int y, final int scrollX, final int scrollY) {

        // Left and top edges count as inside; right and bottom edges do not.
        return x + scrollX >= targetView.getLeft() && x + scrollX < targetView.getRight() && y + scrollY >= targetView.getTop() && y + scrollY < targetView.getBottom();
    }

    /**
     * A finger moving down needs the ScrollView to be below its top; moving up needs its child to
     * exceed the ScrollView's height by more than the current scroll. An empty ScrollView reports
     * false.
     */
    private boolean canScrollScrollView(ScrollView scrollView, int dy){
        int count = scrollView.getChildCount();
        if (count > 0) {
            int scrollY = scrollView.getScrollY();
            if (dy > 0){
                return scrollY > 0;
            } else {
                return (scrollView.getChildAt(0).getHeight() - scrollView.getHeight()) > scrollView.getScrollY();
            }
        }
        return false;
    }

    /**
     * Only a vertical LinearLayoutManager with laid-out children can take the scroll, and the
     * answer also depends on this layout's position. Moving down goes to the list only while this
     * layout is scrolled away from 0 and the list's first item is not laid out or sits above its
     * top. Moving up goes to the list only once this layout has reached scrollRange.
     */
    private boolean canRecyclerScroll(RecyclerView childView, int dy){

        boolean result;

        if (childView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager =(LinearLayoutManager) childView.getLayoutManager();
            if (layoutManager.getChildCount() > 0 && layoutManager.getOrientation() == LinearLayoutManager.VERTICAL){
                if (dy > 0){
                    if (getScrollY() != 0){
                        View child0 = layoutManager.findViewByPosition(0);
                        if (child0 == null){
                            result = true;
                        } else {
                            result = child0.getTop() < 0;
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = getScrollY() >= scrollRange;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Called during drawing; while the Scroller runs, each frame applies its position and
            // requests another frame.
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        // Drags, flings and clamps all pass through here, so atBottom follows the latest position.
        atBottom = getScrollY() >= scrollRange;
    }

    public boolean isScrolledFromTop(){
        return getScrollY() > 0;
    }

    public void scrollToTop(){
        int scrollY = getScrollY();
        if (scrollY == 0){
            return;
        }
        // Animates over getScrollDuration; it does nothing when already at 0.
        scroller.startScroll(0, scrollY, 0, -scrollY, getScrollDuration(scrollY));
        invalidate();
    }

    public void scrollToBottom(){
        int scrollY = getScrollY();
        // Also called from onLayout; when scrollY already equals scrollRange, no animation starts.
        if (scrollY == scrollRange){
            return;
        }
        scroller.startScroll(0, scrollY, 0, scrollRange - scrollY, getScrollDuration(scrollRange - scrollY));
        invalidate();
    }
}
