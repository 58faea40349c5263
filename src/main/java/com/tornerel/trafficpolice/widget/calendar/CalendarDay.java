/*
 * A plain holder for one grid cell, filled by CalendarUtils.getMonthData and read by
 * CalendarAdapter implementations. Its fields are public and mutable, and dutyCount starts at
 * zero.
 */
package com.tornerel.trafficpolice.widget.calendar;

/**
 * One cell of a month grid. month is 1-12. dayType is 0 for a day of the month shown, 1 for a day
 * of the month before and 2 for one of the month after. dutyCount is the number of duties that
 * day.
 */
public class CalendarDay {

    public static final int TYPE_CURRENT_MONTH = 0;
    public static final int TYPE_PREVIOUS_MONTH = 1;
    public static final int TYPE_NEXT_MONTH = 2;

    public int year;
    public int month;
    public int day;
    public int dayType;
    public int dutyCount;

    public CalendarDay(int year, int month, int day, int dayType) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.dayType = dayType;
    }
}
