package com.tornerel.trafficpolice.widget.newcalenda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.MonthView;
import com.haibin.calendarview.Calendar;

public class DutyMonthView extends MonthView {

    private int circleRadius; //环形半径

    public DutyMonthView(Context context) {
        super(context);

        // Stroke style makes every circle drawn with h an outline ring rather than a filled disc.
        h.setStyle(Paint.Style.STROKE);

    }

    @Override
    protected void a() {
        // Integer division runs before the multiply, so a minimum of 100 gives 100 / 5 * 2 = 40,
        // and 12 gives 4.
        circleRadius = Math.min(q, p) / 5 * 2;
    }

    @Override
    protected void a(Canvas canvas, Calendar calendar, int x, int y) {
        int cx = x + q / 2;
        int cy = y + p / 2;
        // Days whose i() is non-null get their ring in paint i; all others use the stroked h.
        if (calendar.getSchemes() !=null) {
            canvas.drawCircle(cx, cy, circleRadius,i);
        }else{
            canvas.drawCircle(cx, cy, circleRadius,h);
        }


    }

    @Override
    protected void a(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        int cx = x + q / 2;
        // With p = 80, the number sits at y - 10 + r and the second line at y + 8 + r.
        int top = y - p / 8;
        if (calendar.isCurrentDay()) {
            // Today shows this label in place of its number and second line.
            canvas.drawText("今日", cx, y + r, calendar.getSchemes() != null ? k : l);
        } else if (calendar.getSchemes() != null) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top+ r, k);
            canvas.drawText(calendar.getLunar(), cx, y + p / 10 + r, e);

        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + r, calendar.isCurrentDay() ? l : calendar.isCurrentMonth() ? j : c);
            canvas.drawText(calendar.getLunar(), cx, y + p / 10 + r, g);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + r, calendar.isCurrentDay() ? l : calendar.isCurrentMonth() ? b : c);
            canvas.drawText(calendar.getLunar(), cx, y + p / 10 + r, d);
        }
    }

    @Override
    protected boolean a(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        return true;
    }


}
