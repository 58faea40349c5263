/*
 * Lists CommonBean entries by name only, one activity_location_item row each, with no footer and
 * no click handling of its own.
 */
package app.adapter;

import android.content.Context;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.CommonBean;

public class LocationAdapter extends RecyclerBaseAdapter<CommonBean> {

    public LocationAdapter(Context context) {
        super(context);
    }

    @Override
    protected void convert(BaseViewHolder holder, CommonBean item, int position) {
        holder.setText(R.id.tv_road, item.name);
    }

    @Override
    protected int getItemLayoutRes(int type) {
        return R.layout.activity_location_item;
    }

}
