/*
 * Small stand-in for the CalendarView library (com.haibin:calendarview 3.3.x-3.4.0), written for
 * this app: a week-day bar above a month view that shows one month at a time. The month and week
 * views are the app's own subclasses, named by the layout attributes app:month_view and
 * app:week_view (full class names, each with a (Context) constructor). The week view, showing the
 * selected day's week, is built but stays hidden, as in the library without a CalendarLayout.
 * Tapping a day selects it (a day of the next or previous month also shows that month); a
 * horizontal swipe shows the next or previous month and selects its first day, or today.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarView extends LinearLayout {

    /**
     * Weeks always start on Sunday in this stub, unlike the library, where a layout attribute can
     * make them start on Monday or Saturday.
     */
    private static final String WEEK_DAYS = "日一二三四五六";

    public interface OnDateSelectedListener {
        void onDateSelected(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private final MonthView monthView;
    private final WeekView weekView;
    private final java.util.Calendar today = java.util.Calendar.getInstance();
    private final Map<Integer, Calendar> schemes = new HashMap<>();
    private int shownYear, shownMonth;
    Calendar selected;
    private OnDateSelectedListener onDateSelectedListener;
    private OnMonthChangeListener onMonthChangeListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout weekBar = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            TextView label = new TextView(context);
            label.setText(WEEK_DAYS.substring(i, i + 1));
            label.setGravity(Gravity.CENTER);
            label.setTextColor(0xFF666666);
            label.setPadding(0, 12, 0, 12);
            weekBar.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        monthView = (MonthView) create(context, attrs, "month_view");
        if (monthView == null) {
            // The library falls back to its default month view when app:month_view is not set;
            // this stub throws instead.
            throw new IllegalStateException("CalendarView needs the layout attribute app:month_view");
        }
        addView(monthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        weekView = (WeekView) create(context, attrs, "week_view");
        if (weekView != null) {
            weekView.setVisibility(GONE);
            addView(weekView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        shownYear = getCurYear();
        shownMonth = getCurMonth();
        selected = day(today);
        update();
    }

    /** Builds the view whose class the layout names under the given attribute, or null. */
    private BaseView create(Context context, AttributeSet attrs, String attribute) {
        String className = null;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (attribute.equals(attrs.getAttributeName(i))) {
                className = attrs.getAttributeValue(i);
            }
        }
        if (className == null) {
            return null;
        }
        try {
            BaseView view = (BaseView) Class.forName(className).getConstructor(Context.class).newInstance(context);
            view.delegate = this;
            return view;
        } catch (Exception e) {
            throw new IllegalStateException("CalendarView: cannot create " + attribute + " " + className, e);
        }
    }

    public int getCurYear() {
        return today.get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return today.get(java.util.Calendar.MONTH) + 1;
    }

    public int getCurDay() {
        return today.get(java.util.Calendar.DAY_OF_MONTH);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        onDateSelectedListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        onMonthChangeListener = listener;
    }

    /** Marks the days of the given entries; where two entries share a date, the first one counts. */
    public void setSchemeDate(List<Calendar> schemeDates) {
        schemes.clear();
        for (Calendar scheme : schemeDates) {
            if (!schemes.containsKey(scheme.key())) {
                schemes.put(scheme.key(), scheme);
            }
        }
        update();
    }

    public void clearSchemeDate() {
        schemes.clear();
        update();
    }

    Calendar schemeOf(Calendar calendar) {
        return schemes.get(calendar.key());
    }

    void onCellClick(Calendar calendar) {
        if (calendar.getYear() != shownYear || calendar.getMonth() != shownMonth) {
            showMonth(calendar.getYear(), calendar.getMonth());
        }
        select(calendar, true);
    }

    /** direction 1 shows the next month (or week), -1 the previous one. */
    void onSwipe(BaseView view, int direction) {
        if (view == weekView) {
            java.util.Calendar c = new GregorianCalendar(selected.getYear(), selected.getMonth() - 1, selected.getDay());
            c.add(java.util.Calendar.DAY_OF_MONTH, 7 * direction);
            Calendar next = day(c);
            if (next.getMonth() != shownMonth || next.getYear() != shownYear) {
                showMonth(next.getYear(), next.getMonth());
            }
            select(next, false);
            return;
        }
        java.util.Calendar c = new GregorianCalendar(shownYear, shownMonth - 1, 1);
        // Any month can be reached here, unlike the library, which keeps the calendar within a
        // minimum and maximum year.
        c.add(java.util.Calendar.MONTH, direction);
        if (c.get(java.util.Calendar.YEAR) == getCurYear() && c.get(java.util.Calendar.MONTH) + 1 == getCurMonth()) {
            c = today;
        }
        showMonth(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1);
        select(day(c), false);
    }

    private void showMonth(int year, int month) {
        shownYear = year;
        shownMonth = month;
        if (onMonthChangeListener != null) {
            onMonthChangeListener.onMonthChange(year, month);
        }
    }

    private void select(Calendar calendar, boolean isClick) {
        selected = day(new GregorianCalendar(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay()));
        update();
        if (onDateSelectedListener != null) {
            onDateSelectedListener.onDateSelected(selected, isClick);
        }
    }

    /** Gives both views their days again and redraws them. */
    private void update() {
        java.util.Calendar c = new GregorianCalendar(shownYear, shownMonth - 1, 1);
        int offset = c.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        // Only the rows that the month needs are laid out here, from four to six; in its default
        // mode the library always shows six rows.
        int rows = (offset + c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) + 6) / 7;
        c.add(java.util.Calendar.DAY_OF_MONTH, -offset);
        monthView.items = days(c, rows * 7);
        monthView.requestLayout();
        monthView.invalidate();
        if (weekView != null) {
            c = new GregorianCalendar(selected.getYear(), selected.getMonth() - 1, selected.getDay());
            c.add(java.util.Calendar.DAY_OF_MONTH, 1 - c.get(java.util.Calendar.DAY_OF_WEEK));
            weekView.items = days(c, 7);
            weekView.requestLayout();
            weekView.invalidate();
        }
    }

    private List<Calendar> days(java.util.Calendar start, int count) {
        List<Calendar> days = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            days.add(day(start));
            start.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    private Calendar day(java.util.Calendar c) {
        Calendar day = new Calendar();
        day.setYear(c.get(java.util.Calendar.YEAR));
        day.setMonth(c.get(java.util.Calendar.MONTH) + 1);
        day.setDay(c.get(java.util.Calendar.DAY_OF_MONTH));
        day.currentMonth = day.getYear() == shownYear && day.getMonth() == shownMonth;
        day.currentDay = day.getYear() == getCurYear() && day.getMonth() == getCurMonth() && day.getDay() == getCurDay();
        return day;
    }
}
