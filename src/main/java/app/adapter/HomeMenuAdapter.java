/*
 * Shows the home menu grid, where each HomeMenuInfo becomes a tile with an icon, a name and an
 * unread-count badge. When addMode is 0, the last position shows the add tile instead. The last
 * data item also gets its own view type so isFullSpan can stretch it across the grid. One layout
 * holding both tile variants is inflated for every type.
 */
package app.adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerTypedAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.HomeMenuInfo;

public class HomeMenuAdapter extends RecyclerTypedAdapter<HomeMenuInfo> {
    /**
     * Returned by getItemType for the last data item; isFullSpan checks for it.
     */
    private static final int ADD_VIEW_TYPE = -1111;

    /**
     * 0 turns the last row into the add tile; any other value shows it as a normal menu tile.
     */
    private int addMode = 0;

    public HomeMenuAdapter(Context context, int addMode) {
        super(context);
        this.addMode = addMode;
    }

    @Override
    protected void convert(BaseViewHolder holder, HomeMenuInfo item, int position) {
        ConstraintLayout normalLayout = (ConstraintLayout) holder.getView(R.id.cl_nor);
        ConstraintLayout addLayout = (ConstraintLayout) holder.getView(R.id.cl_add);
        ImageView logo = (ImageView) holder.getView(R.id.iv_logo);
        TextView menuName = (TextView) holder.getView(R.id.tv_name);
        TextView redPoint = (TextView) holder.getView(R.id.tv_count);
        // Hidden first so the add tile never shows a badge left from an earlier bind.
        redPoint.setVisibility(View.GONE);

        // the last item is the "add" entry unless the adapter is in add mode
        if (position == getItemCount() - 1 && addMode == 0) {
            normalLayout.setVisibility(View.GONE);
            addLayout.setVisibility(View.VISIBLE);
        } else {
            normalLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);

            logo.setImageResource(item.iconId);
            menuName.setText(item.menuName);

            // Zero or below hides the badge; a count of 3 shows the text 3.
            if (item.newCount > 0){
                redPoint.setText(String.valueOf(item.newCount));
                redPoint.setVisibility(View.VISIBLE);
            }else {
                redPoint.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemType(int i) {
        // The size guard keeps an empty list from matching index -1. With three items, index 2
        // gets ADD_VIEW_TYPE whatever addMode is.
        if (data.size() > 0) {
            if (i == data.size() - 1) {
                return ADD_VIEW_TYPE;
            }
        }

        return super.getItemType(i);
    }

    @Override
    protected boolean isFullSpan(RecyclerView.ViewHolder holder) {
        return super.isFullSpan(holder) || holder.getItemViewType() == ADD_VIEW_TYPE;
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.item_home_page_normal;
    }
}
