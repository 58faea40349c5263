/*
 * Lists interval speed alarms with speed, alarm time and location, and adds a footer that switches
 * between tv_more and tv_end by footerState.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;
import app.util.StringUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.IntervalSpeedInfo;

public class IntervalSpeedAdapter extends RecyclerBaseAdapter<IntervalSpeedInfo> {

    public IntervalSpeedAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected void convert(BaseViewHolder holder, IntervalSpeedInfo item,
                            int position) {
        // StringUtils strips the zero suffix from the speed text before the km/h unit is appended.
        holder.setText(R.id.tv_item_interval_speed, StringUtils.stripZeroSuffix(item.speed)+"km/h");
        // alarmTime is parsed with Long.valueOf and then formatted with the given pattern. A null
        // or non-numeric string makes Long.valueOf throw NumberFormatException.
        holder.setText(R.id.tv_item_interval_data, DateUtils.formatMillis("yyyy-MM-dd HH:mm:ss", Long.valueOf(item.alarmTime)));
        holder.setText(R.id.tv_item_interval_site, item.location);
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState != 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected int getItemLayoutRes(int type) {
        return R.layout.item_interval;
    }



}
