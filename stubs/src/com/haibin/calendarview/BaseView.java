/*
 * Small stand-in for the CalendarView library (com.haibin:calendarview 3.3.x-3.4.0), written for
 * this app: what the month and week views share. It holds the paints and cell sizes the app's
 * views draw with, lays the days out in rows of seven, hands a tap on a day or a horizontal swipe
 * to the CalendarView and, before each cell is drawn, gives it the marks of its scheme entry.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

abstract class BaseView extends View {

    private static final int SCHEME_THEME_COLOR = 0xFF3396FC;

    /**
     * Colours and text sizes are fixed in this stub and set by no layout attribute, unlike the
     * library, whose CalendarView attributes set them.
     */
    protected Paint mCurMonthTextPaint = textPaint(0xFF333333, 15);
    protected Paint mOtherMonthTextPaint = textPaint(0xFFCCCCCC, 15);
    protected Paint mCurMonthLunarTextPaint = textPaint(0xFF999999, 10);
    protected Paint mSelectedLunarTextPaint = textPaint(0xFFFFFFFF, 10);
    protected Paint mSchemeLunarTextPaint = textPaint(0xFF999999, 10);
    protected Paint mSchemePaint = textPaint(SCHEME_THEME_COLOR, 0);
    protected Paint mSelectedPaint = textPaint(0xFF3396FC, 0);
    protected Paint mSchemeTextPaint = textPaint(0xFF333333, 15);
    protected Paint mSelectTextPaint = textPaint(0xFFFFFFFF, 15);
    protected Paint mCurDayTextPaint = textPaint(0xFFFF5722, 15);
    protected int mItemHeight;
    protected int mItemWidth;
    protected float mTextBaseLine;

    CalendarView delegate;
    List<Calendar> items = new ArrayList<>();
    private final int touchSlop;
    private float downX, downY;

    BaseView(Context context) {
        super(context);
        // Always 56 dp in this stub, unlike the library, where a CalendarView layout attribute
        // sets the row height.
        mItemHeight = dp(56);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private Paint textPaint(int color, int sizeSp) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        if (sizeSp > 0) {
            paint.setTextSize(sizeSp * getContext().getResources().getDisplayMetrics().scaledDensity);
        }
        return paint;
    }

    private int dp(int value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density);
    }

    /** Called before the cells are drawn, once the cell sizes are known. */
    protected void onPreviewHook() {
    }

    /** Draws one day; x and y are the top left corner of its cell. */
    abstract void drawCell(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = (items.size() + 6) / 7;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                rows * mItemHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mItemWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 7;
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
        onPreviewHook();
        for (int i = 0; i < items.size(); i++) {
            Calendar calendar = items.get(i);
            Calendar scheme = delegate.schemeOf(calendar);
            calendar.copySchemeFrom(scheme);
            if (scheme != null) {
                mSchemePaint.setColor(scheme.getSchemeColor() != 0 ? scheme.getSchemeColor() : SCHEME_THEME_COLOR);
            }
            int x = getPaddingLeft() + (i % 7) * mItemWidth;
            int y = getPaddingTop() + (i / 7) * mItemHeight;
            // Here a day counts as marked whenever a scheme entry has its date, even one with no
            // marks; the library's hasScheme also needs scheme text or a non-empty mark list.
            drawCell(canvas, calendar, x, y, scheme != null, calendar.equals(delegate.selected));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX, dy = event.getY() - downY;
                if (Math.abs(dx) > dp(48) && Math.abs(dx) > Math.abs(dy)) {
                    // The new month is shown at once in this stub, unlike the library, whose month
                    // pager slides to it.
                    delegate.onSwipe(this, dx < 0 ? 1 : -1);
                } else if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop && mItemWidth > 0) {
                    int col = (int) ((event.getX() - getPaddingLeft()) / mItemWidth);
                    int row = (int) ((event.getY() - getPaddingTop()) / mItemHeight);
                    int index = row * 7 + col;
                    if (col >= 0 && col < 7 && row >= 0 && index < items.size()) {
                        performClick();
                        delegate.onCellClick(items.get(index));
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
