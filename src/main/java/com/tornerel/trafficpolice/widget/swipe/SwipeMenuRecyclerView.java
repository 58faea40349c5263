/*
 * A RecyclerView that remembers which row's SwipeMenuLayout the user last touched and closes that
 * row's menu when a new touch lands on another row or when the list itself handles a move. On each
 * down it finds the touched row by adapter position and searches its item view breadth-first for a
 * SwipeMenuLayout. Later events pass through shouldInterceptMove so that sideways drags and taps
 * stay with the row. Any event with more than one pointer is intercepted by the list.
 */
package com.tornerel.trafficpolice.widget.swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenuRecyclerView extends RecyclerView {
    private int touchSlop;
    /**
     * The row recorded on the last down that did not close a menu; it is cleared when a down on
     * another row closes its menu.
     */
    private SwipeMenuLayout openedLayout;//保存被打开的菜单
    private float downX;
    private float downY;
    /**
     * Adapter position of openedLayout's row, or -1 when none is recorded.
     */
    protected int openPosition = INVALID_POSITION;
    private static final int INVALID_POSITION = -1;

    public SwipeMenuRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking multi-pointer events keeps rows from swiping during multi-touch.
        if (event.getPointerCount() > 1) {
            return true;
        }
        boolean intercept = super.onInterceptTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                View view = findChildViewUnder(x, y);
                int position = getChildAdapterPosition(view);
                //点击在已打开的子项上时不关闭其他
                intercept = position != openPosition && closeOpenedMenu();

                if (intercept) {
                    //已关闭其他子项的菜单，清空记录
                    openedLayout = null;
                    openPosition = INVALID_POSITION;
                } else {
                    //记录当前触摸子项中的SwipeMenuLayout
                    RecyclerView.ViewHolder viewHolder = findViewHolderForAdapterPosition(position);
                    if (viewHolder != null) {
                        View view1 = findSwipeMenuLayout(viewHolder.itemView);
                        // The search returns the item view itself when it finds no
                        // SwipeMenuLayout, so the type check is what skips rows without one.
                        if (view1 != null && view1 instanceof SwipeMenuLayout) {
                            openedLayout = (SwipeMenuLayout) view1;
                            openPosition = position;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                intercept = shouldInterceptMove(x, y, intercept);
                break;
        }
        return intercept;
    }

    /**
     * 获取子项下的SwipeMenuLayout，找不到时返回传入的view
     */
    private View findSwipeMenuLayout(View view){
        if (view instanceof SwipeMenuLayout){
            return view;
        }
        List<View> views = new ArrayList<>();
        views.add(view);
        while (!views.isEmpty()){
            View current = views.remove(0);
            if (current instanceof ViewGroup){
                if (current instanceof SwipeMenuLayout){
                    return current;
                }else {
                    ViewGroup group = (ViewGroup) current;
                    for (int i = 0, childCount = group.getChildCount(); i < childCount;i++){
                        views.add(group.getChildAt(i));
                    }
                }
            }
        }
        return view;
    }

    /**
     * Keeps the base decision unless horizontal travel from the down point exceeds the slop, or
     * both travels stay within it. E.g. with slop 8, moving 3 px sideways and 20 px down keeps the
     * base decision, so a vertical scroll can still be taken.
     */
    private boolean shouldInterceptMove(float x, float y, boolean intercept) {
        float xDistance = downX - x;
        float yDistance = downY - y;
        if (Math.abs(xDistance) > touchSlop) {
            //横向滑动交给子项处理，不拦截
            intercept = false;
        }
        if (Math.abs(yDistance) < touchSlop && Math.abs(xDistance) < touchSlop) {
            //点击事件，不拦截
            intercept = false;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Moves the list handles itself, such as a vertical scroll, ask the recorded row to close;
        // nothing happens if its menu is already closed.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            closeOpenedMenu();
        }
        return super.onTouchEvent(event);
    }

    /**
     * 根据打开的子项来关闭菜单
     * 仅在打开了子项菜单的情况下关闭菜单，
     * 若没有打开菜单则不做处理
     */
    public boolean closeOpenedMenu() {
        if (openedLayout != null && openedLayout.isMenuOpen()) {
            openedLayout.smoothClose();
            return true;
        }
        return false;
    }
}
