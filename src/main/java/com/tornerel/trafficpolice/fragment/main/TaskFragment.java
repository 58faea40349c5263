package com.tornerel.trafficpolice.fragment.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.adapter.TaskPagerAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.base.fragment.FragmentFrameLayout;

import java.util.Calendar;

/**
 * Two-page task view switched by radio buttons. Page 0 belongs to rb_to_me and page 1 to
 * rb_from_me, each with its own underline view.
 */
public class TaskFragment
        extends BaseFragment
        implements RadioGroup.OnCheckedChangeListener {

    @FieldOption TextView tv_title;
    @FieldOption FragmentFrameLayout ffl_fragment;
    @FieldOption RadioButton rb_to_me, rb_from_me;
    @FieldOption RadioGroup rg_type;
    @FieldOption View v_to_me_line, v_from_me_line;
    TaskPagerAdapter adapter;

    public static TaskFragment newInstance() {
        return new TaskFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calendar.MONTH is zero-based, so 1 is added: March reads as 2 and shows as 3月. The title
        // is set once and does not change if the month rolls over while shown.
        tv_title.setText(Calendar.getInstance().get(Calendar.YEAR) + "年" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "月");
        adapter = new TaskPagerAdapter(getChildFragmentManager());
        ffl_fragment.setFrameAdapter(adapter);
        ffl_fragment.setCurrentItem(0);
        // The listener is attached last; page 0 is selected directly rather than through a radio
        // change.
        rg_type.setOnCheckedChangeListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_task;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Exactly one underline is visible, the one under the checked button.
        switch (checkedId) {
            case R.id.rb_to_me: {
                ffl_fragment.setCurrentItem(0);
                v_to_me_line.setVisibility(View.VISIBLE);
                v_from_me_line.setVisibility(View.INVISIBLE);
            }
            break;
            case R.id.rb_from_me: {
                ffl_fragment.setCurrentItem(1);
                v_to_me_line.setVisibility(View.INVISIBLE);
                v_from_me_line.setVisibility(View.VISIBLE);
            }
            break;
        }
    }
}
