/*
 * Hosts the task screen: bindViews sets the title and places a new TaskFragment under the tag
 * "task", and the return icon closes the activity.
 */
package com.tornerel.trafficpolice.ui.home.task;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseFragmentActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.fragment.main.TaskFragment;

@PageConfig(order = R.layout.base_actionbar2)
public class TaskActivity extends BaseFragmentActivity {

    @FieldOption(required = true)
    private ImageView iv_return;

    @FieldOption
    private TextView tv_title;

    /**
     * Opens the screen without extras; the fragment is created fresh in bindViews, so nothing is
     * carried in.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TaskActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        tv_title.setText(R.string.task);

        replaceFragment(TaskFragment.newInstance(), "task");
    }

    @Override
    public void onClick(View v) {
        // Only the return icon is handled; any other clicked id falls to default and does nothing.
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            default:
                break;
        }
    }
}
