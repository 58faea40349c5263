/*
 * Hosts a TabLayout bound to a ViewPager whose pages come from MinePagerAdapter, with tab titles
 * from the mineList string array. refresh() forwards to the first page's onTabSelected when that
 * page is a MineDutyFragment that is still attached, so the duty calendar can catch up with the
 * current date.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import app.adapter.MinePagerAdapter;
import app.adapter.Refreshable;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;

public class MineFragment extends BaseFragment implements Refreshable {

    @FieldOption
    private TabLayout pager_tabs;
    @FieldOption
    private ViewPager vp_list;

    private MinePagerAdapter adapter;

    public static MineFragment newInstance() {

        return new MineFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String[] mineList = getResources().getStringArray(R.array.mineList);
        adapter = new MinePagerAdapter(getChildFragmentManager(), mineList);
        vp_list.setAdapter(adapter);
        pager_tabs.setupWithViewPager(vp_list);
    }

    @Override
    public void refresh() {
        // Returns early if refresh is called before onViewCreated has built the adapter.
        if (adapter == null) {
            return;
        }

        // Only page 0 is checked. The instanceof test also rejects null, for example when the page
        // has not been created yet.
        Fragment fragment = adapter.getFragment(vp_list, 0);
        if (fragment instanceof MineDutyFragment && !fragment.isDetached()) {
            MineDutyFragment f = (MineDutyFragment) fragment;
            f.onTabSelected();
        }
    }
}
