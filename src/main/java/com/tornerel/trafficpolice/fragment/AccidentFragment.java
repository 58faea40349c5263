/*
 * Hosts the accident lists as tabs. TabPagerAdapter builds one page for each entry of the
 * accidentList string array under the child fragment manager, and the tab strip is bound to that
 * pager.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import app.adapter.TabPagerAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;

/**
 * Use the {@link AccidentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AccidentFragment extends BaseFragment {

    @FieldOption
    private ViewPager vp_list;

    @FieldOption
    private TabLayout pager_tabs;

    public static AccidentFragment newInstance() {
        return new AccidentFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String[] groups = getResources().getStringArray(R.array.accidentList);
        vp_list.setAdapter(new TabPagerAdapter(getChildFragmentManager(), groups));
        // Binding after setAdapter lets the tab strip take its tab count and titles from the
        // adapter.
        pager_tabs.setupWithViewPager(vp_list);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_accident;
    }
}
