/*
 * Small stand-in for the WheelView library (com.contrarywind:wheelview 4.1.0), written for this
 * app: a vertical wheel of items, the selected one in the middle between two lines. Dragging
 * scrolls it; a fling runs the app's wheel.FlingTask, and when the wheel stops (after a fling, a
 * drag or a tap on an item) wheel.JustifyTask centres the nearest item; both tick on a timer
 * thread and post to wheel.WheelHandler, which redraws the wheel and reports the selected item.
 */
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import gesture.WheelFlingListener;
import wheel.FlingTask;
import wheel.JustifyTask;
import wheel.WheelHandler;

/**
 * Colours are fixed in the constructor; the library offers setters for the text colours, divider
 * colour and line spacing.
 */
public class WheelView extends View {

    public enum ACTION { CLICK, FLING, DAGGLE }

    private static final int VISIBLE_ITEMS = 5;
    private static final long CLICK_TIMEOUT = 120;
    /**
     * One daemon thread serves every WheelView here; the library gives each wheel its own
     * single-thread executor.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "WheelView");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private final Handler handler = new WheelHandler(this);
    private final GestureDetector gestureDetector;
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private ScheduledFuture<?> future;
    private WheelAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private String label;
    private boolean centerLabel = true;
    private boolean loop = true;
    private float itemHeight;
    private volatile float totalScrollY;
    private int initPosition;
    private int selectedItem;
    private int offset;
    private float previousY, downY;
    private long startTime;
    private final int touchSlop;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new WheelFlingListener(this));
        gestureDetector.setIsLongpressEnabled(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        outerPaint.setColor(0xFFA8A8A8);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setColor(0xFF2A2A2A);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setColor(0xFFD5D5D5);
        setTextSize(16);
    }

    /** @param size the text size in dp */
    public void setTextSize(float size) {
        float px = size * getResources().getDisplayMetrics().density;
        outerPaint.setTextSize(px);
        centerPaint.setTextSize(px);
        itemHeight = px * 2.2f;
        requestLayout();
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setCyclic(boolean cyclic) {
        loop = cyclic;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** With true the label is drawn after the centre item only, otherwise after every item. */
    public void isCenterLabel(boolean isCenterLabel) {
        centerLabel = isCenterLabel;
    }

    public void setCurrentItem(int currentItem) {
        cancelFuture();
        initPosition = selectedItem = currentItem;
        totalScrollY = 0;
        invalidate();
    }

    /** The index of the item nearest the centre. */
    public int getCurrentItem() {
        int count = getItemsCount();
        if (count == 0) {
            return 0;
        }
        int index = initPosition + Math.round(totalScrollY / itemHeight);
        return loop ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
    }

    public int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    public float getItemHeight() {
        return itemHeight;
    }

    public int getInitPosition() {
        return initPosition;
    }

    public float getTotalScrollY() {
        return totalScrollY;
    }

    public void setTotalScrollY(float totalScrollY) {
        this.totalScrollY = totalScrollY;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public void cancelFuture() {
        if (future != null && !future.isCancelled()) {
            future.cancel(true);
            future = null;
        }
    }

    /** Starts a fling with the given vertical speed (px per second). */
    public void scrollBy(float velocityY) {
        cancelFuture();
        future = TIMER.scheduleWithFixedDelay(new FlingTask(this, velocityY), 0, 5, TimeUnit.MILLISECONDS);
    }

    /** Moves the wheel so that an item is centred: the nearest one, or after a tap the tapped one. */
    public void smoothScroll(ACTION action) {
        cancelFuture();
        if (action == ACTION.FLING || action == ACTION.DAGGLE) {
            offset = (int) (Math.round(totalScrollY / itemHeight) * itemHeight - totalScrollY);
        }
        future = TIMER.scheduleWithFixedDelay(new JustifyTask(this, offset), 0, 10, TimeUnit.MILLISECONDS);
    }

    /** Called once the wheel has settled: reports the centred item. */
    public void onItemSelected() {
        selectedItem = getCurrentItem();
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(selectedItem);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, dividerPaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, dividerPaint);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int change = (int) Math.floor(totalScrollY / itemHeight);
        float shift = totalScrollY - change * itemHeight;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = initPosition + change + i;
            if (loop) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + i * itemHeight - shift;
            boolean center = Math.abs(y - centerY) < itemHeight / 2f;
            Paint paint = center ? centerPaint : outerPaint;
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(text(index, center), getWidth() / 2f, y - (metrics.ascent + metrics.descent) / 2f, paint);
        }
    }

    private String text(int index, boolean center) {
        Object item = adapter.getItem(index);
        String text = item instanceof Integer ? String.format("%02d", item) : String.valueOf(item);
        return label != null && (center || !centerLabel) ? text + label : text;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flung = gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTime = event.getEventTime();
                cancelFuture();
                previousY = downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                totalScrollY += previousY - event.getRawY();
                previousY = event.getRawY();
                if (!loop) {
                    float top = -initPosition * itemHeight;
                    float bottom = (getItemsCount() - 1 - initPosition) * itemHeight;
                    totalScrollY = Math.max(top, Math.min(bottom, totalScrollY));
                }
                break;
            default:
                if (!flung) {
                    if (event.getEventTime() - startTime < CLICK_TIMEOUT
                            && Math.abs(event.getRawY() - downY) < touchSlop) {
                        int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                        offset = (int) ((Math.round(totalScrollY / itemHeight) + rows) * itemHeight - totalScrollY);
                        smoothScroll(ACTION.CLICK);
                    } else {
                        smoothScroll(ACTION.DAGGLE);
                    }
                }
                break;
        }
        invalidate();
        return true;
    }
}
