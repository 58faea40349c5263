/*
 * Binds video rows: a preview image, a duration, a capture time and an address. The preview loads
 * through Glide into the row's ImageView, and the footer switches between its more and end views
 * by footerState.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.VideoBean;

public class VideoListAdapter extends RecyclerBaseAdapter<VideoBean> {

    public VideoListAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.fragment_videolist_item;
    }

    @Override
    protected void convert(BaseViewHolder holder, VideoBean videoBean, int position) {
        ImageView imageView = holder.getView(R.id.iv_video);
        View tvVideoTime = holder.getView(R.id.tv_videoTime);
        View tvAddress = holder.getView(R.id.tv_address);
        TextView tvTime = holder.getView(R.id.tv_time);
        ((TextView) tvVideoTime).setText(DateUtils.formatDuration(videoBean.videoLength * 1000));
        tvTime.setText(DateUtils.formatDateTime(videoBean.collectTime));
        ((TextView) tvAddress).setText(videoBean.address);
        // Glide ties the request to context, and loading into a recycled ImageView replaces that
        // view's earlier request.
        Glide.with(context).load(videoBean.previewUrl)
                .into(imageView);
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // Exactly one footer view shows: tv_more when footerState is 0, tv_end otherwise.
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);
    }

}
