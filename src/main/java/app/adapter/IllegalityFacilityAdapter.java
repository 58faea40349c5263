/*
 * Fills item_illegality_layout rows from IllegalityInfo items with the facility, date and site
 * text, and adds no footer. The two-argument constructor passes the list to the base adapter and
 * also keeps it in list, whose size getSize reports.
 */
package app.adapter;

import android.content.Context;
import android.widget.TextView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.IllegalityInfo;

import java.util.List;

public class IllegalityFacilityAdapter extends RecyclerBaseAdapter<IllegalityInfo> {

    /**
     * This field is set only by the two-argument constructor.
     */
    List<IllegalityInfo> list;


    public IllegalityFacilityAdapter(Context context) {
        super(context);
    }

    public IllegalityFacilityAdapter(Context context, List<IllegalityInfo> list) {
        super(context, list);
        this.list = list;
    }

    public int getSize() {
        return list.size();
    }

    @Override
    protected void convert(BaseViewHolder holder, IllegalityInfo item, int position) {
        TextView tv_item_illegality_facility = (TextView) holder.getView(R.id.tv_item_illegality_facility);
        TextView tv_item_illegality_data = (TextView) holder.getView(R.id.tv_item_illegality_data);
        TextView tv_item_illegality_site = (TextView) holder.getView(R.id.tv_item_illegality_site);

        // The three values are shown exactly as returned, with no label prefix or formatting.
        tv_item_illegality_facility.setText(item.getFacility());
        tv_item_illegality_data.setText(item.getFacilityData());
        tv_item_illegality_site.setText(item.getFacilitySite());

    }

    @Override
    protected int getItemLayoutRes(int type) {
        return R.layout.item_illegality_layout;
    }

}
