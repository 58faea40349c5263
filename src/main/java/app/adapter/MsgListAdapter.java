/*
 * Adapts MsgBean items to rows of a recycler list, inflating activity_msglist_item for every
 * position through the RecyclerBaseAdapter base class.
 */
package app.adapter;

import android.content.Context;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.MsgBean;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class MsgListAdapter extends RecyclerBaseAdapter<MsgBean> {

    public MsgListAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayoutRes(int position) {
        // The layout ignores position, so all rows share one layout.
        return R.layout.activity_msglist_item;
    }

    @Override
    protected void convert(BaseViewHolder holder, MsgBean item, int position) {

    }
}
