/*
 * Binds uploaded event rows: a type caption, the car number, a formatted creation time and an
 * upload status caption, with both captions mapped from numeric codes to string resources.
 * bindType and bindStatus each start from an empty string, so a code with no case leaves its view
 * blank instead of keeping a recycled row's text. The footer runs the base binding first and then
 * toggles its more and end views by footerState.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.EventCarIllegal;

import java.util.List;

public class EventCarIllegalAdapter extends RecyclerBaseAdapter<EventCarIllegal> {

    /**
     * Holds the same Context passed to super and serves only the string lookups.
     */
    private Context mContext;

    public EventCarIllegalAdapter(Context context, List<EventCarIllegal> items) {
        super(context,items);
        mContext = context;
        showFooter(R.layout.base_recyclerview_footer);
    }


    @Override
    protected void convert(BaseViewHolder holder, EventCarIllegal eventCarIllegal, int position) {
        bindType(holder,eventCarIllegal);
        holder.setText(R.id.tv_car_number, TextUtils.isEmpty(eventCarIllegal.getCarNo()) ? "" : eventCarIllegal.getCarNo());
        // An empty or null creation time is shown as "" without calling the formatter.
        holder.setText(R.id.tv_time,  TextUtils.isEmpty(eventCarIllegal.getCreatTime()) ? "" : DateUtils.formatDateTime(eventCarIllegal.getCreatTime()));
        bindStatus(holder,eventCarIllegal);
    }

    private void bindStatus(BaseViewHolder holder, EventCarIllegal eventCarIllegal) {
        String status = "";
        // Codes 0 to 4 each have their own string; any other status shows empty text.
        switch (eventCarIllegal.getStatus()){
            case 0:
                status = mContext.getString(R.string.status_under_load);
                break;
            case 1:
                status = mContext.getString(R.string.status_loading);
                break;
            case 2:
                status = mContext.getString(R.string.status_had_load);
                break;
            case 3:
                status = mContext.getString(R.string.status_load_fail);
                break;
            case 4:
                status = mContext.getString(R.string.status_cancel_load);
                break;
        }
        holder.setText(R.id.tv_statu,status);
    }
    private void bindType(BaseViewHolder holder, EventCarIllegal eventCarIllegal) {
        String name = "";
        // Types 1001 and 2001 both resolve to illegallyDirection, 1 and 1002 have their own
        // strings, and any other type gives an empty name.
        switch (eventCarIllegal.getType()){
            case 1:
                name = mContext.getString(R.string.illegallyParkedCollect);
                break;
            case 1002:
                name = mContext.getString(R.string.illegallyLock);
                break;
            case 1001:
                name = mContext.getString(R.string.illegallyDirection);
                break;
            case 2001:
                name = mContext.getString(R.string.illegallyDirection);
                break;
        }
        holder.setText(R.id.tv_name,name);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.item_up_load_event;
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // After the base binding, footerState 0 shows tv_more and any other value shows tv_end.
        super.onBindFooter(holder);
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);
    }

}
