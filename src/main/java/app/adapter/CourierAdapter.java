/*
 * Lists CourierInfo entries by name in one row layout and attaches the shared list footer, whose
 * binding does not depend on footerState.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.CourierInfo;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class CourierAdapter extends RecyclerBaseAdapter<CourierInfo> {
    public CourierAdapter(Context context) {
        super(context);
        // The footer layout must contain both tv_end and tv_more, since onBindFooter looks up each
        // of them.
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected void convert(BaseViewHolder holder, CourierInfo data, int position) {
        holder.setText(R.id.tv_name, data.name);
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // The end marker always shows here and "more" never does, whatever footerState holds.
        holder.getView(R.id.tv_end).setVisibility(View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(View.GONE);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.adapter_courier;
    }
}
