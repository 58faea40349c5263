/*
 * Shows AMap POI search results, one row per PoiItem with a fixed search-point icon. The item's
 * title is shown as the name and its snippet as the address line.
 */
package app.adapter;

import android.content.Context;
import android.widget.ImageView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.amap.api.services.core.PoiItem;
import com.tornerel.trafficpolice.R;

public class PoiSearchAdapter extends RecyclerBaseAdapter<PoiItem> {

    public PoiSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected void convert(BaseViewHolder holder, PoiItem poiItem, int position) {
        ImageView iv = (ImageView) holder.getView(R.id.iv_search);
        // The same icon is set on every bind, so all rows look alike apart from their text.
        iv.setImageResource(R.drawable.map_search_point2);
        holder.setText(R.id.tv_name, poiItem.getTitle());
        holder.setText(R.id.tv_address, poiItem.getSnippet());
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.activity_mapsearch_item;
    }
}
