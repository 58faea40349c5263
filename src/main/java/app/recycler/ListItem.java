/*
 * Plain mutable holder whose public fields are read directly by the adapter.
 */
package app.recycler;

/**
 * One row of a MultiItemRecyclerAdapter: the view type that picks its layout and the data it shows.
 */
public class ListItem {
    public int type;
    public Object data;

    public ListItem(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
