package com.tornerel.trafficpolice.widget.newcalenda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.WeekView;
import com.haibin.calendarview.Calendar;

public class DutyWeekView extends WeekView {
    private int circleRadius; //环形半径
    public DutyWeekView(Context context) {
        super(context);
        // Same stroke setting as the month view, so rings drawn with mSchemePaint are hollow.
        mSchemePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onPreviewHook() {
        // Two fifths of the smaller of mItemWidth and mItemHeight, after integer division: 100 gives 40.
        circleRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
        int cx = x + mItemWidth / 2;
        // No y offset is passed in, so vertical positions start at 0; mItemHeight = 80 puts the
        // center at 40.
        int cy = mItemHeight / 2;
        if (calendar.getSchemes() !=null) {
            canvas.drawCircle(cx, cy, circleRadius,mSelectedPaint);
        }else{
            canvas.drawCircle(cx, cy, circleRadius,mSchemePaint);
        }
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        // The negative offset lifts the number above mTextBaseLine; mItemHeight = 80 gives
        // -10 + mTextBaseLine, with the second line at 8 + mTextBaseLine.
        int top = -mItemHeight / 8;
        if (calendar.isCurrentDay()) {
            canvas.drawText("今日", cx, mTextBaseLine, calendar.getSchemes() != null ? mSelectTextPaint : mCurDayTextPaint);
        } else if (calendar.getSchemes() != null) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top+ mTextBaseLine, mSelectTextPaint);
            canvas.drawText(calendar.getLunar(), cx, mItemHeight / 10 + mTextBaseLine, mSelectedLunarTextPaint);

        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mSchemeTextPaint : mSchemeTextPaint);
            canvas.drawText(calendar.getLunar(), cx, mItemHeight / 10 + mTextBaseLine, mSchemeLunarTextPaint);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mCurMonthTextPaint);
            canvas.drawText(calendar.getLunar(), cx, mItemHeight / 10 + mTextBaseLine, mCurMonthLunarTextPaint);
        }
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        return true;
    }
}
