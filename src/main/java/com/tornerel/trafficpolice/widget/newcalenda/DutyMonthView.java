/*
 * Draws a custom month grid for the CalendarView library, with a ring around every day cell and a
 * day number with its lunar text below it. onPreviewHook sets circleRadius, which onDrawScheme
 * then reads to draw each ring. onDrawText lays out the text and picks paints by current day, by
 * whether getSchemes() is non-null, and by hasScheme.
 */
package com.tornerel.trafficpolice.widget.newcalenda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.MonthView;
import com.haibin.calendarview.Calendar;

public class DutyMonthView extends MonthView {

    /**
     * Shared between onPreviewHook, which writes it, and onDrawScheme, which reads it.
     */
    private int circleRadius; //环形半径

    public DutyMonthView(Context context) {
        super(context);

        // Stroke style makes every circle drawn with mSchemePaint an outline ring rather than a filled disc.
        mSchemePaint.setStyle(Paint.Style.STROKE);

    }

    @Override
    protected void onPreviewHook() {
        // Integer division runs before the multiply, so a smallest side of 100 gives 40 and 73
        // gives 14 * 2 = 28.
        circleRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        // The ring is centred in the cell whose top-left corner is (x, y).
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;
        // Days with schemes get their ring in mSelectedPaint; all others use the stroked mSchemePaint.
        if (calendar.getSchemes() !=null) {
            canvas.drawCircle(cx, cy, circleRadius,mSelectedPaint);
        }else{
            canvas.drawCircle(cx, cy, circleRadius,mSchemePaint);
        }


    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        // With mItemHeight = 80, the number sits at y - 10 + mTextBaseLine and the second line at
        // y + 8 + mTextBaseLine.
        int top = y - mItemHeight / 8;
        // Today shows only "今日" on the plain baseline, with no lunar line.
        if (calendar.isCurrentDay()) {
            canvas.drawText("今日", cx, y + mTextBaseLine, calendar.getSchemes() != null ? mSelectTextPaint : mCurDayTextPaint);
        } else if (calendar.getSchemes() != null) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top+ mTextBaseLine, mSelectTextPaint);
            canvas.drawText(calendar.getLunar(), cx, y + mItemHeight / 10 + mTextBaseLine, mSelectedLunarTextPaint);

        } else if (hasScheme) {
            // Days outside the current month fall through to mOtherMonthTextPaint.
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);
            canvas.drawText(calendar.getLunar(), cx, y + mItemHeight / 10 + mTextBaseLine, mSchemeLunarTextPaint);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
            canvas.drawText(calendar.getLunar(), cx, y + mItemHeight / 10 + mTextBaseLine, mCurMonthLunarTextPaint);
        }
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        // Nothing is painted for the selected state.
        return true;
    }


}
