/*
 * Lists special-vehicle violation records. Each row shows the plate number, the happen time and
 * the address, each behind a label from resources, and the group name. A picture icon appears only
 * when the record has an original picture. The footer switches between end text and load-more
 * according to footerState.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagement;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;

public class SpecialVehicleManagementAdapter extends RecyclerBaseAdapter<SpecialVehicleManagement> {


    public SpecialVehicleManagementAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.special_vehicle_management_item;
    }

    @Override
    protected void convert(BaseViewHolder holder, SpecialVehicleManagement item, int position) {
        holder.setText(R.id.tv_carNum, item.carno);
        //发生时间
        holder.setText(R.id.tv_time, context.getString(R.string.item_illegality_data) + DateUtils.formatMillis("yyyy/MM/dd HH:mm", item.happenTime));
        //违法地点
        holder.setText(R.id.tv_address, context.getString(R.string.item_illegality_site) + item.address);
        //所属大队
        holder.setText(R.id.tv_status, item.groupName);
        // Only the presence of a picture URL is checked; no image is loaded here, and the view
        // just marks that a picture exists.
        if (!TextUtils.isEmpty(item.originalPic)) {
            holder.getView(R.id.iv_picture).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.iv_picture).setVisibility(View.GONE);
        }


    }

    /**
     * Non-zero footerState shows the end text, zero shows load-more.
     */
    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        holder.getView(R.id.tv_end).setVisibility(footerState != 0 ? View.VISIBLE : View.GONE);
        holder.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);
    }
}
