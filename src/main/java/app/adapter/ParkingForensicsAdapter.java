/*
 * Binds parking spaces as rows showing space number, lot name, last update time, distance and a
 * status badge whose text, border and text color depend on the status code.
 */
package app.adapter;

import android.content.Context;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.SpParkplace;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;

public class ParkingForensicsAdapter extends RecyclerBaseAdapter<SpParkplace> {

    public ParkingForensicsAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayoutRes(int position) {
        return R.layout.adapter_parking_forensics_item;
    }

    @Override
    protected void convert(BaseViewHolder holder, SpParkplace item, int position) {
        TextView status=(TextView)holder.getView(R.id.tv_status);
        TextView distance=(TextView) holder.getView(R.id.tv_distance);
        holder.setText(R.id.tv_public_string_dotNO,item.getPlacenum());
        holder.setText(R.id.tv_subordinate_area,item.getParklotname());
        // A null updatetime is passed as 0L, so the row shows the formatted time for millisecond 0
        // instead of failing to unbox.
        holder.setText(R.id.tv_time,DateUtils.formatMillis("yyyy-MM-dd HH:mm",item.getUpdatetime()==null?0L:item.getUpdatetime().longValue()));


        // Distance is turned into text with String.valueOf and inserted into the distance format
        // string.
        distance.setText(distance.getContext().getString(R.string.distance,String.valueOf(item.getDistance())));

        // A null status leaves the badge as it was; statuses 0, 1 and 2 each get their own text,
        // border and color, and any other value, such as 3 or 7, gets the status_3 text with the
        // 3396fc border and color.
        if(item.getStatus()!=null){
            if(item.getStatus()==0){
                status.setText(R.string.smart_parking_status_0);
                status.setBackgroundResource(R.drawable.bg_white_border_bfbfbf_3);
                status.setTextColor(status.getResources().getColor(R.color.color_BFBFBF));

            }else if(item.getStatus()==1){
                status.setText(R.string.smart_parking_status_1);
                status.setBackgroundResource(R.drawable.bg_white_border_ff1e1e_3);
                status.setTextColor(status.getResources().getColor(R.color.color_ff1e1e));

            }else if(item.getStatus()==2){
                status.setText(R.string.smart_parking_status_2);
                status.setBackgroundResource(R.drawable.bg_white_border_5dcb58_3);
                status.setTextColor(status.getResources().getColor(R.color.color_5DCB58));


            }else{
                status.setText(R.string.smart_parking_status_3);
                status.setBackgroundResource(R.drawable.bg_white_border_3396fc_3);
                status.setTextColor(status.getResources().getColor(R.color.color_3396fc));
            }
        }
    }
}
