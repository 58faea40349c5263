/*
 * Binds accident list rows in one of two forms, chosen once by authMode. The auth form shows the
 * source line, the identifying officer and a quick-confirm state icon. The other form shows the
 * operator, the iv_tab marker and a handled or unhandled icon. Each bind sets every view it
 * toggles, both visibility and padding, so a recycled row never keeps the other form's state. A
 * footer layout is always requested, and onBindFooter switches between its more and end views by
 * footerState.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.AccidentList;

public class AccidentListAdapter extends RecyclerBaseAdapter<AccidentList> {

    /**
     * Fixed for the adapter's life, so every row is bound in the same form.
     */
    private final boolean authMode;

    public AccidentListAdapter(Context context, boolean authMode) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);

        this.authMode = authMode;
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.fragment_accident_item2;
    }

    @Override
    protected void convert(BaseViewHolder holder, AccidentList event, int position) {
        TextView tvSource = holder.getView(R.id.tv_source);
        TextView tvHandle = holder.getView(R.id.tv_handle);
        // Null text fields are replaced with "" before formatting, because a null format argument
        // would print as the word null.
        holder.setText(R.id.tv_time, context.getString(R.string.accidentListTime, DateUtils.formatDateTime(event.happenTime)));
        holder.setText(R.id.tv_address, context.getString(R.string.accidentListAddress, event.address != null ? event.address : ""));
        holder.setText(R.id.tv_collect, context.getString(R.string.accidentListCollect, event.entryManName != null ? event.entryManName : ""));
        // Used both for the handle caption and for the visibility check below.
        String operator = event.operatorName != null ? event.operatorName : "";
        if (authMode) {
            String authPolice = event.identPoliceName != null ? event.identPoliceName : "";
            holder.setText(R.id.tv_handle, context.getString(R.string.accidentListAuth, authPolice));
            tvSource.setVisibility(TextUtils.isEmpty(event.source) ? View.GONE : View.VISIBLE);
            tvSource.setText(context.getString(R.string.accidentListSource, event.source != null ? event.source : ""));
            // In auth mode tv_source shows its value and tv_handle has no bottom padding; the other
            // mode hides tv_source and uses size_18dp.
            tvHandle.setPadding(tvHandle.getPaddingLeft(), tvHandle.getPaddingTop(), tvHandle.getPaddingRight(), 0);
        } else {
            tvSource.setVisibility(View.GONE);
            holder.setText(R.id.tv_handle, context.getString(R.string.accidentListHandle, operator));
            tvHandle.setPadding(tvHandle.getPaddingLeft(), tvHandle.getPaddingTop(), tvHandle.getPaddingRight(), (int) tvHandle.getContext().getResources().getDimension(R.dimen.size_18dp));
        }
        // A caption shows only with its value: no handler, auditor or recorder line for a record without one.
        tvHandle.setVisibility(TextUtils.isEmpty(authMode ? event.identPoliceName : operator) ? View.GONE : View.VISIBLE);
        // Checks the raw entryManName, so a null or empty recorder hides the line even though its
        // text was set from "".
        holder.getView(R.id.tv_collect).setVisibility(TextUtils.isEmpty(event.entryManName) ? View.GONE : View.VISIBLE);

        // For example, state 3 shows iv_tab only outside auth mode; in auth mode the marker is
        // hidden for every state.
        boolean showTab = !authMode && event.state == 3;
        holder.getView(R.id.iv_tab).setVisibility(showTab ? View.VISIBLE : View.GONE);

        ImageView ivState = holder.getView(R.id.iv_handle);
        // In auth mode 9 maps to ic_quick_confirm, 11 to ic_quick_un_handler and any other state
        // to ic_quick_un_confirm; outside it 1 and 9 share accident_handle and every other state
        // gets accident_unhandle.
        if (authMode) {
            if (event.state == 9) {
                ivState.setImageResource(R.mipmap.ic_quick_confirm);
            } else if (event.state == 11) {
                ivState.setImageResource(R.mipmap.ic_quick_un_handler);
            } else {
                ivState.setImageResource(R.mipmap.ic_quick_un_confirm);
            }
        } else {
            if (event.state == 1 || event.state == 9) {
                ivState.setImageResource(R.mipmap.accident_handle);
            } else {
                ivState.setImageResource(R.mipmap.accident_unhandle);
            }
        }
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // footerState 0 shows tv_more and hides tv_end; any other value reverses that.
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);
    }
}
