/*
 * Draws each day cell of a duty calendar, reusing cell views through a ViewHolder kept in the
 * view's tag. setSelectedDate stores the chosen year, month and day. getView compares each
 * CalendarDay against them to place the marker and set the selected state, so the selection must
 * be stored before the calendar redraws. Days with dayType 0 are styled as normal days, and any
 * other type is grayed, disabled and left without a marker.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.widget.calendar.CalendarAdapter;
import com.tornerel.trafficpolice.widget.calendar.CalendarDay;

public class DutyCalendarAdapter implements CalendarAdapter {
    private int selYear;
    private int selMonth;
    private int selDay;

    public void setSelectedDate(int selYear, int selMonth, int selDay) {
        this.selYear = selYear;
        this.selMonth = selMonth;
        this.selDay = selDay;
    }

    @Override
    public View getView(View view, ViewGroup parent, CalendarDay day) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_duty_item, parent, false);
            holder = new ViewHolder();
            holder.dayText = (TextView) view.findViewById(R.id.text);
            holder.marker = view.findViewById(R.id.iv_current);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.dayText.setText(String.valueOf(day.day));
        switch (day.dayType) {
            case 0:
                holder.dayText.setTextColor(view.getResources().getColor(R.color.color_444444));

                // The marker shows only on the cell whose year, month and day all equal the stored
                // selection.
                if (day.year == selYear && day.month == selMonth && day.day == selDay) {
                    holder.marker.setVisibility(View.VISIBLE);
                } else {
                    holder.marker.setVisibility(View.INVISIBLE);
                }

                if (day.dutyCount > 0) {
                    holder.dayText.setEnabled(true);
                    // 选中日期当天及之后的日期为选中状态
                    boolean value;
                    // A duty day is selected when it falls on or after the stored date. For
                    // example, with selMonth 3 and selDay 10 in the same year, month 3 day 10 and
                    // month 4 day 1 are selected, month 3 day 9 is not, and any day in a later
                    // year is.
                    if (day.year > selYear) {
                        value = true;
                    } else if (day.year >= selYear && (day.month > selMonth || (day.month == selMonth && day.day >= selDay))) {
                        value = true;
                    } else {
                        value = false;
                    }
                    holder.dayText.setSelected(value);
                } else {
                    holder.dayText.setEnabled(false);
                }
                break;

            default:
                holder.dayText.setTextColor(view.getResources().getColor(R.color.color_aaaaaa));
                holder.dayText.setEnabled(false);
                holder.marker.setVisibility(View.INVISIBLE);
                break;
        }
        return view;
    }

    class ViewHolder {
        TextView dayText;
        View marker;
    }
}
