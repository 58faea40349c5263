/*
 * Lists IllegalExposureList records with road name, plate number and collection time, each
 * formatted into a string resource. A footer's state follows footerState, and the notice icon is
 * hidden on every bind.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.IllegalExposureList;

import app.util.DateUtils;

public class IllegalExposureAdapter extends RecyclerBaseAdapter<IllegalExposureList> {

    public IllegalExposureAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected void convert(BaseViewHolder holder, IllegalExposureList illegalExposureList, int position) {

        TextView address = (TextView) holder.getView(R.id.tv_address);
        TextView number = (TextView) holder.getView(R.id.tv_number);
        TextView time = (TextView) holder.getView(R.id.tv_time);

        ImageView notice = (ImageView) holder.getView(R.id.iv_notice);

        notice.setVisibility(View.GONE);

        address.setText(context.getString(R.string.listRoadName, illegalExposureList.roadName));
        // A missing plate is shown as unplated only when remarkNoCar is "0". With an empty carNo
        // and any other remarkNoCar, the empty or null carNo goes into the template. remarkNoCar
        // must be non-null, since equals is called on it.
        if (TextUtils.isEmpty(illegalExposureList.carNo) && illegalExposureList.remarkNoCar.equals("0")) {
            number.setText(context.getString(R.string.banPlateNum2, "无牌"));
        } else {
            number.setText(context.getString(R.string.banPlateNum2, illegalExposureList.carNo));
        }
        // collectTime is formatted by DateUtils.formatDateTime before it is placed into the
        // listHandleTime template.
        time.setText(context.getString(R.string.listHandleTime, DateUtils.formatDateTime(illegalExposureList.collectTime)));

    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // footerState 0 shows the "more" text; any other value shows the end marker.
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);
    }


    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.fragment_illegal_item;
    }
}
