/*
 * Shows a queue settings page built from activity_queue_setting, with a return button, a title and
 * a content text. Besides the launch helper, it only runs the base class setup: no field is filled
 * in and no click is handled here.
 */
package com.tornerel.trafficpolice.ui.queueappointment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;

@PageConfig(priority = R.layout.activity_queue_setting)
public class QueueSettingActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    private ImageView iv_return;

    @FieldOption
    private TextView tv_title;

    @FieldOption
    private TextView tv_content;

    public static void launch(Context context) {
        Intent intent = new Intent(context, QueueSettingActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Only the base initialization runs, so this class never sets tv_title or tv_content.
        super.initAfterViews(savedInstanceState);


    }

    @Override
    public void onClick(View view) {

    }
}
