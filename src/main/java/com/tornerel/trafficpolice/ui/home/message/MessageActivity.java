/*
 * Shows the notice list under the standard action bar: bindViews sets the title and places a
 * NoticeFragment, and the back arrow finishes the activity.
 */
package com.tornerel.trafficpolice.ui.home.message;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseFragmentActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.fragment.main.NoticeFragment;

/**
 * 消息
 */
@PageConfig(order = R.layout.base_actionbar2)
public class MessageActivity extends BaseFragmentActivity {

    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private ImageView iv_return;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, MessageActivity.class));
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        tv_title.setText(R.string.main_message);
        // Puts a new NoticeFragment into the container under the tag "message" each time the views
        // are bound.
        replaceFragment(NoticeFragment.newInstance(), "message");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_return:
                finish();
                break;
        }
    }
}
