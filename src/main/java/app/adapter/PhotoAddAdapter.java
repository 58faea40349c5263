/*
 * Manages a photo grid where picked photos appear as thumbnails with a delete mark and an add tile
 * stands for another pick. Both kinds share one layout and differ only in how convert fills it.
 * Removing a photo keeps an add tile at the end of the list.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.tornerel.trafficpolice.R;

import app.recycler.BaseViewHolder;
import app.recycler.ListItem;
import app.recycler.MultiItemRecyclerAdapter;

public class PhotoAddAdapter extends MultiItemRecyclerAdapter {

    public static final int MAX_COUNT = 9;
    public static final int TYPE_ADD = 1;
    public static final int TYPE_PHOTO = 2;

    public PhotoAddAdapter(Context context) {
        super(context);
        addItemType(TYPE_ADD, R.layout.activity_photoadd_item);
        addItemType(TYPE_PHOTO, R.layout.activity_photoadd_item);
        // The list starts with a single add tile; its data 0 is not read by convert.
        data.add(new ListItem(TYPE_ADD, 0));
    }

    @Override
    protected void convert(BaseViewHolder holder, ListItem item, int position) {
        ImageView iv_photo = (ImageView) holder.getView(R.id.iv_photo);
        ImageView iv_delete = (ImageView) holder.getView(R.id.iv_delete);

        switch (holder.getItemViewType()) {
            case TYPE_ADD:
                iv_delete.setVisibility(View.GONE);
                iv_photo.setSelected(false);
                iv_photo.setImageResource(R.drawable.photo_add);
                iv_photo.setScaleType(ImageView.ScaleType.CENTER);
                break;
            case TYPE_PHOTO:
                String url = (String) item.data;
                iv_delete.setVisibility(View.VISIBLE);
                iv_photo.setSelected(true);
                // item.data for photo rows is a path or URL string loaded by Glide with fitCenter.
                com.bumptech.glide.Glide.with(context).load(url).fitCenter().into(iv_photo);
                break;
        }
    }

    @Override
    public void remove(int position) {
        data.remove(position);
        // If the last item is not the add tile, one is appended and the whole list refreshed;
        // otherwise only the removed row is animated, shifted by the header count. Example:
        // [photo, photo, add] with remove(0) gives [photo, add] and notifyItemRemoved(0 +
        // headers).
        if (data.get(data.size() - 1).type != TYPE_ADD) {
            data.add(new ListItem(TYPE_ADD, 0));
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position + getHeaderCount());
        }
    }

}
