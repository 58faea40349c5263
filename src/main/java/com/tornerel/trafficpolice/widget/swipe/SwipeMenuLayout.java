/*
 * A list row that lays out its first child as the content and its second child just to the right
 * of it as a menu, and shows the menu by scrolling itself horizontally between 0 and the menu
 * width. onInterceptTouchEvent takes over horizontal moves past the touch slop. onTouchEvent then
 * scrolls by finger deltas that clampScroll keeps in range. On release or cancel, settleByVelocity
 * picks an end position and starts the OverScroller, whose frames computeScroll applies. isOpen
 * records the chosen end state as soon as an animation starts, not when it ends.
 */
package com.tornerel.trafficpolice.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

/**
 * Item容器控件，拖动菜单时移动该
 * 菜单布局
 * |----------------|---------------|
 * |子View（内容区）|右内侧菜单布局 |
 * | 1..N个---------|---------------|
 * |----------------|---------------|
 */
public class SwipeMenuLayout extends ViewGroup {
    /**
     * Scale for computeDuration: a move of the full menu width takes 300 ms and a move of almost
     * nothing takes about 100 ms.
     */
    public static final int MAX_SCROLL_DURATION = 300;
    private int touchSlop;
    private int maxFlingVelocity;
    private int minFlingVelocity;
    /**
     * Measured width of the second child, assigned only in onLayout, so it is 0 before the first
     * layout; it is the largest scrollX the code allows.
     */
    private int menuWidth;
    private VelocityTracker velocityTracker;
    /**
     * Down point recorded in onInterceptTouchEvent; used to judge whether a gesture is a tap.
     */
    private float downX;
    private float downY;
    /**
     * Position of the last applied drag step; it moves forward only while dragging, so before a
     * drag starts the delta is measured from the down point.
     */
    private float lastX;
    private float lastY;
    private boolean isDragging;
    /**
     * End state chosen by the last settle, open, close or clamp; it can differ from getScrollX()
     * while an animation runs.
     */
    private boolean isOpen;
    private OverScroller scroller;
    private boolean swipeEnabled = true;

