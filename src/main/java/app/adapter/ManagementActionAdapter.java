/*
 * Renders management action rows with a title, a status badge and three optional lines for the
 * creator, the publisher and the person who ended the action, each with a name and time. A line is
 * hidden when its name is empty. Tapping a name passes that person's name and phone to callPhone,
 * which opens a CallPhoneDialog. The footer switches between tv_more and tv_end by footerState.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.ManagementAction;
import com.tornerel.trafficpolice.dialog.CallPhoneDialog;

public class ManagementActionAdapter extends RecyclerBaseAdapter<ManagementAction> {

    public ManagementActionAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected void convert(BaseViewHolder holder, final ManagementAction item, int position) {
        holder.setText(R.id.tv_title, item.actionName);
        // Each ll_* block shows only when its name is non-empty. Its time goes through
        // DateUtils.formatDateMinute and into a format string such as createTime.
        if (TextUtils.isEmpty(item.createName)) {
            holder.getView(R.id.ll_create).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.ll_create).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_create_name, item.createName);
            holder.setText(R.id.tv_create_time, context.getString(R.string.createTime, DateUtils.formatDateMinute(item.createTime)));
        }
        if (TextUtils.isEmpty(item.publishName)) {
            holder.getView(R.id.ll_publish).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.ll_publish).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_publish_name, item.publishName);
            holder.setText(R.id.tv_publish_time, context.getString(R.string.publishTime, DateUtils.formatDateMinute(item.publishTime)));
        }
        if (TextUtils.isEmpty(item.endName)) {
            holder.getView(R.id.ll_end).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.ll_end).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_end_name, item.endName);
            holder.setText(R.id.tv_end_time, context.getString(R.string.endTime, DateUtils.formatDateMinute(item.endTime)));
        }
        TextView tvStatus = (TextView) holder.getView(R.id.tv_status);
        // Statuses 0, 1 and 2 get blue, orange and gray badges. Any other value leaves the text
        // and background from the holder's previous bind.
        switch (item.status) {
            case 0:
                tvStatus.setText(context.getString(R.string.toBeReleased));
                tvStatus.setBackgroundResource(R.drawable.shap_schedule_type_blue);
                break;
            case 1:
                tvStatus.setText(context.getString(R.string.released));
                tvStatus.setBackgroundResource(R.drawable.shap_schedule_type_orange);
                break;
            case 2:
                tvStatus.setText(context.getString(R.string.finished));
                tvStatus.setBackgroundResource(R.drawable.shap_schedule_type_gray);
                break;
        }
        // The click handlers are set again on every bind and capture this item, so a reused holder
        // dials the people of the row it now shows.
        holder.getView(R.id.tv_create_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone(item.createName, item.createPhone);
            }
        });
        holder.getView(R.id.tv_publish_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone(item.publishName, item.publishPhone);
            }
        });
        holder.getView(R.id.tv_end_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone(item.endName, item.endPhone);
            }
        });
    }

    /**
     * Each call builds and shows a new dialog with the name and phone as given.
     */
    public void callPhone(String name, String phone) {
        CallPhoneDialog callPhoneDialog = new CallPhoneDialog(context, name, phone);
        callPhoneDialog.show();
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState != 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected int getItemLayoutRes(int type) {
        return R.layout.management_action_item;
    }

}
