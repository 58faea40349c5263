/*
 * Keeps one number, totalScrollY, as the wheel's position and derives everything else from it.
 * onDraw places item i that many rows below the centre minus the offset, and the nearest row gives
 * the item. A GestureDetector moves the offset directly during drags, and a Scroller animates it
 * for flings and snaps. computeScroll steps the Scroller each frame and uses scrollState to decide
 * whether a finished animation needs a snap or a selection.
 */
package com.tornerel.trafficpolice.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * A vertical picker wheel: five rows show, the middle one is the current item. Dragging or
 * flinging scrolls it, and it always comes to rest on an item; a tap on another row scrolls to
 * that row. When it comes to rest on a new item the OnItemSelectedListener hears of it (not for
 * setCurrentItem); a tap on the middle row goes to the OnItemClickListener.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    /**
     * IDLE means no animation. FLING means the Scroller is running a fling, which gets snapped
     * when it ends. SETTLE means a snap is running, which ends in a selection.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_FLING = 1;
    private static final int STATE_SETTLE = 2;

    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private int itemHeight;
    private Scroller scroller;
    private GestureDetector gestureDetector;

    private WheelAdapter adapter;
    private int currentItem;
    /** How far the items are scrolled up: currentItem * itemHeight when at rest. */
    private int totalScrollY;
    private int scrollState = STATE_IDLE;

    private OnItemSelectedListener selectedListener;
    private OnItemClickListener clickListener;

    public interface OnItemSelectedListener {
        void onItemSelected(WheelView wheelView, int index);
    }

    public interface OnItemClickListener {
        void onItemClick(WheelView wheelView, int index);
    }

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        centerPaint.setColor(0xFF333333);
        centerPaint.setTextSize(18 * scaledDensity);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setColor(0xFFAAAAAA);
        outerPaint.setTextSize(16 * scaledDensity);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xFFDDDDDD);
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any fling or snap, so the finger takes hold of the wheel where
                // it is.
                scroller.forceFinished(true);
                scrollState = STATE_IDLE;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, which scrolls toward later
                // items. Clamping stops the drag at the first and last item.
                totalScrollY = clampScroll(totalScrollY + (int) distanceY);
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because an upward fling has negative velocity and must
                // raise totalScrollY. The fling is bounded to the same range as drags.
                scroller.fling(0, totalScrollY, 0, (int) -velocityY, 0, 0, 0, maxScroll());
                scrollState = STATE_FLING;
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getY());
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        setCurrentItem(0);
    }

    public void setCurrentItem(int index) {
        scroller.forceFinished(true);
        scrollState = STATE_IDLE;
        currentItem = clampIndex(index);
        totalScrollY = currentItem * itemHeight;
        invalidate();
    }

    /**
     * Kept within the adapter's range, which may have shrunk since the item was chosen.
     */
    public int getCurrentItem() {
        return clampIndex(currentItem);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.selectedListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int clampIndex(int index) {
        // With no items this still yields 0, because the outer max wins over the -1 upper bound.
        return Math.max(0, Math.min(itemsCount() - 1, index));
    }

    private int maxScroll() {
        return Math.max(0, (itemsCount() - 1) * itemHeight);
    }

    private int clampScroll(int scrollY) {
        return Math.max(0, Math.min(maxScroll(), scrollY));
    }

    private void onTap(float y) {
        // Counts rows from the centre row to the tapped one. With 80px rows in a 400px view, a tap
        // at y 330 gives round(130 / 80) = 2, two rows below.
        int offset = Math.round((y - getHeight() / 2f) / itemHeight);
        // Added to the row now at the centre. A tap on a row past either end of the list does
        // nothing.
        int index = Math.round((float) totalScrollY / itemHeight) + offset;
        if (index < 0 || index >= itemsCount()) {
            return;
        }
        if (offset == 0) {
            if (clickListener != null) {
                clickListener.onItemClick(this, index);
            }
        } else {
            scrollToItem(index);
        }
    }

    /**
     * Scrolls smoothly to the item nearest the current position.
     */
    private void settle() {
        scrollToItem(clampIndex(Math.round((float) totalScrollY / itemHeight)));
    }

    private void scrollToItem(int index) {
        int dy = index * itemHeight - totalScrollY;
        // Already aligned, so no animation is needed and the selection happens at once.
        if (dy == 0) {
            scrollState = STATE_IDLE;
            select(index);
            return;
        }
        // Starts a 200 ms snap; computeScroll sees it end and then calls select.
        scroller.startScroll(0, totalScrollY, 0, dy, 200);
        scrollState = STATE_SETTLE;
        invalidate();
    }

    private void select(int index) {
        // The clamped old index is compared, so the listener fires only when the resting item
        // really differs.
        int previous = getCurrentItem();
        currentItem = index;
        if (index != previous && selectedListener != null) {
            selectedListener.onItemSelected(this, index);
        }
    }

    @Override
    public void computeScroll() {
        // Runs during each draw. While the Scroller is still moving, its new offset is applied and
        // another frame is requested.
        if (scroller.computeScrollOffset()) {
            totalScrollY = clampScroll(scroller.getCurrY());
            invalidate();
        } else if (scrollState == STATE_FLING) {
            settle();
        } else if (scrollState == STATE_SETTLE) {
            scrollState = STATE_IDLE;
            select(clampIndex(Math.round((float) totalScrollY / itemHeight)));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keeps a scrolling parent from taking over the vertical drag once the gesture has
            // started here.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The detector runs first, so a fling or a tap can change scrollState before the check
        // below.
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Only a drag that ended without a fling, or a tap that started no snap, is still IDLE
        // here; it is snapped to the nearest row.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrollState == STATE_IDLE) {
            settle();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) (80 * getResources().getDisplayMetrics().density) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        // Clamped again in case the adapter has shrunk since the last scroll.
        totalScrollY = clampScroll(totalScrollY);
        int position = Math.round((float) totalScrollY / itemHeight);
        // Three rows are drawn on each side of the centre row, one more than fully fits, so rows
        // sliding in at the edges appear during a scroll.
        int range = VISIBLE_ITEMS / 2 + 1;
        for (int i = Math.max(0, position - range); i <= Math.min(count - 1, position + range); i++) {
            // This is item i's centre line: with totalScrollY at exactly two rows, item 2 sits on
            // centreY and item 3 sits one row below it.
            float y = centerY + i * itemHeight - totalScrollY;
            // Only the row within half a row of the centre gets the larger, darker text.
            Paint paint = Math.abs(y - centerY) < itemHeight / 2f ? centerPaint : outerPaint;
            // Shifting the baseline by half of ascent plus descent centres the text vertically on
            // y.
            canvas.drawText(adapter.getItem(i), x, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
