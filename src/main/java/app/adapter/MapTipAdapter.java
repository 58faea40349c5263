/*
 * Lists AMap search tips, showing each Tip's name and address in an activity_mapsearch_item row.
 */
package app.adapter;

import android.content.Context;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.amap.api.services.help.Tip;
import com.tornerel.trafficpolice.R;

public class MapTipAdapter extends RecyclerBaseAdapter<Tip> {

    public MapTipAdapter(Context context) {
        super(context);
    }

    @Override
    protected void convert(BaseViewHolder holder, Tip item, int position) {
        holder.setText(R.id.tv_name, item.getName());
        holder.setText(R.id.tv_address, item.getAddress());
    }

    @Override
    protected int getItemLayoutRes(int type) {
        return R.layout.activity_mapsearch_item;
    }

}
