/*
 * On every attach, passes each holder that isFullSpan accepts to setFullSpan2. Subclasses can
 * widen the rule by overriding isFullSpan.
 */
package app.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * Adapter whose subclasses pick a view type and layout per item and may let some item types span
 * the whole row of a staggered grid.
 */
public abstract class RecyclerTypedAdapter<T> extends RecyclerBaseAdapter<T> {

    public RecyclerTypedAdapter(Context context) {
        super(context);
    }

    /**
     * Header, footer and empty rows always span the full width.
     */
    protected boolean isFullSpan(RecyclerView.ViewHolder holder) {
        int viewType = holder.getItemViewType();
        // An override that adds its own types keeps the reserved types only if it also calls this
        // version.
        return viewType == TYPE_HEADER || viewType == TYPE_FOOTER || viewType == TYPE_EMPTY_ITEM;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Checked on each attach because a recycled holder may be attached again.
        if (isFullSpan(holder)) {
            setFullSpan2(holder);
        }
    }
}
