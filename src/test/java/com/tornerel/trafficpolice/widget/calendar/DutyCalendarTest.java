/*
 * Robolectric test that fills a CalendarView with a DutyCalendarAdapter from
 * CalendarUtils.getMonthData. It checks that leading and trailing days of the neighbouring months
 * pad the grid to whole weeks, that duty days carry their counts and enabled, selected and current
 * marks, and that item clicks reach the listener only for the month's own duty days. A second
 * month that starts on a Sunday checks the case with no padding.
 */
package com.tornerel.trafficpolice.widget.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.adapter.DutyCalendarAdapter;

import com.tornerel.trafficpolice.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The month grid of the duty calendar, filled as MineDutyFragment fills it from the month's duty days. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DutyCalendarTest {

    /**
     * Child index equals adapter position only while the grid shows its first row, which it does
     * here since nothing scrolls it; the tall screen the class asks for lets every row the test
     * reads be laid out.
     */
    private static TextView cell(CalendarView grid, int index) {
        return (TextView) grid.getChildAt(index).findViewById(R.id.text);
    }

    @Test
    public void monthSitsUnderItsWeekdaysWithItsDuties() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarView grid = new CalendarView(activity);
        activity.setContentView(grid);
        DutyCalendarAdapter adapter = new DutyCalendarAdapter();
        grid.setAdapter(adapter);
        final List<CalendarDay> tapped = new ArrayList<>();
        grid.setOnItemClickListener(new CalendarView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, CalendarDay day) {
                tapped.add(day);
            }
        });

        // 1 January 2025 is a Wednesday: Sunday 29 December to Tuesday 31 December come first.
        adapter.setSelectedDate(2025, 1, 10);
        // Day 5 is listed twice, so its dutyCount becomes 2. With three December days first, day d
        // sits at position d + 2: day 5 at 7, day 6 at 8, day 10 at 12, day 20 at 22. The 31
        // January days end at 33, and one day of February pads the grid to 35, five weeks.
        grid.setData(CalendarUtils.getMonthData(2025, 1, Arrays.asList(5, 10, 20, 5)), true);
        // Runs the queued main-looper work so the children exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35, grid.getCount());
        assertEquals("29", cell(grid, 0).getText().toString());
        CalendarDay first = (CalendarDay) grid.getItemAtPosition(0);
        assertEquals(Arrays.asList(2024, 12, CalendarDay.TYPE_PREVIOUS_MONTH), Arrays.asList(first.year, first.month, first.dayType));
        assertEquals("1", cell(grid, 3).getText().toString());
        CalendarDay last = (CalendarDay) grid.getItemAtPosition(34);
        assertEquals(Arrays.asList(2025, 2, 1, CalendarDay.TYPE_NEXT_MONTH), Arrays.asList(last.year, last.month, last.day, last.dayType));

        CalendarDay fifth = (CalendarDay) grid.getItemAtPosition(7);
        assertEquals(2, fifth.dutyCount);
        // Duty days are enabled and day 6, which has no duty, is not; the cells of days 10 and 20
        // report selected while day 5's does not.
        assertTrue(cell(grid, 7).isEnabled());
        assertFalse(cell(grid, 7).isSelected());
        assertFalse(cell(grid, 8).isEnabled());
        assertTrue(cell(grid, 12).isEnabled() && cell(grid, 12).isSelected());
        assertTrue(cell(grid, 22).isEnabled() && cell(grid, 22).isSelected());
        // Only the date chosen with setSelectedDate shows the current-day marker.
        assertEquals(View.VISIBLE, grid.getChildAt(12).findViewById(R.id.iv_current).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(7).findViewById(R.id.iv_current).getVisibility());

        // The tap on the December padding day reaches no listener, so only day 5's tap is
        // recorded.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(7), 7, 7);
        assertEquals(1, tapped.size());
        // formatDate pads month and day to two digits.
        assertEquals("2025-01-05", CalendarUtils.formatDate(tapped.get(0).year, tapped.get(0).month, tapped.get(0).day));

        // February 2026 begins on a Sunday and fills four whole weeks.
        grid.setData(CalendarUtils.getMonthData(2026, 2, new ArrayList<Integer>()), true);
        // 28 days starting on a Sunday fill exactly four weeks, so there are no padding days and
        // position 0 holds day 1.
        assertEquals(28, grid.getCount());
        assertEquals(1, ((CalendarDay) grid.getItemAtPosition(0)).day);
    }
}
