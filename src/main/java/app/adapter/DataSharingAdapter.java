/*
 * Lists DataSharingInfo entries, each with a name, a shared-file icon and a read-only checkbox,
 * and always adds a footer that shows the end marker.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.DataSharingInfo;

public class DataSharingAdapter extends RecyclerBaseAdapter<DataSharingInfo> {

    public DataSharingAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);

    }

    @Override
    protected void convert(BaseViewHolder holder, DataSharingInfo dataSharingInfo, int position) {
        holder.setText(R.id.title, dataSharingInfo.name);
        CheckBox checkBox = (CheckBox) holder.getView(R.id.checkbox);
        // Disabled so taps don't toggle it; its state comes only from the item's fields.
        checkBox.setEnabled(false);
        // The entry with id 1 never shows a box or a check, even in edit mode. Other entries show
        // the box only while isEdit is true, checked according to isCheck.
        checkBox.setVisibility((dataSharingInfo.id != 1 && dataSharingInfo.isEdit) ? View.VISIBLE : View.GONE);
        checkBox.setChecked(dataSharingInfo.id == 1 ? false : dataSharingInfo.isCheck);


        ImageView iconIv = (ImageView) holder.getView(R.id.iv_tag);
        iconIv.setImageResource(R.mipmap.ic_data_sharing_file);
    }


    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // The footer ignores any loading state: tv_end is always shown and tv_more always hidden.
        holder.getView(R.id.tv_end).setVisibility(View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(View.GONE);
    }


    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.adapter_data_sharing;
    }
}
