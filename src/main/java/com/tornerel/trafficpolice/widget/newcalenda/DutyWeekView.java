package com.tornerel.trafficpolice.widget.newcalenda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.WeekView;
import com.haibin.calendarview.c_2;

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
    protected void a(Canvas canvas, c_2 calendar, int x) {
        int cx = x + q / 2;
        // No y offset is passed in, so vertical positions start at 0; p = 80 puts the center at
        // 40.
        int cy = p / 2;
        if (calendar.i() !=null) {
            canvas.drawCircle(cx, cy, circleRadius,i);
        }else{
            canvas.drawCircle(cx, cy, circleRadius,h);
        }
    }

    @Override
    protected void a(Canvas canvas, c_2 calendar, int x, boolean hasScheme, boolean isSelected) {
        int cx = x + q / 2;
        // The negative offset lifts the number above r; p = 80 gives -10 + r, with the second line
        // at 8 + r.
        int top = -p / 8;
        if (calendar.e()) {
            canvas.drawText("今日", cx, r, calendar.i() != null ? k : l);
        } else if (calendar.i() != null) {
            canvas.drawText(String.valueOf(calendar.c()), cx, top+ r, k);
            canvas.drawText(calendar.f(), cx, p / 10 + r, e);

        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.c()), cx, top + r, calendar.e() ? l : calendar.d() ? j : j);
            canvas.drawText(calendar.f(), cx, p / 10 + r, g);
        } else {
            canvas.drawText(String.valueOf(calendar.c()), cx, top + r, calendar.e() ? l : calendar.d() ? b : b);
            canvas.drawText(calendar.f(), cx, p / 10 + r, d);
        }
    }

    @Override
    protected boolean a(Canvas canvas, c_2 calendar, int x, boolean hasScheme) {
        return true;
    }
}
