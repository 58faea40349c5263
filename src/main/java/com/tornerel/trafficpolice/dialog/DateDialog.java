/*
 * Bottom-sheet date picker with year, month and day wheels that limits the choice to about the
 * last year, ending today. initView computes the earliest allowed date (startYear, startMonth,
 * startDay) and fills the wheels from the current year up to today. onItemSelected rebuilds the
 * month and day ranges when the year or month wheel moves, using lastYear and lastMonth to tell
 * where the selection came from. onClick reports the three wheel values as a year-month-day
 * string.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.widget.wheel.NumericWheelAdapter;
import com.tornerel.trafficpolice.widget.wheel.WheelView;

import java.util.Calendar;

public class DateDialog extends BaseDialog implements WheelView.OnItemSelectedListener {

    private NumericWheelAdapter yearAdapter;
    private NumericWheelAdapter monthAdapter;
    private NumericWheelAdapter dayAdapter;

    @FieldOption
    private WheelView wv_year;
    @FieldOption
    private WheelView wv_month;
    @FieldOption
    private WheelView wv_day;

    @FieldOption(required = true)
    public View iv_confirm;

    private DateSelectListener listener;



    private int currentYear;
    private int currentMonth;
    private int currentDay;

    private int toYear;
    private int toMonth;
    private int toDay;

    private int startYear;
    private int startMonth;
    private int startDay;

    /**
     * The year and month shown before the latest wheel change; used to skip year changes that
     * change nothing and to tell whether a month move went forward.
     */
    private int lastYear;
    private int lastMonth;

    public DateDialog(Context context){
        super(context, R.style.bottomDialogStyle, R.layout.dialog_date_time);
    }

    @Override
    protected void initView(View view) {


        final Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH)+1;
        currentDay = calendar.get(Calendar.DATE);
        toYear = currentYear;
        toMonth = 12;
        toDay = currentDay;
        // The window starts the day after today, one year back. On the last day of a month it
        // starts on day 1 of the next month instead: on day 30 of month 4 it begins on day 1 of
        // month 5 of the previous year.
        int lastMonthDays = getDaysInMonth(currentMonth, isLeapYear(currentYear));
        if (currentDay >= lastMonthDays){
            startMonth = currentMonth + 1;
            startDay = START_MONTHDAY;
            if (startMonth > 12){
                // START_MONTHDAY doubles as month 1 here, and startYear becomes the current year,
                // so only one year is offered; on day 31 of month 12 the window starts on day 1 of
                // month 1.
                startMonth = START_MONTHDAY;
                startYear = currentYear;
            }else{
                startYear = currentYear - 1;
            }
        }else{
            startMonth = currentMonth;
            startDay = currentDay + 1;
            startYear = currentYear - 1;
            // Day 29 of month 2 cannot exist in a non-leap start year, so the start moves to day 1
            // of month 3. For example, on day 28 of month 2 in a leap year startDay would be 29.
            if (!isLeapYear(startYear)){
                if (startMonth == 2 && startDay > 28){
                    startMonth = startMonth + 1;
                    startDay = START_MONTHDAY;
                }
            }

        }


        // Wheel indices are offsets from each adapter's first value, so index currentYear -
        // startYear selects the current year and index currentDay - 1 selects today.
        yearAdapter = new NumericWheelAdapter(startYear, currentYear);
        wv_year.setAdapter(yearAdapter);
        wv_year.setCurrentItem(currentYear - startYear);
        wv_year.setOnItemSelectedListener(this);

        monthAdapter = new NumericWheelAdapter(START_MONTHDAY, currentMonth);
        wv_month.setAdapter(monthAdapter);
        wv_month.setCurrentItem(currentMonth - 1);
        wv_month.setOnItemSelectedListener(this);

        dayAdapter = new NumericWheelAdapter(START_MONTHDAY, currentDay);
        wv_day.setAdapter(dayAdapter);
        wv_day.setCurrentItem(currentDay - 1);
        wv_day.setOnItemSelectedListener(this);

        lastMonth = currentMonth;
        lastYear = currentYear;
    }

    private boolean isLeapYear(int y){
        // Gregorian rule: 1900 is not a leap year, but 2000 is.
        return (((y) % 4 == 0 && (y) % 100 != 0) || (y) % 400 == 0);
    }

    private int getDaysInMonth(int m, boolean isLeapYear){
        switch (m) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                if (isLeapYear) {
                    return 29;
                }
                else {
                    return 28;
                }
        }
        // Reached only for month numbers outside 1 to 12.
        return 31;
    }
    private static final int START_MONTHDAY = 1;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_confirm:
                if(listener != null){
                    // Adapters map wheel indices back to values, which matters once setRange has
                    // moved the first value; a day range starting at 16 returns 16 for index 0.
                    int selectedYear = yearAdapter.getValue(wv_year.getCurrentItem());
                    int selectedMonth = monthAdapter.getValue(wv_month.getCurrentItem());
                    int selectedDay = dayAdapter.getValue(wv_day.getCurrentItem());
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(selectedYear, selectedMonth -1, selectedDay);
                    // Values are not zero-padded, so month 3, day 5 gives a string ending in -3-5.
                    // The dialog closes only when a listener is set.
                    listener.onDateSelected(this, selectedYear + "-" + selectedMonth + "-" + selectedDay);
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    public interface DateSelectListener {
        void onDateSelected(DateDialog dialog, String time);
    }

    @Override
    public void onItemSelected(WheelView wheelView, int index) {
        int selectedYear = yearAdapter.getValue(wv_year.getCurrentItem());
        boolean isLeapYear = isLeapYear(selectedYear);
        switch (wheelView.getId()) {
            case R.id.wv_year:
                // When the window starts in the current year there is only one year, and
                // reselecting the same year needs no rebuild.
                if (selectedYear != lastYear && startYear != currentYear) {
                    if (selectedYear == startYear){
                        // Start year: months run from startMonth to 12 and the pick jumps to month
                        // 12. Its days are full unless month 12 is also the current month, in
                        // which case they begin at startDay.
                        monthAdapter.setRange(startMonth, toMonth);
                        wv_month.setCurrentItem(monthAdapter.getItemsCount()-1);
                        lastMonth = toMonth;
                        int days = getDaysInMonth(toMonth, isLeapYear);
                        if (toMonth == currentMonth){
                            dayAdapter.setRange(startDay, days);
                            wv_day.setCurrentItem(dayAdapter.getItemsCount()-1);
                        }else{
                            dayAdapter.setRange(START_MONTHDAY, days);
                            wv_day.setCurrentItem(days-START_MONTHDAY);
                        }
                    }else{
                        // Current year: months stop at currentMonth and days at currentDay, each
                        // set to its last entry so the pick lands on today.
                        monthAdapter.setRange(START_MONTHDAY, currentMonth);
                        wv_month.setCurrentItem(monthAdapter.getItemsCount()-1);
                        lastMonth = currentMonth;
                        dayAdapter.setRange(START_MONTHDAY, currentDay);
                        wv_day.setCurrentItem(currentDay-START_MONTHDAY);
                        wv_day.setOnItemSelectedListener(this);
                    }
                    lastYear = selectedYear;
                }
                break;
            case R.id.wv_month:
                int selectedMonth = monthAdapter.getValue(wv_month.getCurrentItem());
                // In the start year, the start month begins at startDay, while other months show
                // all their days.
                if (selectedYear == startYear) {
                    if (selectedMonth == startMonth){
                        int days = getDaysInMonth(startMonth, isLeapYear);
                        dayAdapter.setRange(startDay, days);
                        wv_day.setCurrentItem(dayAdapter.getItemsCount()-1);
                    }else{
                        int days = getDaysInMonth(selectedMonth, isLeapYear);
                        dayAdapter.setRange(START_MONTHDAY, days);
                        // Moving to a later month selects its first day and moving to an earlier
                        // one selects its last, so the pick stays next to the previous one; going
                        // from month 5 to month 4 selects day 30.
                        if (selectedMonth > lastMonth) {
                            wv_day.setCurrentItem(0);
                        } else {
                            wv_day.setCurrentItem(dayAdapter.getItemsCount() - 1);
                        }
                    }
                }else{
                    // In the current year, the current month is capped at today.
                    if (selectedMonth == currentMonth) {
                        dayAdapter.setRange(START_MONTHDAY, currentDay);
                        wv_day.setCurrentItem(currentDay-START_MONTHDAY);
                    } else {
                        int days = getDaysInMonth(selectedMonth, isLeapYear);
                        dayAdapter.setRange(START_MONTHDAY, days);
                        if (selectedMonth > lastMonth) {
                            wv_day.setCurrentItem(0);
                        } else {
                            wv_day.setCurrentItem(dayAdapter.getItemsCount() - 1);
                        }
                    }
                }
                lastMonth = selectedMonth;
                break;
            case R.id.wv_day:
                break;
            default:
                break;
        }
    }


    public void setListener(DateSelectListener listener){
        this.listener = listener;
    }
}
