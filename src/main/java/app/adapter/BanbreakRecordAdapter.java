/*
 * Lists BanbreakQueryRecord.SyleTo entries as one line of text each: timeAgo, then the hours-ago
 * suffix, two spaces and the address, so timeAgo 3 with address X gives "3小时前  X".
 */
package app.adapter;

import android.content.Context;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.BanbreakQueryRecord;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class BanbreakRecordAdapter extends RecyclerBaseAdapter<BanbreakQueryRecord.SyleTo> {
    public BanbreakRecordAdapter(Context context) {
        super(context);
    }

    @Override
    protected void convert(BaseViewHolder holder, BanbreakQueryRecord.SyleTo data, int position) {
        holder.setText(R.id.tv_noticei, data.timeAgo + "小时前  " + data.address);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.dialog_banbreak_collect_item;
    }
}
