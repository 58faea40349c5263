package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.PicList;

import com.bumptech.glide.Glide;
import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

/**
 * Shows each PicList image in its own row, followed by a footer.
 */
public class BanBreakDetailAdapter extends RecyclerBaseAdapter<PicList> {
    public BanBreakDetailAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected void convert(BaseViewHolder holder, PicList data, int position) {
        ImageView iv_illegal = (ImageView) holder.getView(R.id.iv_illegal);
        // Loads imgUrl into the row's image through Glide, using the adapter's context.
        Glide.with(context).load(data.imgUrl).into(iv_illegal);
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        // tv_more is never shown here. tv_end shows only when footerState is non-zero.
        holder.getView(R.id.tv_more).setVisibility(View.GONE);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.ban_break_detail_item;
    }
}
