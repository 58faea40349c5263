/*
 * Binds accident remarks into a recycler list, one row per remark. Each row shows the creator's
 * name and the formatted creation time, each placed into a string resource, followed by the remark
 * text unchanged.
 */
package app.adapter;

import android.content.Context;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.AccidentRemark;

import java.util.List;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;

/**
 * 事故详情——事故备注
 */
public class AccidentRemarkAdapter extends RecyclerBaseAdapter<AccidentRemark> {


    public AccidentRemarkAdapter(Context context) {
        super(context);
    }

    public AccidentRemarkAdapter(Context context, List<AccidentRemark> list) {
        super(context, list);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.activity_remark_item;
    }

    @Override
    protected void convert(BaseViewHolder holder, AccidentRemark item, int position) {
        // The name and the time are passed as format arguments to string resources, so the label
        // wording comes from resources and not from code.
        holder.setText(R.id.tv_remarkName, context.getString(R.string.detailRemarkName, item.createName));
        holder.setText(R.id.tv_remarkTime, context.getString(R.string.detailRemarkTime, DateUtils.formatDateTime(item.createTime)));
        holder.setText(R.id.tv_remarks, item.contents);
    }
}
