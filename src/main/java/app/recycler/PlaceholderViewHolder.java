/*
 * Adds no behaviour to BaseViewHolder; only the type differs.
 */
package app.recycler;

import android.view.View;

/**
 * Holder for the header, footer and empty rows of RecyclerBaseAdapter, which carry no data item.
 */
public class PlaceholderViewHolder extends BaseViewHolder {

    public PlaceholderViewHolder(View itemView) {
        super(itemView);
    }
}
