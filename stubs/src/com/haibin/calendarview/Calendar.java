/*
 * Small stand-in for the CalendarView library (com.haibin:calendarview 3.3.x-3.4.0), written for
 * this app: one day of the calendar with its scheme marks. The lunar text comes from ICU's
 * Chinese calendar (Android 7 and later).
 */
package com.haibin.calendarview;

import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public final class Calendar implements Serializable {

    private static final String[] LUNAR_MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final String[] LUNAR_DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] LUNAR_DAY_UNITS = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    private int year, month, day;
    boolean currentMonth, currentDay;
    private int schemeColor;
    private List<Scheme> schemes;
    private String lunar;

    /** A mark on a day; a day that holds any is drawn as such by the app's month and week views. */
    public static final class Scheme implements Serializable {
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
        lunar = null;
    }

    /** @return the month, 1 to 12 */
    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
        lunar = null;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
        lunar = null;
    }

    /** Whether the day belongs to the month the calendar shows. */
    public boolean isCurrentMonth() {
        return currentMonth;
    }

    /** Whether the day is today. */
    public boolean isCurrentDay() {
        return currentDay;
    }

    public int getSchemeColor() {
        return schemeColor;
    }

    public void setSchemeColor(int schemeColor) {
        this.schemeColor = schemeColor;
    }

    /** @return the marks added to this day, or null when none was added */
    public List<Scheme> getSchemes() {
        return schemes;
    }

    public void addScheme(Scheme scheme) {
        if (schemes == null) {
            schemes = new ArrayList<>();
        }
        schemes.add(scheme);
    }

    /** Takes the scheme colour and marks of the scheme entry for this date, or clears them. */
    void copySchemeFrom(Calendar scheme) {
        schemeColor = scheme == null ? 0 : scheme.schemeColor;
        schemes = scheme == null ? null : scheme.schemes;
    }

    int key() {
        return year * 10000 + month * 100 + day;
    }

    /** The lunar day (初一 ... 三十), or the lunar month's name on its first day. */
    public String getLunar() {
        if (lunar == null) {
            lunar = "";
            // Below Android 7 the lunar text stays empty in this stub, unlike the library, which
            // works it out from its own lunar tables on every version.
            if (Build.VERSION.SDK_INT >= 24) {
                android.icu.util.ChineseCalendar chinese = new android.icu.util.ChineseCalendar();
                chinese.setTimeInMillis(new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis());
                int lunarDay = chinese.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH);
                if (lunarDay == 1) {
                    boolean leap = chinese.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 1;
                    lunar = (leap ? "闰" : "") + LUNAR_MONTHS[chinese.get(android.icu.util.ChineseCalendar.MONTH)];
                } else if (lunarDay == 10 || lunarDay == 20 || lunarDay == 30) {
                    lunar = new String[]{"初十", "二十", "三十"}[lunarDay / 10 - 1];
                } else {
                    lunar = LUNAR_DAY_TENS[lunarDay / 10] + LUNAR_DAY_UNITS[lunarDay % 10];
                }
            }
        }
        return lunar;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Calendar && ((Calendar) o).key() == key();
    }

    @Override
    public int hashCode() {
        return key();
    }
}