    public SwipeMenuLayout(Context context) {
        super(context);
        init(context);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public SwipeMenuLayout(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        scroller = new OverScroller(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            int maxHeight = 0;
            // Used only when there are no children.
            int maxWidth = getMeasuredWidth();
            final int childCount = getChildCount();
            if (childCount <= 0) {
                setMeasuredDimension(maxWidth, 0);
                return;
            }
            View childView = getChildAt(0);
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);
            maxHeight = childView.getMeasuredHeight();
            //让所有子项和第一个项一样高
            for (int i = 1; i < childCount; i++) {
                View otherChild = getChildAt(i);
                // Before measuring, each later child's layout height is overwritten with the
                // content height, so the menu is as tall as the content; the layout params stay
                // changed.
                LayoutParams lp = otherChild.getLayoutParams();
                if (lp != null) {
                    lp.height = maxHeight;
                }
                measureChild(otherChild, widthMeasureSpec, heightMeasureSpec);
            }
            // The container is only as wide as the content child, so the menu sits outside its
            // bounds and shows only when scrolled.
            setMeasuredDimension(childView.getMeasuredWidth(), maxHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            measureChildren(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        if (childCount > 0) {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            View childView = getChildAt(0);
            childView.layout(paddingLeft, paddingTop, paddingLeft + childView.getMeasuredWidth(), paddingTop + childView.getMeasuredHeight());
            if (childCount > 1) {
                childView = getChildAt(1);
                menuWidth = childView.getMeasuredWidth();
                // The menu's left edge is the content's right edge, just past the visible area
                // when scrollX is 0.
                paddingLeft += getChildAt(0).getMeasuredWidth();
                childView.layout(paddingLeft, paddingTop, paddingLeft + childView.getMeasuredWidth(), paddingTop + childView.getMeasuredHeight());
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping disabled, the ViewGroup default decision is returned untouched.
        boolean intercept = super.onInterceptTouchEvent(ev);
        if (!isSwipeEnable()) {
            return intercept;
        }
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                // Down is never intercepted, so the children still receive it and can handle taps.
                intercept = false;
                break;
            case MotionEvent.ACTION_MOVE:
                final float x = ev.getX();
                final float y = ev.getY();
                final float xDelta = Math.abs(x - downX);
                final float yDelta = Math.abs(y - downY);
                // Claims the gesture once horizontal travel from the down point exceeds the slop
                // and exceeds vertical travel; e.g. with slop 8, moving 20 px sideways and 5 px
                // down intercepts.
                intercept = (xDelta > touchSlop && xDelta > yDelta);
                break;
            case MotionEvent.ACTION_UP:
                if (isMenuOpen()) {
                    // The x coordinate is relative to the view's left edge; with the menu fully
                    // shown, the content still shows left of width minus menuWidth. E.g. for width
                    // 1080 and menu 300, a release left of x=780 closes the menu and the gesture
                    // is kept from the children.
                    if (ev.getX() < (getWidth() - menuWidth)) {
                        //菜单打开时，点击内容区关闭菜单
                        smoothClose();
                        intercept = true;
                    } else {
                        intercept = false;
                    }
                } else {
                    intercept = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel stops any settle animation where it is.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                intercept = false;
                break;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isSwipeEnable()) {
            return super.onTouchEvent(ev);
        }
        // Every event is fed to the tracker, which is created on first use and released on up or
        // cancel.
        trackVelocity(ev);
        final float x = ev.getX();
        final float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swipeEnabled) {
                    break;
                }
                final float xDiff = x - lastX;
                final float yDiff = y - lastY;
                if (!isDragging) {
                    //如果不是拖动状态，判断移动距离
                    if (Math.abs(xDiff) > touchSlop && Math.abs(xDiff) > Math.abs(yDiff)) {
                        //横向滑动距离大于触摸阈值，且水平移动距离大于垂直距离，表示触发拖动事件
                        isDragging = true;
                    }
                }
                if (isDragging) {
                    int deltaX = (int) xDiff;
                    if (clampScroll(deltaX)) {
                        // Positive xDiff means the finger moved right; scrolling by its negative
                        // lowers scrollX and moves toward closed.
                        scrollBy(-deltaX, 0);
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                isDragging = false;
                //手指抬起时，进行惯性移动
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                settleByVelocity(velocityTracker.getXVelocity());
                releaseVelocityTracker();
                // isMenuOpen here already reflects the state settleByVelocity has just chosen.
                // Turning the up into a cancel keeps the base handling from firing a click after a
                // drag or while the menu is open.
                if (Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop
                        || isMenuOpen()) {
                    //ACTION_DOWN事件与ACTION_UP事件位移超过
                    //一个touchSlop距离或菜单已打开时，修改ev事件为ACTION_CANCEL，
                    //避免触发点击
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                //取消时，进行惯性移动
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                settleByVelocity(velocityTracker.getXVelocity());
                releaseVelocityTracker();
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Called during drawing; each frame copies the scroller position and asks for another
        // frame until the animation finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * 滚动时限制菜单位置
     * |----------------|---------------|
     * |    内容区      | 菜单          |
     * |----------------|---------------|
     *
     * @param deltaX 水平移动距离
     * @return 是否允许按该距离继续滚动
     */
    private boolean clampScroll(int deltaX) {
        int scrollX = getScrollX();
        if (deltaX > 0) {
            if (scrollX <= 0) {
                return false;
            } else if (deltaX - scrollX > 0) {
                scrollTo(0, 0);//关闭过头了，自动归位，禁止移动
                isOpen = false;
                return false;
            }
        } else {
            if (scrollX >= menuWidth) {
                return false;
            } else if (scrollX - deltaX > menuWidth) {
                scrollTo(menuWidth, 0);//打开过头了，自动归位，禁止移动
                isOpen = true;
                return false;
            }
        }
        return true;
    }

    /**
     * A fling counts only above the minimum speed and once the menu is at least a third exposed.
     * Otherwise the nearest edge wins. E.g. with menuWidth 300, scrollX 120 and velocity -2000 it
     * animates 180 px open; at scrollX 60 any speed falls through to settleToNearest and closes.
     */
    private void settleByVelocity(float xVelocity) {
        int scrollX = getScrollX();
        if (Math.abs(xVelocity) > minFlingVelocity && scrollX >= menuWidth / 3) {
            // A positive velocity means the finger moved right, which closes the menu.
            if (xVelocity > 0) {
                //自动向右迅速滑动关闭
                if (scrollX > 0) {
                    scroller.startScroll(scrollX, 0, -scrollX, 0, computeDuration(scrollX));
                    isOpen = false;
                    invalidate();
                }
            } else {
                //自动向左迅速滑动打开
                if (scrollX < menuWidth) {
                    int deltaX = menuWidth - scrollX;
                    scroller.startScroll(scrollX, 0, deltaX, 0, computeDuration(deltaX));
                    isOpen = true;
                    invalidate();
                }
            }
        } else {
            settleToNearest(scrollX);
        }
    }

    /**
     * 根据滚动的距离判断是自动打开还是自动关闭
     */
    private void settleToNearest(int scrollX) {
        if (scrollX == 0) {
            isOpen = false;
            return;
        } else if (scrollX == menuWidth) {
            isOpen = true;
            return;
        }
        if (scrollX >= menuWidth / 2) {
            int deltaX = menuWidth - scrollX;
            //自动滚动打开
            scroller.startScroll(scrollX, 0, deltaX, 0, computeDuration(deltaX));
            isOpen = true;
        } else {
            //自动滚动关闭
            scroller.startScroll(scrollX, 0, -scrollX, 0, computeDuration(scrollX));
            isOpen = false;
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Snaps closed without animation, so the row is closed if it is attached again.
        close();
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private int computeDuration(int dx) {
        // Non-positive distances and an unmeasured menu give a zero duration.
        if (dx <= 0 || menuWidth <= 0) {
            return 0;
        }
        int duration;
        final float distanceRatio = (float) Math.abs(dx) / menuWidth;
        /**
         * 使DURATION与距离比例值成线性关系
         */
        duration = (int) ((distanceRatio + 0.5f) * MAX_SCROLL_DURATION / 1.5f);
        return duration;
    }

    /**
     * 判断菜单是否打开
     *
     * @return 为true表示已打开
     */
    public boolean isMenuOpen() {
        // Also true when the scroll sits exactly at a non-zero menuWidth, even if isOpen was not
        // set; during an opening animation it is already true through isOpen.
        return isOpen ||
                (getScrollX() > 0 && getScrollX() == menuWidth);
    }


    /**
     * 平滑关闭菜单
     */
    public void smoothClose() {
        int scrollX = getScrollX();
        // invalidate triggers the draw that calls computeScroll to drive the animation.
        scroller.startScroll(scrollX, 0, -scrollX, 0, computeDuration(scrollX));
        invalidate();
        isOpen = false;
    }

    /**
     * 关闭菜单
     */
    public void close() {
        // Immediate jumps, unlike the smooth variants; any running scroller animation is not
        // stopped here.
        scrollTo(0, 0);
        isOpen = false;
    }

    /**
     * 打开菜单
     */
    public void open() {
        scrollTo(menuWidth, 0);
        isOpen = true;
    }

    /**
     * 平滑打开菜单
     */
    public void smoothOpen() {
        int scrollX = getScrollX();
        int deltaX = menuWidth - scrollX;
        scroller.startScroll(scrollX, 0, deltaX, 0, computeDuration(deltaX));
        invalidate();
        isOpen = true;
    }

    /**
     * 是否允许滑动打开菜单
     */
    public boolean isSwipeEnable() {
        return swipeEnabled;
    }

    /**
     * Disabling makes both touch methods fall back to ViewGroup behaviour; it does not close a
     * menu that is already open.
     */
    public void setSwipeEnable(boolean enable) {
        this.swipeEnabled = enable;
    }
}
