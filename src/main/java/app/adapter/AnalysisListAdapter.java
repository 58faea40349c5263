/*
 * Binds each AnalsisInfo to one row layout, showing realName and the preformatted workTimeStr;
 * there is a single layout, so getItemLayoutRes ignores its viewType argument.
 */
package app.adapter;

import android.content.Context;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.AnalsisInfo;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class AnalysisListAdapter extends RecyclerBaseAdapter<AnalsisInfo> {
    public AnalysisListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void convert(BaseViewHolder holder, AnalsisInfo data, int position) {
        holder.setText(R.id.tv_name, data.realName);
        holder.setText(R.id.tv_time, data.workTimeStr);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.adapter_analysis_list;
    }
}
