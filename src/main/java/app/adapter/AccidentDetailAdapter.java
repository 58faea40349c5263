/*
 * Binds AccidentDetail rows in a recycler list with a footer, filling each row from the item's
 * nested Accident and from its progress value. Swiping is turned off on every row. Taps on the row
 * body and on tv_abnormal both go to one OnAccidentActionListener with the tapped view and the
 * position, so the caller tells them apart by the view. The footer switches between two labels
 * using the inherited footerState.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.Accident;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.widget.swipe.SwipeMenuLayout;

public class AccidentDetailAdapter extends RecyclerBaseAdapter<AccidentDetail> {

    /**
     * Both click handlers call this directly, so it must be set through setListener before any row
     * can be tapped.
     */
    private OnAccidentActionListener listener;

    public AccidentDetailAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected void convert(BaseViewHolder holder, final AccidentDetail item, final int position) {
        ((SwipeMenuLayout) holder.getView(R.id.scroll_item)).setSwipeEnable(false);
        // Text fields come from the nested Accident, while the progress bar reads the detail's own
        // progress.
        final Accident accidentb = item.getAccidentb();
        // Items without accidentb are shown blank with no click handlers, so the row drops whatever
        // its recycled holder last showed.
        if (accidentb != null) {
            // The tag is hidden in both branches, so this adapter never shows it.
            holder.getView(R.id.tv_abnormal_tag).setVisibility(View.GONE);
            // An empty or null cause name is shown as an empty string.
            holder.setText(R.id.tv_carNum, TextUtils.isEmpty(accidentb.getCausesName())
                    ? "" : accidentb.getCausesName());
            // Time and address are placed after localized label strings by plain concatenation.
            holder.setText(R.id.tv_time, context.getString(R.string.item_illegality_data) + accidentb.getHappenTime());
            holder.setText(R.id.tv_address, context.getString(R.string.item_illegality_site) + accidentb.getAddress());
            ((ProgressBar)holder.getView(R.id.progress_bar)).setProgress(item.getProgress());

            //点击异常
            holder.getView(R.id.tv_abnormal).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // position is the value captured when the row was bound, not read again at
                    // click time.
                    listener.onAction(v, position);
                }
            });

            //点击条目
            holder.getView(R.id.content_layout).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    listener.onAction(v, position);
                }
            });
        } else {
            holder.getView(R.id.tv_abnormal_tag).setVisibility(View.GONE);
            holder.setText(R.id.tv_carNum, "");
            holder.setText(R.id.tv_time, "");
            holder.setText(R.id.tv_address, "");
            ((ProgressBar)holder.getView(R.id.progress_bar)).setProgress(0);
            holder.getView(R.id.tv_abnormal).setOnClickListener(null);
            holder.getView(R.id.content_layout).setOnClickListener(null);
        }
    }

    public void setListener(OnAccidentActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // Exactly one label is visible: tv_more while footerState is 0, and tv_end for any other
        // value.
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState != 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected int getItemLayoutRes(int type) {
        return R.layout.adapter_illegal_collection_cache;
    }

    /**
     * One callback serves both row clicks, and the view argument identifies which part was tapped.
     */
    public interface OnAccidentActionListener {
        void onAction(View view, int position);
    }

}
