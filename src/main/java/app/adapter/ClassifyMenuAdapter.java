/*
 * Typed RecyclerView adapter for ClassifyMenuInfo items. It inflates item_home_page_normal for
 * every view type but binds nothing to it, so rows show the layout as inflated. Item types and
 * full-span rules are those of RecyclerTypedAdapter, unchanged.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerTypedAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.MenuInfo;

public class ClassifyMenuAdapter extends RecyclerTypedAdapter<MenuInfo.ClassifyMenuInfo> {
    public ClassifyMenuAdapter(Context context) {
        super(context);
    }

    @Override
    protected void convert(BaseViewHolder holder, MenuInfo.ClassifyMenuInfo item, int position) {
    }

    @Override
    public int getItemType(int i) {
        return super.getItemType(i);
    }

    @Override
    protected boolean isFullSpan(RecyclerView.ViewHolder holder) {
        return super.isFullSpan(holder);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.item_home_page_normal;
    }
}
