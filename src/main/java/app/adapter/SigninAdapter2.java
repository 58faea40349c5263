/*
 * Shows sign-in records. Each SigninBean row gets an on-duty label when workstate is 1 and an
 * off-duty label for any other value, its createTime formatted as month-day hour:minute, and its
 * address.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.SigninBean;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;

public class SigninAdapter2 extends RecyclerBaseAdapter<SigninBean> {
    public SigninAdapter2(Context context) {
        super(context);
    }

    @Override
    protected void convert(BaseViewHolder holder, SigninBean data, int position) {
        holder.setText(R.id.tv_tag, data.workstate == 1 ? R.string.be_on_duty : R.string.off_duty);
        holder.setText(R.id.tv_time, DateUtils.formatMillis("MM-dd HH:mm", data.createTime));
        holder.setText(R.id.tv_address, data.address);
        // The divider is hidden on the row at position getItemCount() - 1 and shown on every other
        // row, so no line appears below the final counted row.
        holder.getView(R.id.halving_line).setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.adapter_analysis_detail;
    }
}
