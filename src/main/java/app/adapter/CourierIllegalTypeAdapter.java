/*
 * Lists violation types, each row showing the violation name and its point deduction prefixed with
 * a minus sign.
 */
package app.adapter;

import android.content.Context;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.CourierIllegalTypeInfo;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

/**
 * 违章扣分
 *
 */
public class CourierIllegalTypeAdapter extends RecyclerBaseAdapter<CourierIllegalTypeInfo> {


    public CourierIllegalTypeAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.adapter_points_record;
    }

    @Override
    protected void convert(BaseViewHolder holder, CourierIllegalTypeInfo item, int position) {
        holder.setText(R.id.tv_name, item.illegalName);
        // The text is built by string concatenation, so a deduction of 3 is shown as -3.
        holder.setText(R.id.tv_point, "-" + item.deduction);
    }
}
