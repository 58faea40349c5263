/*
 * Shows violation records with road name, plate number, collection time and a notice badge. The
 * badge's text, color and border depend on sendStatus. Rows use fragment_illegal_item, and the
 * footer switches between tv_more and tv_end by footerState.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.IllegallList;

public class IllegallListAdapter extends RecyclerBaseAdapter<IllegallList> {

    public IllegallListAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected void convert(BaseViewHolder holder, IllegallList item, int position) {
        TextView tvAddress = (TextView) holder.getView(R.id.tv_address);
        TextView tvNumber = (TextView) holder.getView(R.id.tv_number);
        TextView tvTime = (TextView) holder.getView(R.id.tv_time);
        ImageView ivNotice = (ImageView) holder.getView(R.id.iv_notice);
        TextView tvNotice = (TextView) holder.getView(R.id.tv_notice);
        // The badge is made visible on every bind, so nothing in this adapter leaves it hidden on
        // a recycled row.
        tvNotice.setVisibility(View.VISIBLE);
        tvAddress.setText(context.getString(R.string.listRoadName, item.roadName));
        tvNumber.setText(item.carNo);
        // collectTime goes through DateUtils.formatDateTime and then into the listHandleTime
        // format string.
        tvTime.setText(context.getString(R.string.listHandleTime, DateUtils.formatDateTime(item.collectTime)));
        // sendStatus 0 gets the blue un-notice style, and every other value gets the gray notice
        // style. Label, color and background are set together in both branches, so a recycled row
        // keeps none of its previous style.
        if (item.sendStatus == 0) {
            tvNotice.setText(tvNotice.getContext().getString(R.string.ban_break_un_notice));
            tvNotice.setTextColor(getColor2(tvNotice.getContext(), R.color.color_3496fc));
            tvNotice.setBackgroundResource(R.drawable.bg_white_border_3496fc_1);
        } else {
            tvNotice.setText(tvNotice.getContext().getString(R.string.ban_break_notice));
            tvNotice.setTextColor(getColor2(tvNotice.getContext(), R.color.color_9a9a9a));
            tvNotice.setBackgroundResource(R.drawable.bg_white_border_9a9a9a_1);
        }
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState != 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected int getItemLayoutRes(int type) {
        return R.layout.fragment_illegal_item;
    }

}
