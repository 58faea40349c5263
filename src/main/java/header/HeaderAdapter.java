/*
 * Lets a list draw section headers: getItemId2 groups rows by key, and the two header methods
 * create and bind the header views.
 */
package header;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter whose rows are grouped into sections, each drawn under a section header.
 */
public interface HeaderAdapter {

    /**
     * Section key of the row at this adapter position. Rows with equal keys share one header, and a
     * negative key means the row has none.
     */
    long getItemId2(int position);

    RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);
}
