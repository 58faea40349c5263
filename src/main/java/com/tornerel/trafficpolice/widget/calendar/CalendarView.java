/*
 * Wraps a GridView. An internal BaseAdapter serves the CalendarDay list set by setData and
 * delegates each cell view to the CalendarAdapter. An internal item-click listener filters taps
 * before passing them to this view's own listener. setAdapter and setOnItemClickListener are
 * overloads that take this package's types, while init installs the GridView versions through
 * super.
 */
package com.tornerel.trafficpolice.widget.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * A month grid, seven days a row, whose cells come from a CalendarAdapter. It is as tall as all
 * its rows, so it can sit inside a ScrollView.
 */
public class CalendarView extends GridView {

    private final List<CalendarDay> days = new ArrayList<>();
    private CalendarAdapter calendarAdapter;
    private boolean currentMonthOnly;
    private OnItemClickListener itemClickListener;

    private final BaseAdapter dayAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // A count of 0 until a CalendarAdapter is set keeps getView from calling a null
            // adapter.
            return calendarAdapter == null ? 0 : days.size();
        }

        @Override
        public Object getItem(int position) {
            return days.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return calendarAdapter.getView(convertView, parent, days.get(position));
        }
    };

    public interface OnItemClickListener {
        void onItemClick(View view, int position, CalendarDay day);
    }

    public CalendarView(Context context) {
        super(context);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setNumColumns(7);
        super.setAdapter(dayAdapter);
        // AdapterView.OnItemClickListener is named in full because this class's nested
        // OnItemClickListener shadows it.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CalendarDay day = days.get(position);
                if (currentMonthOnly && day.dayType != CalendarDay.TYPE_CURRENT_MONTH) {
                    return;
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position, day);
                }
            }
        });
    }

    public void setAdapter(CalendarAdapter adapter) {
        this.calendarAdapter = adapter;
        // The refresh makes the grid ask the new adapter for every cell again.
        dayAdapter.notifyDataSetChanged();
    }

    /**
     * With currentMonthOnly, taps on the days of the months before and after are ignored.
     */
    public void setData(List<CalendarDay> data, boolean currentMonthOnly) {
        this.currentMonthOnly = currentMonthOnly;
        // The entries are copied into the view's own list, so later adds or removals in the
        // caller's list do not reach the grid; null gives an empty grid.
        days.clear();
        if (data != null) {
            days.addAll(data);
        }
        dayAdapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge size lets GridView measure every row and take their full height; the
        // shift keeps the size within the bits a MeasureSpec can hold.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
