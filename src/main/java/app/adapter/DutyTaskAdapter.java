/*
 * Binds a mixed list of header rows, duty task rows and empty-state rows, each registered with its
 * own layout, and adds a footer whose look follows footerState. For each row the view type decides
 * how item.data is read: a String for header and empty rows, a DutyTask for task rows. Rows are
 * ListItem values tagged with the type constants below.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.DutyTask;

import app.recycler.BaseViewHolder;
import app.recycler.ListItem;
import app.recycler.MultiItemRecyclerAdapter;
import app.util.DateUtils;

public class DutyTaskAdapter extends MultiItemRecyclerAdapter {

    /**
     * View type ids passed to addItemType, each mapped to one layout; convert casts item.data to
     * String for TYPE_HEADER and TYPE_EMPTY and to DutyTask for TYPE_ITEM, so data of another
     * class throws ClassCastException.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_ITEM = 2;
    public static final int TYPE_EMPTY = 3;

    public DutyTaskAdapter(Context context) {
        super(context);
        addItemType(TYPE_HEADER, R.layout.fragment_task_header);
        addItemType(TYPE_ITEM, R.layout.fragment_task_item);
        addItemType(TYPE_EMPTY, R.layout.fragment_task_empty);
        // Registers the footer layout whose tv_end, tv_more and ll_empty children are toggled in
        // onBindFooter.
        showFooter(R.layout.fragment_task_footer);
    }

    @Override
    protected void convert(BaseViewHolder holder, ListItem item, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_HEADER:
                holder.setText(R.id.tv_header, (String) item.data);
                break;
            case TYPE_ITEM:
                DutyTask dutyTask = (DutyTask) item.data;
                holder.setText(R.id.tv_address, dutyTask.address);
                holder.setText(R.id.tv_name, dutyTask.taskName);
                // arrivalTime is handed to DateUtils.formatDateTime as is; the shown format is
                // decided there.
                holder.setText(R.id.tv_time, DateUtils.formatDateTime(dutyTask.arrivalTime));
                // The cancel marker shows only when taskStatus is 3; any other status uses
                // INVISIBLE, which keeps the marker's space reserved in the row.
                holder.getView(R.id.fl_cancel).setVisibility(dutyTask.taskStatus == 3 ? View.VISIBLE : View.INVISIBLE);
                break;
            case TYPE_EMPTY:
                holder.setText(R.id.tv_empty, (String) item.data);
                break;
        }
    }

    @Override
    protected void onBindFooter(final BaseViewHolder holder) {
        // footerState picks the footer state: 1 shows the end text, 2 shows the empty block,
        // and any other value shows the more text. The default is written first but runs only when
        // neither 1 nor 2 matches.
        switch (footerState) {
            default:
                holder.getView(R.id.tv_end).setVisibility(View.GONE);
                holder.getView(R.id.tv_more).setVisibility(View.VISIBLE);
                holder.getView(R.id.ll_empty).setVisibility(View.GONE);
                break;
            case 1:
                holder.getView(R.id.tv_end).setVisibility(View.VISIBLE);
                holder.getView(R.id.tv_more).setVisibility(View.GONE);
                holder.getView(R.id.ll_empty).setVisibility(View.GONE);
                break;
            case 2:
                holder.getView(R.id.tv_end).setVisibility(View.GONE);
                holder.getView(R.id.tv_more).setVisibility(View.GONE);
                holder.getView(R.id.ll_empty).setVisibility(View.VISIBLE);
                break;
        }
    }
}
