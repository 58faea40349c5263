/*
 * Lists duty shifts. Each row shows the shift number formatted by ChineseNumberFormatter, a start
 * and end time with every part padded to two digits, and either a patrol post or a station post
 * chosen by the item's type, together with its route or place name. The footer switches between
 * end text and load-more according to footerState.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.RoutinePatrolList;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.ChineseNumberFormatter;

/**
 * 勤务巡逻列表适配类
 *
 */
public class RoutinePatrolListAdapter extends RecyclerBaseAdapter<RoutinePatrolList> {


    public RoutinePatrolListAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.item_routine_patrol_list;
    }

    @Override
    protected void convert(BaseViewHolder holder, RoutinePatrolList item, int position) {
        TextView doutyClass = (TextView) holder.getView(R.id.tv_cls);//班次
        TextView workForm = (TextView) holder.getView(R.id.tv_type);//工作形式
        TextView dutyTime = (TextView) holder.getView(R.id.tv_time_content);//值班时间
        TextView routineLineTime = (TextView) holder.getView(R.id.tv_routine_content);//巡逻路线
        TextView routineTime = (TextView) holder.getView(R.id.tv_routine_tip);//巡逻路线tip

        doutyClass.setText("班次" + ChineseNumberFormatter.format(Long.valueOf(item.shiftNum)));
        // Each of the four parts goes through padTwoDigits. For example, start "8" and "5" with
        // end "17" and "30" gives 08:05-17:30.
        dutyTime.setText(padTwoDigits(item.startHour) + ":" + padTwoDigits(item.startMinute) + "-" + padTwoDigits(item.endHour) + ":" + padTwoDigits(item.endMinute));

        // Type 0 is a patrol post with a route label. Any other value is shown as a station post
        // with a place label, although both cases read partrolName.
        if (0 == item.type) {
            workForm.setBackgroundResource(R.drawable.bg_3396fc_3);
            workForm.setText("巡逻岗");
            routineLineTime.setText(item.partrolName);
            routineTime.setText("巡逻路线:");
        } else {
            workForm.setBackgroundResource(R.drawable.bg_44c07e_3);
            workForm.setText("站勤岗");
            routineLineTime.setText(item.partrolName);
            routineTime.setText("站勤地点:");
        }
    }

    /**
     * Exactly one footer text is visible: non-zero footerState shows the end text, zero shows
     * load-more.
     */
    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        holder.getView(R.id.tv_end).setVisibility(footerState != 0 ? View.VISIBLE : View.GONE);
        holder.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Prefixes a zero only to strings shorter than two characters, so "7" becomes "07". Null and
     * longer strings are returned unchanged.
     */
    private String padTwoDigits(String timeString) {
        if (timeString != null && timeString.length() < 2) {
            return "0" + timeString;
        }
        return timeString;
    }
}
