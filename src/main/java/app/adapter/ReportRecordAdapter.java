/*
 * Shows report records in a multi-type list whose only registered item type displays each report's
 * entry time, road, position and violation-type tags in a flow layout. Items arrive wrapped as
 * ListItem, and each one's data field must hold a ReportRecord. The footer switches between an
 * empty view, end text and load-more according to footerState, which the base adapter holds.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.ReportRecord;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import app.recycler.BaseViewHolder;
import app.recycler.ListItem;
import app.recycler.MultiItemRecyclerAdapter;
import app.util.DateUtils;

/**
 * 上报记录适配类
 */
public class ReportRecordAdapter extends MultiItemRecyclerAdapter {
    /**
     * View-type ids. Only TYPE_ITEM is registered as an item layout. TYPE_EMPTY and TYPE_ITEM are
     * also compared with footerState to choose the footer state.
     */
    public final static int TYPE_ITEM = 1;
    public final static int TYPE_EMPTY = 2;
    public final static int TYPE_LOADING = 3;
    private Context context;
    /**
     * Created once from the constructor's context and reused to inflate every tag view.
     */
    private LayoutInflater inflater;

    public ReportRecordAdapter(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Rows of view type TYPE_ITEM use this layout; the footer layout is attached right after
        // it.
        addItemType(TYPE_ITEM, R.layout.item_report_record);
        showFooter(R.layout.fragment_task_footer);
    }

    @Override
    protected void convert(BaseViewHolder holder, ListItem item, int position) {
        // The cast happens before the view-type check, so every item handed to this adapter must
        // carry a ReportRecord in its data field.
        ReportRecord bean = (ReportRecord) item.data;
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case TYPE_ITEM:
                // entryDate is treated as epoch milliseconds and formatted to the minute with a
                // four-digit year.
                holder.setText(R.id.btn_title, DateUtils.formatMillis("yyyy-MM-dd HH:mm", bean.entryDate));
                holder.setText(R.id.tv_plateSection, bean.road);

                holder.setText(R.id.tv_address, bean.position);
                final TagFlowLayout tagLayout = holder.getView(R.id.tag);

                //Flow布局
                if (!TextUtils.isEmpty(bean.illegalType)) {
                    // A new TagAdapter is set on every bind, so the tags always match this row's
                    // record. A null or empty illegalType hides the whole tag area instead.
                    tagLayout.setVisibility(View.VISIBLE);
                    tagLayout.setAdapter(new TagAdapter<String>(splitIllegalTypes(bean.illegalType)) {
                        @Override
                        public View getView(FlowLayout parent, int position, String o) {
                            // The tag is inflated with tagLayout as its parent for layout
                            // parameters but not attached to it; TagFlowLayout adds the returned
                            // view itself.
                            TextView tv = (TextView) inflater.inflate(R.layout.tv_tag_report, tagLayout, false);
                            tv.setText(o);
                            return tv;
                        }
                    });
                } else {
                    tagLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Splits on commas and keeps the original order. For example, "A,B,,C" gives A, B, an empty
     * string and C, because String.split keeps inner empty parts and drops only trailing ones.
     * Null or empty input gives an empty list.
     */
    private List<String> splitIllegalTypes(String content) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(content)) {
            String[] arr = content.split(",");
            for (String str : arr) {
                list.add(str);
            }
        }
        return list;
    }


    /**
     * footerState selects the footer: TYPE_EMPTY shows the empty view, TYPE_ITEM shows the end
     * text, and any other value shows the load-more text.
     */
    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        switch (footerState) {
            case TYPE_EMPTY:
                holder.getView(R.id.tv_end).setVisibility(View.GONE);
                holder.getView(R.id.tv_more).setVisibility(View.GONE);
                holder.getView(R.id.ll_empty).setVisibility(View.VISIBLE);
                break;
            case TYPE_ITEM:
                holder.getView(R.id.tv_end).setVisibility(View.VISIBLE);
                holder.getView(R.id.tv_more).setVisibility(View.GONE);
                holder.getView(R.id.ll_empty).setVisibility(View.GONE);
                break;
            default:
                holder.getView(R.id.tv_end).setVisibility(View.GONE);
                holder.getView(R.id.tv_more).setVisibility(View.VISIBLE);
                holder.getView(R.id.ll_empty).setVisibility(View.GONE);
                break;

        }

    }

}
