/*
 * Supplies item_illegality_layout rows for IllegalityInfo items in a list with a footer. The
 * footer shows tv_more while footerState is 0 and tv_end for any other value.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.IllegalityInfo;

public class IllegalityAdapter extends RecyclerBaseAdapter<IllegalityInfo> {

    public IllegalityAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // Exactly one of the two footer labels is visible for any footerState.
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState != 0 ? View.GONE : View.VISIBLE);
    }

    @Override
	protected int getItemLayoutRes(int type) {
		return R.layout.item_illegality_layout;
	}

	@Override
	protected void convert(BaseViewHolder holder, IllegalityInfo item,
			int position) {
	}

}
