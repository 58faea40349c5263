/*
 * Shows each alarm image as a thumbnail with its creation time.
 */
package app.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.AlarmImageBean;

import com.bumptech.glide.Glide;
import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;

public class FatigueImageAdapter extends RecyclerBaseAdapter<AlarmImageBean.ImageBean> {

    public FatigueImageAdapter(Context context) {
        super(context);
    }

    @Override
    protected void convert(BaseViewHolder holder, AlarmImageBean.ImageBean item, int position) {
        ImageView imageView = (ImageView) holder.getView(R.id.iv_photo);
        // Glide loads the image URL resized to 165 by 120 pixels into the photo view.
        Glide.with(context).load(item.url).override(165,120).into(imageView);
        // Long.valueOf converts createDate to the number that DateUtils formats with the 24-hour
        // pattern.
        holder.setText(R.id.tv_time, DateUtils.formatMillis("yyyy-MM-dd HH:mm:ss",Long.valueOf(item.createDate)));
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.item_fatigue_layout;
    }
}
