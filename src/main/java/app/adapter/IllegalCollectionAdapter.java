/*
 * Lists IllegalCollectionBean records as swipeable rows showing plate number, creation time,
 * address, a progress bar and an abnormal tag. A footer's text follows footerState. Clicks on the
 * abnormal action and on the row content both go to one ItemClickListener, which tells them apart
 * by the view passed in. setOnItemClickListener has to be called before rows are clicked, as both
 * handlers call the listener directly.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.IllegalCollectionBean;
import com.tornerel.trafficpolice.widget.swipe.SwipeMenuLayout;

public class IllegalCollectionAdapter extends RecyclerBaseAdapter<IllegalCollectionBean> {

    public IllegalCollectionAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);

    }

    @Override
    protected void convert(BaseViewHolder holder, IllegalCollectionBean illegalCollectionBean, final int position) {
        // An empty string is bound explicitly so a recycled row never keeps an older plate number.
        if (!TextUtils.isEmpty(illegalCollectionBean.getCarNo())) {
            holder.setText(R.id.tv_carNum, illegalCollectionBean.getCarNo());
        } else {
            holder.setText(R.id.tv_carNum, "");
        }
        View abnormalTv = holder.getView(R.id.tv_abnormal_tag);
        abnormalTv.setVisibility(illegalCollectionBean.getMarkedAbnorma() == 1 ? View.VISIBLE : View.GONE);//异常
        SwipeMenuLayout scrollItem = (SwipeMenuLayout) holder.getView(R.id.scroll_item);
        scrollItem.setSwipeEnable(illegalCollectionBean.getMarkedAbnorma() == 1 ? false : true);//异常不支持滑动标记异常
        // Labels are prefixed by concatenation, so a null time or address shows as the text null.
        holder.setText(R.id.tv_time, context.getString(R.string.item_illegality_data) + illegalCollectionBean.getCreatTime());
        holder.setText(R.id.tv_address, context.getString(R.string.item_illegality_site) + illegalCollectionBean.getAddress());
        ProgressBar progressBar = (ProgressBar) holder.getView(R.id.progress_bar);
        // Passed as-is; ProgressBar clamps values outside its range.
        progressBar.setProgress(illegalCollectionBean.getProgress());

        // position is captured at bind time, so it stays what it was when the row was last bound.
        holder.getView(R.id.tv_abnormal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, position);
            }
        });

        holder.getView(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, position);
            }
        });
    }


    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // footerState 0 shows the "more" text; any other value shows the end marker.
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);
    }


    /**
     * Shared by all rows; null until setOnItemClickListener is called.
     */
    private ItemClickListener listener;

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the clicked view, either tv_abnormal or content_layout, and the position bound with
     * it.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.adapter_illegal_collection_cache;
    }
}
