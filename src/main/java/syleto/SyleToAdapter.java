/*
 * Binds IllegallList records into rows of a recycler list with a footer, and routes each row's
 * exception action to an ActionListener. A row's look comes from item.state (1, 8, 9 or any other
 * value) and item.actionOpen. The notice icon opens the action strip and sets its label and color
 * from the state and the adapter-wide permitted flag. The action text closes the strip and calls
 * the listener. actionOpen is stored on the item, so a rebound row reopens its strip.
 */
package syleto;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import app.util.DateUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.IllegallList;

public class SyleToAdapter extends RecyclerBaseAdapter<IllegallList> {


    /**
     * May be null; the action click checks it before calling.
     */
    ActionListener listener;
    /**
     * Read at click time by both handlers, so changing it affects rows that are already bound. The
     * action text's grey or dark look only updates on the next icon click or rebind.
     */
    boolean permitted = false;

    public void setPermitted(boolean permitted) {
        this.permitted = permitted;
    }

    public SyleToAdapter(Context context, ActionListener listener) {
        super(context);
        this.listener = listener;
        // The footer layout must contain tv_end and tv_more, which onBindFooter toggles.
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        // Every view type uses this one item layout.
        return R.layout.item_illegal_shishi;
    }

    @Override
    protected void onBindFooter(BaseViewHolder helper) {
        // Exactly one of tv_end and tv_more is visible: tv_more while footerState is 0, tv_end
        // otherwise.
        helper.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        helper.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void convert(BaseViewHolder helper, final IllegallList item, final int position) {

        TextView tvAddress = (TextView) helper.getView(R.id.tv_address);
        TextView tvNumber = (TextView) helper.getView(R.id.tv_number);
        TextView tvTime = (TextView) helper.getView(R.id.tv_time);
        ImageView ivNotice = (ImageView) helper.getView(R.id.iv_notice);
        TextView tvExcept = (TextView) helper.getView(R.id.tv_except);
        TextView tvState = (TextView) helper.getView(R.id.tv_state);
        TextView tvOperator = (TextView) helper.getView(R.id.tv_operator);
        final LinearLayout llRn = (LinearLayout) helper.getView(R.id.ll_r_n);
        final TextView tvActionExcpet = (TextView) helper.getView(R.id.tv_action_except);
        final TextView tvActionNotice = (TextView) helper.getView(R.id.tv_action_notice);
        // tvActionNotice is always grey; nothing else in this adapter changes it.
        tvActionNotice.setTextColor(context.getResources().getColor(R.color.color_BFBFBF));

        tvNumber.setText(item.carNo);
        tvAddress.setText(context.getString(R.string.list_location, item.roadName));
        tvTime.setText(DateUtils.formatDateTime(item.collectTime));
        tvOperator.setText(context.getString(R.string.list_operator, item.operatorName));
        // Set from the item on each bind, because a recycled view may still show the previous
        // item's strip.
        if (item.actionOpen) {
            llRn.setVisibility(View.VISIBLE);
        } else {
            llRn.setVisibility(View.GONE);
        }
        // State 1 shows the icon without a badge or indent. States 8 and 9 show a badge and indent
        // the number by size_12dp. Any other state shows tvState and no indent.
        if (item.state == 1) {
            ivNotice.setVisibility(View.VISIBLE);
            tvState.setVisibility(View.GONE);
            tvExcept.setVisibility(View.GONE);
            tvNumber.setPadding(0, tvNumber.getPaddingTop(), tvNumber.getPaddingRight(), tvNumber.getPaddingBottom());
            tvActionExcpet.setTextColor(context.getResources().getColor(R.color.color_333333));
            tvActionExcpet.setClickable(true);
        } else if (item.state == 8) {
            tvNumber.setPadding((int) context.getResources().getDimension(R.dimen.size_12dp), tvNumber.getPaddingTop(), tvNumber.getPaddingRight(), tvNumber.getPaddingBottom());
            ivNotice.setVisibility(View.VISIBLE);
            tvState.setVisibility(View.GONE);
            tvExcept.setVisibility(View.VISIBLE);
            tvExcept.setText(R.string.list_report_except);
            tvExcept.setBackgroundResource(R.drawable.bg_fa4747_2);
        } else if (item.state == 9) {
            tvNumber.setPadding((int) context.getResources().getDimension(R.dimen.size_12dp), tvNumber.getPaddingTop(), tvNumber.getPaddingRight(), tvNumber.getPaddingBottom());
            ivNotice.setVisibility(View.GONE);
            tvState.setVisibility(View.GONE);
            tvExcept.setVisibility(View.VISIBLE);
            tvExcept.setText(R.string.list_con_except);
            tvExcept.setBackgroundResource(R.drawable.bg_3396fc_2);
        } else {
            tvNumber.setPadding(0, tvNumber.getPaddingTop(), tvNumber.getPaddingRight(), tvNumber.getPaddingBottom());
            ivNotice.setVisibility(View.GONE);
            tvState.setVisibility(View.VISIBLE);
            tvExcept.setVisibility(View.GONE);
        }

        // The handler covers every state, including states whose icon is hidden, because
        // callOnClick below also runs it for rows that reopen.
        ivNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored on the item so later binds reopen the strip.
                item.actionOpen = true;
                llRn.setVisibility(View.VISIBLE);

                if (item.state == 1) {
                    tvActionExcpet.setText(R.string.list_report_except);
                    tvActionExcpet.setTextColor(context.getResources().getColor(R.color.color_333333));
                    tvActionExcpet.setClickable(true);
                } else if (item.state == 8) {

                    // State 8 always shows the confirm label. Without permission it is drawn grey.
                    if (permitted) {
                        tvActionExcpet.setText(R.string.list_con_except);
                        tvActionExcpet.setTextColor(context.getResources().getColor(R.color.color_333333));
                        tvActionExcpet.setClickable(true);
                    } else {
                        tvActionExcpet.setText(R.string.list_con_except);
                        tvActionExcpet.setTextColor(context.getResources().getColor(R.color.color_BFBFBF));
                        tvActionExcpet.setClickable(false);
                    }
                } else if (item.state == 9) {
                    // State 9 shows the confirm label in grey.
                    tvActionExcpet.setText(R.string.list_con_except);
                    tvActionExcpet.setTextColor(context.getResources().getColor(R.color.color_BFBFBF));
                    tvActionExcpet.setClickable(false);
                } else {
                    tvActionExcpet.setText(R.string.list_report_except);
                    tvActionExcpet.setTextColor(context.getResources().getColor(R.color.color_BFBFBF));
                    tvActionExcpet.setClickable(true);
                }
            }
        });
        // Replays the icon handler so a reopened row gets the same label and color as when it was
        // first opened.
        if (item.actionOpen) {
            ivNotice.callOnClick();
        }
        tvActionExcpet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strip closes before the listener check. It therefore closes even with no
                // listener, and for states 9 and others, which call nothing.
                item.actionOpen = false;
                llRn.setVisibility(View.GONE);

                if (listener != null) {
                    // Example: a state 1 item with id 42 calls onReportExcept(42). A state 8 item
                    // calls onConfirmExcept(42) only when permitted is true; otherwise it shows
                    // the permission toast.
                    if (item.state == 1) {
                        listener.onReportExcept(item.id);
                    } else if (item.state == 8) {
                        if (permitted)
                            listener.onConfirmExcept(item.id);
                        else {
                            Toast.makeText(context, R.string.permission, Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        });
    }

    /**
     * Only onReportExcept and onConfirmExcept are called by this adapter.
     */
    public interface ActionListener {
        void onPrimaryAction();

        void onSecondaryAction();

        void onReportExcept(long id);

        void onConfirmExcept(long id);
    }
}
