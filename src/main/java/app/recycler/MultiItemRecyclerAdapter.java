/*
 * Maps each row's ListItem.type to a layout through a SparseIntArray that subclasses fill with
 * addItemType. The lookup is returned from the base class's getItemLayoutRes hook.
 */
package app.recycler;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.SparseIntArray;

/**
 * Adapter over ListItem rows whose type picks the layout registered for it with addItemType.
 */
public abstract class MultiItemRecyclerAdapter extends RecyclerBaseAdapter<ListItem> {
    private final SparseIntArray layouts = new SparseIntArray();

    public MultiItemRecyclerAdapter(Context context) {
        super(context);
    }

    /**
     * type must not be one of the reserved RecyclerBaseAdapter types.
     */
    protected void addItemType(int type, @LayoutRes int layoutRes) {
        // Registering a type again replaces its layout.
        layouts.put(type, layoutRes);
    }

    @Override
    public int getItemType(int position) {
        // The view type comes straight from the ListItem at this data position.
        return data.get(position).type;
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        // A type that was never registered returns 0, the SparseIntArray default, rather than a
        // layout id.
        return layouts.get(viewType);
    }
}
