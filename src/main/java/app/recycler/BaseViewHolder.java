/*
 * Extends the RecyclerView holder with a per-holder cache from view id to view, filled lazily by
 * getView. The setText helpers use that cache to reach their TextViews. The holder also carries a
 * free tag object, kept in its own field apart from the item view's tag.
 */
package app.recycler;

import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * ViewHolder that caches the views it has looked up by id, so each row pays for findViewById only
 * once per id.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * SparseArray avoids boxing the int keys. The cache lives as long as the holder, which keeps
     * the same item view.
     */
    private final SparseArray<View> views = new SparseArray<>();
    private Object tag;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Returns the view with this id inside the item view, or null if there is none.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(@IdRes int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            // A missing id stores null, so the next call for that id searches the item view again.
            views.put(viewId, view);
        }
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // where the result is assigned.
        return (T) view;
    }

    public void setText(@IdRes int viewId, CharSequence text) {
        // Throws NullPointerException when the item view has no view with this id.
        TextView textView = getView(viewId);
        textView.setText(text);
    }

    public void setText(@IdRes int viewId, @StringRes int textRes) {
        TextView textView = getView(viewId);
        textView.setText(textRes);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
