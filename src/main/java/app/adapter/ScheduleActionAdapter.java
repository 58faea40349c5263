/*
 * Shows scheduled action tasks. For each ActionTaskList row, convert sets the title and a status
 * badge, then rebuilds a content area from taskShowList with one inflated sub-view per entry. Each
 * entry's type selects plain text, a formatted time, or a tag flow of people built by bindTags.
 * Tapping a person opens a CallPhoneDialog with that person's name and phone. The footer switches
 * between its end and more views according to footerState.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.ActionTaskList;
import com.tornerel.trafficpolice.dialog.CallPhoneDialog;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.List;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;

public class ScheduleActionAdapter extends RecyclerBaseAdapter<ActionTaskList> {
    public ScheduleActionAdapter(Context context) {
        super(context);
        // The footer layout must hold both tv_end and tv_more, which onBindFooter toggles.
        showFooter(R.layout.fragment_task_footer);
    }


    @Override
    protected void convert(BaseViewHolder holder, ActionTaskList data, int position) {
        // 分配任务名
        if (TextUtils.isEmpty(data.taskTitle)) {
            // INVISIBLE keeps the title's space in the layout, unlike GONE.
            holder.getView(R.id.tv_task_title).setVisibility(View.INVISIBLE);
        } else {
            holder.getView(R.id.tv_task_title).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_task_title, data.taskTitle);
        }

        // 分配任务状态
        TextView tvStatus = (TextView) holder.getView(R.id.tv_status);
        // Only actionStatus 1 and 2 are handled; any other value sets neither text nor background.
        switch (data.actionStatus) {
            case 1: // 进行中
                tvStatus.setText(context.getString(R.string.ongoing));
                tvStatus.setBackgroundResource(R.drawable.shap_schedule_type_gree);
                break;

            case 2:    // 已完成
                tvStatus.setText(context.getString(R.string.completed));
                tvStatus.setBackgroundResource(R.drawable.shap_schedule_type_orange);
                break;

        }
        // 填充multiList项
        ((LinearLayout) holder.getView(R.id.ll_content)).removeAllViews();
        if (data.taskShowList != null && data.taskShowList.size() > 0) {

            for (int i = 0; i < data.taskShowList.size(); i++) {
                // Each entry gets a fresh sub-view inflated without a parent, which is then
                // appended to ll_content, so entries appear in list order.
                View inflate = inflater.inflate(R.layout.management_detail_action_item_item, null);
                TextView typeTitle = (TextView) inflate.findViewById(R.id.type_title);
                TextView typeContent = (TextView) inflate.findViewById(R.id.type_content);
                TagFlowLayout tagLayout = (TagFlowLayout) (inflate.findViewById(R.id.type_tag_name));
                ((LinearLayout) holder.getView(R.id.ll_content)).addView(inflate);
                // 根据对应的type显示对应的视图
                switch (data.taskShowList.get(i).type) {
                    // Type 0 shows the content as is, type 1 passes it through formatDateMinute,
                    // and type 2 hides the text and shows people as tags; any other type leaves
                    // the sub-view with its layout defaults and no title.
                    case 0:
                        typeContent.setVisibility(View.VISIBLE);
                        tagLayout.setVisibility(View.GONE);
                        typeTitle.setText(data.taskShowList.get(i).name + ":");
                        typeContent.setText(data.taskShowList.get(i).content);
                        break;
                    case 1: //时间
                        typeContent.setVisibility(View.VISIBLE);
                        tagLayout.setVisibility(View.GONE);
                        typeTitle.setText(data.taskShowList.get(i).name + ":");
                        typeContent.setText(DateUtils.formatDateMinute(data.taskShowList.get(i).content));
                        break;
                    case 2: //人员列表
                        typeContent.setVisibility(View.GONE);
                        tagLayout.setVisibility(View.VISIBLE);
                        typeTitle.setText(data.taskShowList.get(i).name + ":");
                        final List<ActionTaskList.TaskShowList.PeopleArr> peoples = data.taskShowList.get(i).peopleArr;
                        bindTags(tagLayout, peoples);
                        break;
                }
            }
        }
    }


    /**
     * 配置tab标签
     *
     * @param layout (tab容器)
     * @param peoples (tab参数)
     */
    private void bindTags(TagFlowLayout layout, final List<ActionTaskList.TaskShowList.PeopleArr> peoples) {
        // tag标签点击
        layout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // position is the tag's index in peoples, the same list the TagAdapter below is
                // built from, so the dialog receives the tapped person's name and phone.
                new CallPhoneDialog(context, peoples.get(position).userName, peoples.get(position).userPhone).show();
                return true;
            }
        });

        layout.setAdapter(new TagAdapter<ActionTaskList.TaskShowList.PeopleArr>(peoples) {
            @Override
            public View getView(FlowLayout parent, int position, ActionTaskList.TaskShowList.PeopleArr bean) {
                TextView tv = (TextView) inflater.inflate(R.layout.tv_tag_action_police, layout, false);
                // A null or empty userName is shown as an empty string.
                tv.setText(TextUtils.isEmpty(bean.userName) ? "" : bean.userName);
                return tv;
            }
        });
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // These two lines are opposite: tv_end shows when footerState is non-zero and tv_more
        // shows when it is zero.
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.item_schedule_action;
    }
}
