/*
 * The callback through which CalendarView asks the app for each cell's view, passing the
 * CalendarDay that cell shows.
 */
package com.tornerel.trafficpolice.widget.calendar;

import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the view of one CalendarView cell; convertView is an earlier cell view to reuse, or null.
 */
public interface CalendarAdapter {
    View getView(View convertView, ViewGroup parent, CalendarDay day);
}
