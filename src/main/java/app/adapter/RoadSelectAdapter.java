/*
 * Lists roads to choose from. A CommonBean with isSelect set gets a highlight color and a visible
 * check icon. This adapter only reads that flag; nothing in it changes the selection.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.CommonBean;

public class RoadSelectAdapter extends RecyclerBaseAdapter<CommonBean> {


    public RoadSelectAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayoutRes(int type) {
        return R.layout.dialog_second_road_item;
    }

    @Override
    protected void convert(BaseViewHolder holder, CommonBean item, int position) {
        TextView tvRoad = (TextView) holder.getView(R.id.tv_name);
        ImageView ivSelect = (ImageView) holder.getView(R.id.iv_select);
        tvRoad.setText(item.name);
        if (item.isSelect) {
            tvRoad.setTextColor(getColor2(tvRoad.getContext(), R.color.color_7a0fc));
            ivSelect.setVisibility(View.VISIBLE);
        } else {
            tvRoad.setTextColor(getColor2(tvRoad.getContext(), R.color.color_333333));
            // INVISIBLE rather than GONE keeps the icon's space in the layout whether or not the
            // row is selected.
            ivSelect.setVisibility(View.INVISIBLE);
        }
    }

}
