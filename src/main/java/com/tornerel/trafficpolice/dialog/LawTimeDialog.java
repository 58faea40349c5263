/*
 * Shows a bottom dialog with year, month, day, hour and minute wheels for picking a moment between
 * a start day about one year back and today. initView reads the current time, works out the first
 * allowed day, and fills every wheel so that today and the current time are selected. When the
 * year or month wheel moves, onItemSelected narrows the month and day ranges. It uses the start
 * and current dates plus lastYear and lastMonth, which remember the previous choice. Tapping
 * confirm reads all five wheels and passes the listener a "yyyy-MM-dd HH:mm:ss" string.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.widget.wheel.NumericWheelAdapter;
import com.tornerel.trafficpolice.widget.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LawTimeDialog extends BaseDialog implements WheelView.OnItemSelectedListener {

	private static final int START_MONTHDAY = 1;
	
	@FieldOption(required = true)
	public View iv_confirm;
	
	@FieldOption
	public WheelView wv_hour;
    @FieldOption
    public WheelView wv_min;
    @FieldOption
    private WheelView wv_month;
    @FieldOption
    private WheelView wv_year;
    @FieldOption
    private WheelView wv_day;
    
    /**
     * The current date and time, read once in initView; they set the latest day that can be
     * chosen.
     */
    private int currentYear;
    private int currentMonth;
    private int currentDay;
    private int currentHour;
    private int currentMin;
    
    /**
     * The earliest day that can be chosen, normally the day after today's date one year earlier.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    
    /**
     * The upper bound used when the start year is selected; toMonth is always 12, so the start
     * year runs through December.
     */
    private int toYear;
    private int toMonth;
    private int toDay;
    
    /**
     * The year and month chosen before the latest wheel change. onItemSelected uses them to skip a
     * repeated year and to tell whether the month moved forward or back.
     */
    private int lastYear;
    private int lastMonth;
    
    private NumericWheelAdapter yearAdapter;
    private NumericWheelAdapter monthAdapter;
    private NumericWheelAdapter dayAdapter;
    private NumericWheelAdapter hourAdapter;
    private NumericWheelAdapter minAdapter;

    private OnTimeSelectedListener listener;
    
	public LawTimeDialog(Context context) {
		super(context, R.style.bottomDialogStyle, R.layout.dialog_law_time);
	}

	@Override
	protected void initView(View view) {
		Calendar calendar = Calendar.getInstance();
		currentYear = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, so 1 is added to make currentMonth run 1 to 12, like the
		// wheels.
		currentMonth = calendar.get(Calendar.MONTH) + 1;
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		currentMin = calendar.get(Calendar.MINUTE);

		toYear = currentYear;
		toMonth = 12;
		toDay = currentDay;

		// 计算开始的时间
		int days = getDaysInMonth(currentMonth, isLeapYear(currentYear));
		// On the last day of a month, the start moves to the 1st of the following month; otherwise
		// it is tomorrow's day number, one year earlier. Example: on 15 March of year Y the start
		// is 16 March of Y-1.
		if (currentDay >= days) {
			startMonth = currentMonth + 1;
			startDay = START_MONTHDAY;
			if(startMonth > 12) {
				startYear = currentYear;
			} else {
				startYear = currentYear - 1;
			}
		} else {
			startMonth = currentMonth;
			startDay = currentDay + 1;
			startYear = currentYear - 1;
			// A start of 29 February is not valid in a non-leap year, so it becomes 1 March.
			// Example: on 28 February of a leap year Y, the start 29 February of Y-1 becomes 1
			// March of Y-1.
			if(!isLeapYear(startYear)) {
				if(startMonth == 2 && startDay > 28) {
					startMonth = startMonth + 1;
					startDay = START_MONTHDAY;
				}
			}
		}
		
		yearAdapter = new NumericWheelAdapter(startYear, currentYear);
		wv_year.setAdapter(yearAdapter);
		// When the wheel spans the start year and the current year, index 1 is the current year.
		wv_year.setCurrentItem(1);
		wv_year.setOnItemSelectedListener(this);

		// The month and day wheels start at January to the current month and 1 to today, matching
		// the preselected current year; index value minus 1 selects today.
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
		
		// Pads single digits with a zero, so 7 shows as "07". The hour and minute wheels get no
		// item listener because their ranges never change.
		hourAdapter = new NumericWheelAdapter(0, 23) {

			@Override
			protected String getItem(int index) {
				int value = getValue(index);
				if ( value < 10) {
					return "0" + value;
				} else {
					return String.valueOf(value);
				}
			}
			
		};
		wv_hour.setAdapter(hourAdapter);
		wv_hour.setCurrentItem(currentHour);
		
		minAdapter = new NumericWheelAdapter(0, 59) {

			@Override
			protected String getItem(int index) {
				int value = getValue(index);
				if ( value < 10) {
					return "0" + value;
				} else {
					return String.valueOf(value);
				}
			}
			
		};
		wv_min.setAdapter(minAdapter);
		wv_min.setCurrentItem(currentMin);
	}
	
	/**
	 * Takes a 1-based month; any value other than 2, 4, 6, 9 or 11 gives 31.
	 */
	private int getDaysInMonth(int month, boolean leapYear) {
		int days;
		switch (month) {
		case 2:
			days = leapYear ? 29 : 28;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			days = 30;
			break;
		default:
			days = 31;
		}
		return days;
	}

	private boolean isLeapYear(int year) {
		// This is the Gregorian rule: divisible by 4 but not by 100, or divisible by 400. So 2000
		// is a leap year and 1900 is not.
		return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.iv_confirm && listener != null) {
			// Each wheel index goes back through its adapter to get the value, because the month
			// and day ranges may not start at 1.
			int year = yearAdapter.getValue(wv_year.getCurrentItem());
			int month = monthAdapter.getValue(wv_month.getCurrentItem());
			int day = dayAdapter.getValue(wv_day.getCurrentItem());
			int hour = hourAdapter.getValue(wv_hour.getCurrentItem());
			int min = minAdapter.getValue(wv_min.getCurrentItem());
			
			Calendar calendar = Calendar.getInstance();
			// set leaves the seconds from getInstance in place, so the result carries the current
			// second. The month is made zero-based again.
			calendar.set(year, month -1, day, hour, min);
			SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			listener.onTimeSelected(this, ft.format(calendar.getTime()));
		}
	}
	
	@Override
	public void onItemSelected(WheelView wheel, int index) {
        // The year is read from the year wheel on every call, whichever wheel fired, so month
        // changes use the year currently shown.
        int year = yearAdapter.getValue(wv_year.getCurrentItem());
        boolean leapYear = isLeapYear(year);
        
        switch (wheel.getId()) {
		case R.id.wv_month:
			//当月份变化的时候修改日期
			int daynum;
			int month = monthAdapter.getValue(wv_month.getCurrentItem());
	       	// In the start year, the start month begins at startDay and selects its last day.
	       	// Other months show their full length; moving forward selects day 1 and moving back
	       	// selects the last day, so the choice stays next to the previous month.
	       	if(year == startYear) {
	       		if(month == startMonth) {
	       			daynum = getDaysInMonth(startMonth, leapYear);
	       			dayAdapter.setRange(startDay, daynum);
	       			wv_day.setCurrentItem(dayAdapter.getItemsCount() - 1);
	       		} else {
	       			daynum = getDaysInMonth(month, leapYear);
	       			dayAdapter.setRange(1, daynum);
	       			if(month > lastMonth) {
	       				wv_day.setCurrentItem(0);
	       			} else {
	           			wv_day.setCurrentItem(dayAdapter.getItemsCount() - 1);
	       			}
	       		}	
	       	} else {
	       		// In any other year, the current month stops at today and selects it.
	       		if(month == currentMonth) {
	       			dayAdapter.setRange(1, currentDay);
	       			wv_day.setCurrentItem(currentDay - 1);
	       		} else {
	       			daynum = getDaysInMonth(month, leapYear);
	       			dayAdapter.setRange(1, daynum);
	       			if(month > lastMonth) {
	       				wv_day.setCurrentItem(0);
	       			} else {
	           			wv_day.setCurrentItem(dayAdapter.getItemsCount() - 1);
	       			}
	       		}	
	       	}
	       	lastMonth = month;
			break;
		case R.id.wv_year:
			
			//当年份变化时，更新月份和日期的范围
			if(lastYear == year) {
				break;
			}
			
			//起始年与当前年相同时无需调整
        	if(startYear == currentYear) {
        		break;
        	}
        	
			// Switching to the start year shows startMonth to December and selects December and
			// its last day. The day range begins at startDay only when the current month is
			// December.
			if(year == startYear) {
				//如果年份是起始年，则重新钳制开始的月份和日期
				daynum = getDaysInMonth(toMonth, leapYear);
				monthAdapter.setRange(startMonth, toMonth);
				wv_month.setCurrentItem(monthAdapter.getItemsCount() -1);
				lastMonth = toMonth;
				if(toMonth == currentMonth) {
					dayAdapter.setRange(startDay, daynum);
					wv_day.setCurrentItem(dayAdapter.getItemsCount() -1);
				} else {
					dayAdapter.setRange(1, daynum);
	       			wv_day.setCurrentItem(daynum - 1);
				}
			} else {
				//如果不是起始年，则月份范围为1到当前月，日期范围为1到当前日
				monthAdapter.setRange(1, currentMonth);
				wv_month.setCurrentItem(monthAdapter.getItemsCount()-1);
				lastMonth = currentMonth;
				dayAdapter.setRange(1, currentDay);
		        wv_day.setCurrentItem(currentDay - 1);
		        wv_day.setOnItemSelectedListener(this);
			}
			lastYear = year;
			break;
		}
	}
	
	/**
	 * 选择时间的监听
	 * 
	 */
	public interface OnTimeSelectedListener {

		/**
		 * 点击确认时回调此方法
		 * 
		 * @param dialog 当前对话框
		 * @param time 选中的时间
		 */
		void onTimeSelected(LawTimeDialog dialog, String time);

	}

	public void setListener(OnTimeSelectedListener listener) {
		this.listener = listener;
	}
}
