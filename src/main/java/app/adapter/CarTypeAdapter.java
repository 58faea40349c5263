/*
 * Lists CommonBean entries by name only, writing name into the tv_road view of a single row
 * layout; no footer or click handling is set.
 */
package app.adapter;

import android.content.Context;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.CommonBean;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class CarTypeAdapter extends RecyclerBaseAdapter<CommonBean> {
    public CarTypeAdapter(Context context) {
        super(context);
    }

    @Override
    protected void convert(BaseViewHolder holder, CommonBean data, int position) {
        holder.setText(R.id.tv_road, data.name);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.activity_car_type_item;
    }
}
