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
        // Same stroke setting as the month view, so rings drawn with h are hollow.
        h.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void a() {
        // Two fifths of the smaller of q and p, after integer division: 100 gives 40.
        circleRadius = Math.min(q, p) / 5 * 2;
    }

    @Override
    protected void a(Canvas canvas, Calendar calendar, int x) {
        int cx = x + q / 2;
        // No y offset is passed in, so vertical positions start at 0; p = 80 puts the center at
        // 40.
        int cy = p / 2;
        if (calendar.getSchemes() !=null) {
            canvas.drawCircle(cx, cy, circleRadius,i);
        }else{
            canvas.drawCircle(cx, cy, circleRadius,h);
        }
    }

    @Override
    protected void a(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        int cx = x + q / 2;
        // The negative offset lifts the number above r; p = 80 gives -10 + r, with the second line
        // at 8 + r.
        int top = -p / 8;
        if (calendar.isCurrentDay()) {
            canvas.drawText("今日", cx, r, calendar.getSchemes() != null ? k : l);
        } else if (calendar.getSchemes() != null) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top+ r, k);
            canvas.drawText(calendar.getLunar(), cx, p / 10 + r, e);

        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + r, calendar.isCurrentDay() ? l : calendar.isCurrentMonth() ? j : j);
            canvas.drawText(calendar.getLunar(), cx, p / 10 + r, g);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + r, calendar.isCurrentDay() ? l : calendar.isCurrentMonth() ? b : b);
            canvas.drawText(calendar.getLunar(), cx, p / 10 + r, d);
        }
    }

    @Override
    protected boolean a(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        return true;
    }
}
