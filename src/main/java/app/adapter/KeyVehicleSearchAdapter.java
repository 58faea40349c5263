/*
 * Shows key-vehicle search results in one of two modes fixed at construction. Mode 0 lists plate
 * numbers with the text view unselected; any other mode lists selfNo values with the view
 * selected. setData replaces the whole contents and then refreshes the list.
 */
package app.adapter;

import android.content.Context;
import android.widget.TextView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.KeyVehicleSearch;

import java.util.List;

public class KeyVehicleSearchAdapter extends RecyclerBaseAdapter<KeyVehicleSearch> {

    private final int mode;

    public KeyVehicleSearchAdapter(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    protected void convert(BaseViewHolder holder, KeyVehicleSearch item, int position) {
        TextView tvSearch = (TextView) holder.getView(R.id.tv_search);
        // The selected state is set in both branches, so a recycled view always matches the mode.
        if (mode == 0) {
            tvSearch.setText(item.plateNo);
            tvSearch.setSelected(false);
        } else {
            tvSearch.setText(item.selfNo);
            tvSearch.setSelected(true);
        }
    }

    @Override
    protected int getItemLayoutRes(int type) {
        return R.layout.fragment_keycarinfo_search;
    }

    @Override
    public void setData(List<KeyVehicleSearch> data) {
        // The entries are cleared and then copied into the adapter's own list, so later changes to
        // the argument do not reach the adapter. A null argument makes addAll throw
        // NullPointerException.
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

}
