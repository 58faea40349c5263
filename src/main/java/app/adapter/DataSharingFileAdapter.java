/*
 * Lists DataSharingInfo files, each with a name, an icon chosen by dataType, a line naming the
 * department that can see it, and a read-only checkbox shown in edit mode. A footer always shows
 * the end marker.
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

public class DataSharingFileAdapter extends RecyclerBaseAdapter<DataSharingInfo> {

    public DataSharingFileAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);

    }

    @Override
    protected void convert(BaseViewHolder holder, DataSharingInfo dataSharingInfo, int position) {
        holder.setText(R.id.title, dataSharingInfo.name);
        CheckBox checkBox = (CheckBox) holder.getView(R.id.checkbox);
        checkBox.setEnabled(false);
        // No item is exempt here: any item with isEdit true shows its box, checked according to
        // isCheck.
        checkBox.setVisibility((dataSharingInfo.isEdit) ? View.VISIBLE : View.GONE);
        checkBox.setChecked(dataSharingInfo.isCheck);


        ImageView iconIv = (ImageView) holder.getView(R.id.iv_tag);
        // Only the exact string IMG picks the image icon; any other value gets the text icon.
        // dataType is dereferenced, so it must not be null.
        if (dataSharingInfo.dataType.equals("IMG")) {
            iconIv.setImageResource(R.mipmap.ic_data_sharing_img);
        } else {
            iconIv.setImageResource(R.mipmap.ic_data_sharing_text);
        }
        // Appends a fixed suffix to departmentName; by Java string concatenation, a null
        // departmentName prints as the text null.
        holder.setText(R.id.see, dataSharingInfo.departmentName + "可见");
    }


    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        holder.getView(R.id.tv_end).setVisibility(View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(View.GONE);
    }


    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.adapter_data_sharing_file;
    }
}
