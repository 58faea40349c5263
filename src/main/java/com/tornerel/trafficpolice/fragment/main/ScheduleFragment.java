package com.tornerel.trafficpolice.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.adapter.MainFragmentPagerAdapter;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.base.fragment.FragmentFrameLayout;
import com.tornerel.trafficpolice.bean.NoticeMsg;
import com.tornerel.trafficpolice.receiver.PushReceiver;

/**
 * 任务／行动／勤务
 */
public class ScheduleFragment
        extends BaseFragment
        implements RadioGroup.OnCheckedChangeListener {

    @FieldOption
    FragmentFrameLayout ffl_fragment;
    @FieldOption
    RadioButton rb_task, rb_action, rb_duty;
    @FieldOption
    RadioGroup rg_type;
    MainFragmentPagerAdapter adapter;
    @FieldOption TextView tv_duty_msg, tv_action_msg, tv_task_msg;

    /**
     * type is the starting tab: 0 is duty, 1 is action, anything else is the task tab. It is also
     * used directly as the frame index.
     */
    public static ScheduleFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("position", type);
        ScheduleFragment fragment = new ScheduleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments must come from newInstance, since getArguments() is read directly.
        int position = getArguments().getInt("position");
        adapter = new MainFragmentPagerAdapter(getChildFragmentManager());
        ffl_fragment.setFrameAdapter(adapter);

        // Opening on the duty or action tab clears that tab's push counter.
        if (position == 0) {
            PushReceiver.type100Count = 0;
            rb_duty.setChecked(true);
        } else if (position == 1) {
            PushReceiver.type101Count = 0;
            rb_action.setChecked(true);
        } else {
            rb_task.setChecked(true);
        }
        ffl_fragment.setCurrentItem(position);
        // The listener is attached after the initial check, so that check does not run
        // onCheckedChanged.
        rg_type.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_duty: {
                ffl_fragment.setCurrentItem(0);
                PushReceiver.type100Count = 0;
                updateBadges(PushReceiver.type100Count, PushReceiver.type101Count);
            }
            break;
            case R.id.rb_action: {
                ffl_fragment.setCurrentItem(1);
                PushReceiver.type101Count = 0;
                updateBadges(PushReceiver.type100Count, PushReceiver.type101Count);
            }
            break;
            // The task tab has no counter, so it only switches the page.
            case R.id.rb_task: {
                ffl_fragment.setCurrentItem(2);
            }
            break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_schedule;
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{
                "MSG_NOTIFICATION"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("MSG_NOTIFICATION".equals(action) && intent != null && intent.hasExtra("noticeMsg")) {
            NoticeMsg msg = (NoticeMsg)intent.getSerializableExtra("noticeMsg");
            // Only duty (100) and action (101) messages affect the badges.
            if (msg != null && (msg.type == 100 || msg.type == 101)) {
                Logger.log("onReceive msg MsgType");
                // 清零显示小红点
                if (ffl_fragment.getCurrentPosition() == 0) {
                    PushReceiver.type100Count = 0;
                    updateBadges(PushReceiver.type100Count, PushReceiver.type101Count);
                } else if (ffl_fragment.getCurrentPosition() == 1) {
                    PushReceiver.type101Count = 0;
                    updateBadges(PushReceiver.type100Count, PushReceiver.type101Count);
                } else {
                    updateBadges(PushReceiver.type100Count, PushReceiver.type101Count);
                }
            }
        }
    }

    /**
     * A count of 0 or less hides the badge. INVISIBLE rather than GONE keeps its space in the
     * layout.
     */
    private void updateBadges(int dutyCount, int actionCount) {
        if (dutyCount <= 0) {
            tv_duty_msg.setVisibility(View.INVISIBLE);
        } else {
            tv_duty_msg.setVisibility(View.VISIBLE);
        }
        if (actionCount <= 0) {
            tv_action_msg.setVisibility(View.INVISIBLE);
        } else {
            tv_action_msg.setVisibility(View.VISIBLE);
        }
    }

}
