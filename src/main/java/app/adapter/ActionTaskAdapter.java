/*
 * Builds task rows whose body is a variable list of fields. Each field is inflated from a child
 * layout into ll_content and rendered by its type code. Type 0 shows the raw content and type 1
 * shows the content through DateUtils.formatDateMinute. Type 2 shows a TagFlowLayout of people,
 * and tapping a tag opens a CallPhoneDialog with that person's name and phone. The title line is
 * hidden when the title is empty, and the footer always shows the end label.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.ActionTaskList;
import com.tornerel.trafficpolice.dialog.CallPhoneDialog;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.List;

public class ActionTaskAdapter extends RecyclerBaseAdapter<ActionTaskList> {
    public ActionTaskAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int type) {
        return R.layout.management_detail_action_item;
    }

    @Override
    protected void convert(BaseViewHolder holder, ActionTaskList item, int position) {
        // An empty or null title hides the whole line, so no bare title prefix is shown.
        if (TextUtils.isEmpty(item.taskTitle)) {
            holder.getView(R.id.tv_task_title).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.tv_task_title).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_task_title, context.getString(R.string.title) + item.taskTitle);
        }

        // ll_content is cleared and one child is inflated per entry, so a recycled row shows
        // neither old fields nor another task's.
        ((LinearLayout)holder.getView(R.id.ll_content)).removeAllViews();
        // A null or empty field list leaves ll_content empty after the clear above.
        if (item.taskShowList != null && item.taskShowList.size() > 0) {
            for (int i = 0; i < item.taskShowList.size(); i++) {
                // The child is inflated without a parent and is attached by the addView call
                // below.
                View contentchild = inflater.inflate(R.layout.management_detail_action_item_item, null);
                TextView typeTitle = (TextView) contentchild.findViewById(R.id.type_title);
                TextView typeContent = (TextView) contentchild.findViewById(R.id.type_content);
                TagFlowLayout tagFlowLayout = (TagFlowLayout) contentchild.findViewById(R.id.type_tag_name);
                ((LinearLayout)holder.getView(R.id.ll_content)).addView(contentchild);
                final ActionTaskList.TaskShowList taskShowList = item.taskShowList.get(i);
                // A type code other than 0, 1 or 2 still leaves an attached child, with its views
                // as the layout defines them.
                switch (taskShowList.type) {
                    case 0:
                        typeContent.setVisibility(View.VISIBLE);
                        tagFlowLayout.setVisibility(View.GONE);
                        typeTitle.setText(taskShowList.name + ":");
                        typeContent.setText(taskShowList.content);
                        break;
                    case 1:
                        typeContent.setVisibility(View.VISIBLE);
                        tagFlowLayout.setVisibility(View.GONE);
                        typeTitle.setText(taskShowList.name + ":");
                        typeContent.setText(DateUtils.formatDateMinute(taskShowList.content));
                        break;
                    case 2:
                        typeContent.setVisibility(View.GONE);
                        tagFlowLayout.setVisibility(View.VISIBLE);
                        typeTitle.setText(taskShowList.name + ":");
                        final List<ActionTaskList.TaskShowList.PeopleArr> people = taskShowList.peopleArr;
                        bindTags(tagFlowLayout, people);
                        break;
                }
            }
        }
    }

    /**
     * Gives a freshly inflated tag layout its click listener and its adapter, both built on the
     * same people list. The click position therefore indexes that list: tapping tag i dials person
     * i.
     */
    private void bindTags(TagFlowLayout tagFlowLayout, final List<ActionTaskList.TaskShowList.PeopleArr> people) {
        final TagFlowLayout layout = tagFlowLayout;
        layout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener(){
                    @Override
                    public boolean onTagClick(View view, int position, FlowLayout parent) {
                        new CallPhoneDialog(context, people.get(position).userName, people.get(position).userPhone).show();
                        // Returning true marks the tap as handled by this listener.
                        return true;
                    }
                }
        );
        layout.setAdapter(new TagAdapter<ActionTaskList.TaskShowList.PeopleArr>(people) {
            @Override
            public View getView(FlowLayout parent, int position, ActionTaskList.TaskShowList.PeopleArr s) {
                // The tag is inflated with the flow layout as parent for its layout params, but it
                // is not attached here because attachToRoot is false.
                TextView tv = (TextView) inflater.inflate(R.layout.tv_tag_action_police, layout, false);
                // A null or empty user name shows as a blank tag.
                tv.setText(TextUtils.isEmpty(s.userName) ? "" : s.userName);
                return tv;
            }
        });
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // Unlike the other list adapters in this package, this footer ignores footerState and
        // always shows tv_end.
        holder.getView(R.id.tv_end).setVisibility(View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(View.GONE);
    }
}
