/*
 * Shows a task's contact line and content text. The child views are looked up once in
 * onFinishInflate, so bindData works only after inflation. Type 0 shows the name and phone line,
 * type 1 hides it, and any other type leaves that line's visibility and text as they were.
 */
package com.tornerel.trafficpolice.ui.task.detailtype;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.TaskToMeList;

public class TaskDetailContentNormal extends LinearLayout {
    TextView namePhoneView;
    TextView contentView;

    public TaskDetailContentNormal(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        namePhoneView = (TextView) findViewById(R.id.tv_name_phone);
        contentView = (TextView) findViewById(R.id.tv_content);
    }

    public void bindData(TaskToMeList list) {
        if (list.type == 0) {
            namePhoneView.setVisibility(View.VISIBLE);
            // With name "A" and phone "123" the text is "A\t123". A null name also drops its tab,
            // which leaves just "123".
            namePhoneView.setText((list.complaintName == null ? "" : list.complaintName + "\t") + (list.complaintPhone == null ? "" : list.complaintPhone));
        }else if(list.type == 1){
            namePhoneView.setVisibility(GONE);
        }
        contentView.setText(list.content);
    }
}
