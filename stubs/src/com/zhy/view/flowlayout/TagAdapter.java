/*
 * Small stand-in for the FlowLayout library (com.zhy:flowlayout-lib), written for this app: the
 * data source of a TagFlowLayout. It makes one view per item and tells its layout to rebuild the
 * tags when notifyDataChanged() is called.
 */
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.List;

public abstract class TagAdapter<T> {

    private final List<T> datas;
    private TagFlowLayout layout;

    /**
     * Only a List is taken here; the library's adapter also accepts an array.
     */
    public TagAdapter(List<T> datas) {
        this.datas = datas;
    }

    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public void notifyDataChanged() {
        if (layout != null) {
            layout.changeAdapter();
        }
    }

    void attach(TagFlowLayout layout) {
        this.layout = layout;
    }
}
