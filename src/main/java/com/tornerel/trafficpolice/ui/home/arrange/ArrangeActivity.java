/*
 * Shows the duty arrangement screen in the same way as the action screen. open starts it with an
 * intent carrying no extras, and bindViews pauses the alarm player, titles the bar with
 * main_arrange and places a new DutyFragment under the tag "arrange". The return icon finishes it.
 */
package com.tornerel.trafficpolice.ui.home.arrange;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.AlarmPlayer;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseFragmentActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.fragment.main.DutyFragment;

@PageConfig(order = R.layout.base_actionbar2)
public class ArrangeActivity extends BaseFragmentActivity {
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption
    private TextView tv_title;

    public static void open(Context context) {
        Intent intent = new Intent(context, ArrangeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void bindViews(View view) {
        // Runs first so the base class can finish its binding before tv_title is used; nothing in
        // this class assigns that field.
        super.bindViews(view);
        AlarmPlayer.getInstance(this).pause();
        tv_title.setText(R.string.main_arrange);
        replaceFragment(DutyFragment.newInstance(), "arrange");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }

}
