/*
 * Shows one row per CarParkingPoliceInfo, copying realName and departmentName into two text views;
 * there is a single layout and no footer.
 */
package app.adapter;

import android.content.Context;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.CarParkingPoliceInfo;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class CarParkingPoliceAdapter extends RecyclerBaseAdapter<CarParkingPoliceInfo> {
    public CarParkingPoliceAdapter(Context context) {
        super(context);
    }

    @Override
    protected void convert(BaseViewHolder holder, CarParkingPoliceInfo data, int position) {
        holder.setText(R.id.tv_name, data.realName);
        holder.setText(R.id.tv_department_name, data.departmentName);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.adapter_car_parking_police;
    }
}
