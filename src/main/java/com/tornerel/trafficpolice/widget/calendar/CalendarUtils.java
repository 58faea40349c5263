/*
 * Builds month grids with java.util.Calendar. getMonthData finds the weekday of the 1st and pads
 * the grid with days from the previous month, adds the month's days with their duty counts, then
 * pads to a full week from the next month. The formatters give zero-padded strings.
 */
package com.tornerel.trafficpolice.widget.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Month grids and the date strings the duty server takes. Months are 1-12 everywhere.
 */
public class CalendarUtils {

    /**
     * The weeks that hold the month, Sunday first: the last days of the month before, every day of
     * the month with its number of entries in dutyDays, and the first days of the month after.
     */
    public static List<CalendarDay> getMonthData(int year, int month, List<Integer> dutyDays) {
        List<CalendarDay> days = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // clear resets every field, so the set below gives midnight on the 1st with no leftover
        // time.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // DAY_OF_WEEK runs from SUNDAY 1 to SATURDAY 7, so a month that starts on Sunday gets no
        // leading days and one that starts on Friday gets five.
        int leadingDays = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int monthDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        calendar.add(Calendar.MONTH, -1);
        int previousYear = calendar.get(Calendar.YEAR);
        int previousMonth = calendar.get(Calendar.MONTH) + 1;
        int previousDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = leadingDays - 1; i >= 0; i--) {
            days.add(new CalendarDay(previousYear, previousMonth, previousDays - i, CalendarDay.TYPE_PREVIOUS_MONTH));
        }

        for (int day = 1; day <= monthDays; day++) {
            CalendarDay calendarDay = new CalendarDay(year, month, day, CalendarDay.TYPE_CURRENT_MONTH);
            if (dutyDays != null) {
                for (Integer dutyDay : dutyDays) {
                    // Each matching entry counts once, so [5, 5, 12] gives day 5 a count of 2;
                    // null entries are skipped.
                    if (dutyDay != null && dutyDay == day) {
                        calendarDay.dutyCount++;
                    }
                }
            }
            days.add(calendarDay);
        }

        // The calendar stands on the previous month's 1st, so adding two months reaches the month
        // after, crossing a year when needed.
        calendar.add(Calendar.MONTH, 2);
        int nextYear = calendar.get(Calendar.YEAR);
        int nextMonth = calendar.get(Calendar.MONTH) + 1;
        // For example, March 2024 begins on a Friday: 5 February days plus 31 March days make 36
        // cells, and April 1 to 6 fill the grid to 42.
        for (int day = 1; days.size() % 7 != 0; day++) {
            days.add(new CalendarDay(nextYear, nextMonth, day, CalendarDay.TYPE_NEXT_MONTH));
        }
        return days;
    }

    /**
     * e.g. 2024, 3, 5 gives "2024-03-05".
     */
    public static String formatDate(int year, int month, int day) {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * e.g. 2024, 3 gives "2024-03".
     */
    public static String formatMonth(int year, int month) {
        return String.format(Locale.US, "%04d-%02d", year, month);
    }
}
