/*
 * Read-only holder of a duration split into day, hour, minute and second. It has no setters or
 * constructor arguments, so the code here never assigns the fields.
 */
package com.tornerel.trafficpolice.bean;

/**
 * 停车时长（天、时、分、秒）
 */
public class DateDiff {
    private int day;
    private int hour;
    private int minute;
    private int seconde;

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSeconde() {
        return seconde;
    }

    @Override
    public String toString() {
        // Lists all four fields for debug output.
        return "DateDiff{" +
                "day=" + day +
                ", hour=" + hour +
                ", minute=" + minute +
                ", seconde=" + seconde +
                '}';
    }
}
