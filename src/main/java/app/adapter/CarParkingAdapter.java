/*
 * Binds CarParkingInfo rows by copying the vehicle number, mandatory number, yard name and detain
 * date into text views. The status label and its color are chosen from the status field.
 */
package app.adapter;

import android.content.Context;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.CarParkingInfo;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class CarParkingAdapter extends RecyclerBaseAdapter<CarParkingInfo> {
    public CarParkingAdapter(Context context) {
        super(context);
    }

    @Override
    protected void convert(BaseViewHolder holder, CarParkingInfo data, int position) {
        holder.setText(R.id.tv_car_number, data.carNo);
        holder.setText(R.id.tv_mandatory_number, data.mandatoryNo);
        holder.setText(R.id.tv_car_parking, data.yardName);
        holder.setText(R.id.tv_time, data.detainDateStr);
        TextView tvStatus = (TextView) holder.getView(R.id.tv_status);
        // Only status 0 counts as in storage and is drawn in blue; every other value, not just 1,
        // shows the out-of-storage label in gray.
        if (data.status == 0) {
            tvStatus.setTextColor(context.getResources().getColor(R.color.color_3396fc));
            tvStatus.setText(context.getString(R.string.put_in_storage));
        } else {
            tvStatus.setTextColor(context.getResources().getColor(R.color.color_999999));
            tvStatus.setText(context.getString(R.string.out_of_storage));
        }
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.adapter_car_parking_item;
    }
}
