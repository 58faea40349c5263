/*
 * Shows violation types as a two-level list: TYPE_TITLE rows show only a name, and TYPE_ITEM rows
 * show the point deduction and a checkbox mirroring isChecked. Each item's data must be a
 * CourierIllegalTypeInfo, whatever its type, because it is cast before the switch.
 */
package app.adapter;

import android.content.Context;
import android.widget.CheckBox;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.CourierIllegalTypeInfo;

import app.recycler.BaseViewHolder;
import app.recycler.ListItem;
import app.recycler.MultiItemRecyclerAdapter;

public class CourierIllegalTypeAdapter2 extends MultiItemRecyclerAdapter {
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_ITEM = 2;

    public CourierIllegalTypeAdapter2(Context context) {
        super(context);
        addItemType(TYPE_TITLE, R.layout.adapter_courier_illegal_type_1);
        addItemType(TYPE_ITEM, R.layout.adapter_courier_illegal_type);
        showFooter(R.layout.item_foot_empty);
    }

    @Override
    protected void convert(BaseViewHolder holder, ListItem item, int position) {
        CourierIllegalTypeInfo data = (CourierIllegalTypeInfo) item.data;
        switch (holder.getItemViewType()) {
            case TYPE_TITLE:
                holder.setText(R.id.tv_name, data.illegalName);
                break;

            case TYPE_ITEM:
                // The deduction gets a minus sign in front, so 3 is shown as -3.
                holder.setText(R.id.tv_point, "-" + data.deduction);
                CheckBox checkBox = (CheckBox) holder.getView(R.id.checkbox);
                checkBox.setText(data.illegalName);
                checkBox.setChecked(data.isChecked);
                // The checkbox is disabled, so the list only displays the checked state and the
                // user cannot change it here.
                checkBox.setEnabled(false);
                break;
        }
    }
}
