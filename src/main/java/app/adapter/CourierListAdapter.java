/*
 * Shows each courier entry as one text row: the frame number, then a tab and the courier name when
 * a name is present. A footer row marks the list as fully loaded.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.FastMailListInfo;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class CourierListAdapter extends RecyclerBaseAdapter<FastMailListInfo> {

    public CourierListAdapter(Context context) {
        super(context);
        // With one argument showFooter sets the show flag to false, so the footer appears only
        // below a non-empty list.
        showFooter(R.layout.base_recyclerview_footer);
    }
    @Override
    protected void convert(BaseViewHolder holder, FastMailListInfo item, int position) {
        // A null or empty courier name adds nothing; frame "A1" with name "Li" renders as
        // "A1\tLi".
        holder.setText(R.id.tv_name,item.frameNo+
                (TextUtils.isEmpty(item.courierName)? "" :"\t"+ item.courierName));
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // The end marker is always visible and the load-more marker is hidden.
        holder.getView(R.id.tv_end).setVisibility(View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(View.GONE);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.adapter_courier;
    }
}
