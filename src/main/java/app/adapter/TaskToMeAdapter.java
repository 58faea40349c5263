/*
 * Binds task rows: a header line, a creation time, a status badge, the content and a reply count.
 * showTaskType, fixed for the adapter's life, decides whether the header names the task type or
 * the sender. No footer layout is requested here, and onBindFooter binds nothing.
 */
package app.adapter;

import android.content.Context;
import android.widget.TextView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.TaskToMeList;

public class TaskToMeAdapter extends RecyclerBaseAdapter<TaskToMeList> {

    private boolean showTaskType;

    public TaskToMeAdapter(Context context, boolean showTaskType) {
        super(context);
        this.showTaskType = showTaskType;
    }

    @Override
    protected void convert(BaseViewHolder holder, TaskToMeList taskWork, int position) {
        TextView tvStatus = holder.getView(R.id.tv_status);
        if (showTaskType) {
            String type = "";
            // Types 0 to 3 map to fixed labels; any other type leaves the label empty inside the
            // task_type_name text.
            switch (taskWork.type) {
                case 0:
                    type = "你是我的眼";
                    break;
                case 1:
                    type = "警务任务";
                    break;
                case 2:
                    type = "企业复工助力";
                    break;
                case 3:
                    type = "新冠疫情车辆通行证";
                    break;
            }
            holder.setText(R.id.tv_from, context.getString(R.string.task_type_name, type));
        } else {
            // A null userPolice is passed as "" so the caption never reads null.
            holder.setText(R.id.tv_from, context.getString(R.string.task_form_come_from,
                    taskWork.userPolice == null ? "" : taskWork.userPolice));
        }
        // createTime is formatted to minute precision with the given pattern.
        holder.setText(R.id.tv_time, DateUtils.formatTimestamp(taskWork.createTime, "yyyy-MM-dd HH:mm"));

        // Only the exact string "0" counts as waiting and gets the blue badge. Any other status,
        // null included, shows the grey handled badge. Both branches set the text, background and
        // color, so a recycled row never keeps the other style.
        if (!"0".equals(taskWork.status)) {
            holder.setText(R.id.tv_status, context.getString(R.string.handled));
            tvStatus.setBackgroundResource(R.drawable.bg_white_border_999999_1);
            tvStatus.setTextColor(context.getResources().getColor(R.color.color_999999));
        }else {
            holder.setText(R.id.tv_status, context.getString(R.string.waithandle));
            tvStatus.setBackgroundResource(R.drawable.bg_white_border_3396fc_1);
            tvStatus.setTextColor(context.getResources().getColor(R.color.color_3396fc));
        }
        holder.setText(R.id.tv_content, taskWork.content);
        // replyCount is turned into a string before formatting; for example, 4 becomes "4".
        holder.setText(R.id.tv_num, context.getString(R.string.task_to_me_reply, String.valueOf(taskWork.replyCount)));
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.item_task_me;
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {

    }

}
