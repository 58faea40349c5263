/*
 * Small stand-in for Android-PickerView (com.contrarywind:Android-PickerView 4.1.9), written for
 * this app: a dialog with a title bar (cancel, title, confirm) above one WheelView per date field
 * the picker's type asks for. The year wheel covers the range dates, the day wheel follows the
 * chosen month; confirm hands the chosen date, kept within the range, to the OnTimeSelectListener
 * with the view the picker was shown for.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerView {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final PickerOptions options;
    private final WheelView[] wheels = new WheelView[6];
    private final Dialog dialog;
    private View clickView;

    public TimePickerView(PickerOptions options) {
        this.options = options;
        LinearLayout root = new LinearLayout(options.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        LinearLayout bar = new LinearLayout(options.context);
        bar.setBackgroundColor(0xFFF5F5F5);
        // The cancel and confirm text size is fixed at 17 sp here; the library's builder can
        // change it with setSubCalSize.
        TextView cancel = text(options.textContentCancel, 17, 0xFF057DFF);
        TextView title = text(options.textContentTitle, options.textSizeTitle, 0xFF000000);
        TextView submit = text(options.textContentConfirm, 17, 0xFF057DFF);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit);
        root.addView(bar);
        LinearLayout row = new LinearLayout(options.context);
        for (int i = 0; i < wheels.length; i++) {
            wheels[i] = new WheelView(options.context);
            wheels[i].setTextSize(options.textSizeContent);
            wheels[i].setCyclic(options.cyclic);
            wheels[i].setLabel(options.labels[i]);
            wheels[i].isCenterLabel(options.isCenterLabel);
            wheels[i].setVisibility(options.type[i] ? View.VISIBLE : View.GONE);
            row.addView(wheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(row);
        setUpWheels();

        // The picker is always a Dialog, at the bottom unless isDialog is set; without isDialog
        // the library's picker is added to the activity's decor view instead.
        dialog = new Dialog(options.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(options.cancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(options.isDialog ? Gravity.CENTER : Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TimePickerView.this.options.timeSelectListener != null) {
                    TimePickerView.this.options.timeSelectListener.onTimeSelect(selectedDate().getTime(), clickView);
                }
                dialog.dismiss();
            }
        });
    }

    /** Shows the picker; the listener gets v back as the view the date was picked for. */
    public void show(View v, boolean withAnim) {
        // withAnim is ignored; the library's picker animates in when it is true.
        clickView = v;
        dialog.show();
    }

    private TextView text(String text, int sizeSp, int color) {
        TextView view = new TextView(options.context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (10 * options.context.getResources().getDisplayMetrics().density);
        view.setPadding(padding * 2, padding, padding * 2, padding);
        return view;
    }

    private void setUpWheels() {
        Calendar date = clamp(options.date != null ? (Calendar) options.date.clone() : Calendar.getInstance());
        // The range limits only the year wheel, so months, days and times past the start or end in
        // the range's first or last year stay pickable and selectedDate clamps them on confirm;
        // the library's wheels leave those values out.
        int startYear = options.startDate != null ? options.startDate.get(Calendar.YEAR) : 1900;
        int endYear = options.endDate != null ? options.endDate.get(Calendar.YEAR) : 2100;
        int[] min = {startYear, 1, 1, 0, 0, 0};
        int[] max = {endYear, 12, date.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59};
        for (int i = 0; i < wheels.length; i++) {
            int value = date.get(FIELDS[i]) + (i == 1 ? 1 : 0);
            wheels[i].setAdapter(new NumericAdapter(min[i], max[i]));
            wheels[i].setCurrentItem(value - min[i]);
        }
        OnItemSelectedListener monthDays = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                int days = new GregorianCalendar(value(0), value(1) - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
                int day = Math.min(value(2), days);
                wheels[2].setAdapter(new NumericAdapter(1, days));
                wheels[2].setCurrentItem(day - 1);
            }
        };
        wheels[0].setOnItemSelectedListener(monthDays);
        wheels[1].setOnItemSelectedListener(monthDays);
    }

    private int value(int wheel) {
        return (Integer) wheels[wheel].getAdapter().getItem(wheels[wheel].getCurrentItem());
    }

    /** The date of the wheels, moved into the range when it lies outside. */
    private Calendar selectedDate() {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(value(0), value(1) - 1, Math.min(value(2),
                new GregorianCalendar(value(0), value(1) - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)),
                value(3), value(4), value(5));
        return clamp(date);
    }

    private Calendar clamp(Calendar date) {
        if (options.startDate != null && date.before(options.startDate)) {
            return (Calendar) options.startDate.clone();
        }
        if (options.endDate != null && date.after(options.endDate)) {
            return (Calendar) options.endDate.clone();
        }
        return date;
    }

    /** The whole numbers from min to max. */
    private static class NumericAdapter implements WheelAdapter<Integer> {
        private final int min, max;

        NumericAdapter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public int getItemsCount() {
            return max - min + 1;
        }

        @Override
        public Integer getItem(int index) {
            return min + index;
        }
    }
}
