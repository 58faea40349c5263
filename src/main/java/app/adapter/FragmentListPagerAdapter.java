/*
 * Serves a fixed list of ready-made fragments to a pager: page i is the fragment at index i, and
 * the page count is the list size.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.base.fragment.FragmentFrameAdapter;

import java.util.List;

/**
 * Function: 为fragment的viewpager设计的adapter
 */

public class FragmentListPagerAdapter extends FragmentFrameAdapter{

    private List<Fragment> fragments2;

    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // Keeps the caller's list itself, not a copy, so later edits to it change what
        // createFragment and getCount return.
        this.fragments2 = fragments;
    }

    @Override
    public Fragment createFragment(int position) {
        return fragments2.get(position);
    }

    @Override
    public int getCount() {
        return fragments2.size();
    }
}
