/*
 * Lists police organisations by name and ends with a footer that always shows the end-of-list
 * text. A selected item shows a check icon and a highlight text colour. Selection is read from
 * each item's isSelect flag, so a row shows whatever that flag held when the row was bound.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.PoliceOrg;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class PoliceOrgAdapter extends RecyclerBaseAdapter<PoliceOrg> {


    public PoliceOrgAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.institution_item;
    }

    @Override
    protected void convert(BaseViewHolder holder, PoliceOrg item, int position) {
        TextView tv = (TextView) holder.getView(R.id.tv_name);
        ImageView iv = (ImageView) holder.getView(R.id.iv_select);
        tv.setText(item.name);
        // Both branches set the icon visibility and the text colour, so a recycled row never keeps
        // the previous item's look.
        if (item.isSelect) {
            iv.setVisibility(View.VISIBLE);
            tv.setTextColor(getColor2(tv.getContext(), R.color.color_3396FC));
        } else {
            iv.setVisibility(View.GONE);
            tv.setTextColor(getColor2(tv.getContext(), R.color.color_444444));
        }
    }


    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        holder.getView(R.id.tv_end).setVisibility(View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(View.GONE);
    }


}
