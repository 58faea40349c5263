/*
 * Shows police search results as a list of names, each with an icon chosen by the result's type.
 * The list ends with a footer that always shows the end-of-list text and never the load-more text.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.CommandSearchPolice;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

/**
 * 指挥警员搜索结果
 */
public class CommandSearchPoliceAdapter extends RecyclerBaseAdapter<CommandSearchPolice>{


    public CommandSearchPoliceAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.adapter_police_search;
    }

    @Override
    protected void convert(BaseViewHolder holder, CommandSearchPolice item, int position) {
        ImageView iv = holder.getView(R.id.iv_tag);
        holder.setText(R.id.tv_name,item.userName);
        // Types 1, 2 and 3 each set their own icon. Any other type sets no image, so the view
        // keeps whatever image it last showed.
        switch (item.type){
            case 1://人员
                iv.setImageResource(R.mipmap.ic_police_distribution_people);
                break;
            case 2://警车
                iv.setImageResource(R.mipmap.ic_police_distribution_car);
                break;
            case 3://定位坐标
                iv.setImageResource(R.mipmap.ic_search_location);
                break;
        }



    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // Ignores any footer state: the end text is always visible and load-more is always hidden.
        holder.getView(R.id.tv_end).setVisibility(View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(View.GONE);
    }

}
