/*
 * Lists queued tasks. Each row shows the task's content text with the task's name inside it
 * coloured, plus a delete icon that reports its view and row position to a listener. The footer
 * always shows the end-of-list text.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.QueueListItem;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

/**
 * 排队任务适配类
 *
 */
public class QueueListAdapter extends RecyclerBaseAdapter<QueueListItem> {

    public QueueListAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.adapter_queue;
    }

    @Override
    protected void convert(final BaseViewHolder holder, final QueueListItem item, final int position) {

        SpannableString content = new SpannableString(item.content);
        // Only the first occurrence of the name is coloured. For example, content "abcXYZ" with
        // name "XYZ" gives nameStart 3, and the span covers indices 3 up to 6, end exclusive.
        int nameStart = item.content.indexOf(item.name);
        content.setSpan(new ForegroundColorSpan(Color.parseColor("#3396FC")), nameStart, nameStart + item.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.setText(R.id.tv_content,content);

        /**
         * 删除
         */
        holder.getView(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so setDeleteListener must be called
                // before any row's delete icon can be tapped.
                deleteListener.onDeleteClick(holder.getView(R.id.iv_delete), position);
            }
        });
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        holder.getView(R.id.tv_end).setVisibility(View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(View.GONE);
    }

    public interface DeleteListener {
        void onDeleteClick(View view, int position);
    }

    private DeleteListener deleteListener;

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }
}
