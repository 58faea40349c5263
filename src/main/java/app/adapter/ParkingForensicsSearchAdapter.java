/*
 * Binds parking spaces for search results as rows with space number, lot name and a status badge,
 * using the same status-to-style mapping as the main parking list.
 */
package app.adapter;

import android.content.Context;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.SpParkplace;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class ParkingForensicsSearchAdapter extends RecyclerBaseAdapter<SpParkplace> {

    public ParkingForensicsSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayoutRes(int position) {
        return R.layout.adapter_parking_forensics_search_item;
    }

    @Override
    protected void convert(BaseViewHolder holder, SpParkplace item, int position) {
        // The badge is cast to TextView because it needs setBackgroundResource and setTextColor as
        // well as text.
        TextView state=(TextView)holder.getView(R.id.tv_state);
        holder.setText(R.id.tv_truck_space,item.getPlacenum());
        holder.setText(R.id.tv_district,item.getParklotname());
        // Unboxing happens only after the null check, so a null status leaves the badge untouched
        // instead of throwing. Statuses 0, 1 and 2 each pick their own text, border and color; any
        // other value, for example 4, falls to the status_3 style.
        if(item.getStatus()!=null){
            if(item.getStatus()==0){
                state.setText(R.string.smart_parking_status_0);
                state.setBackgroundResource(R.drawable.bg_white_border_bfbfbf_3);
                state.setTextColor(state.getResources().getColor(R.color.color_BFBFBF));

            }else if(item.getStatus()==1){
                state.setText(R.string.smart_parking_status_1);
                state.setBackgroundResource(R.drawable.bg_white_border_ff1e1e_3);
                state.setTextColor(state.getResources().getColor(R.color.color_ff1e1e));

            }else if(item.getStatus()==2){
                state.setText(R.string.smart_parking_status_2);
                state.setBackgroundResource(R.drawable.bg_white_border_5dcb58_3);
                state.setTextColor(state.getResources().getColor(R.color.color_5DCB58));


            }else{
                state.setText(R.string.smart_parking_status_3);
                state.setBackgroundResource(R.drawable.bg_white_border_3396fc_3);
                state.setTextColor(state.getResources().getColor(R.color.color_3396fc));
            }
        }
    }
}
