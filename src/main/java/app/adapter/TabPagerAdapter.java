/*
 * Pager over tabs whose count is the titles length, mapping each of five fixed positions to an
 * accident list or illegal list fragment.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.base.fragment.BaseCountPagerAdapter;
import com.tornerel.trafficpolice.fragment.AccidentListFragment;
import com.tornerel.trafficpolice.fragment.IllegallListFragment;

public class TabPagerAdapter extends BaseCountPagerAdapter {
    private final String[] titles;

    public TabPagerAdapter(FragmentManager manager, String[] titles) {
        super(manager);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment createFragment(int position) {
        // Positions 0 and 1 are accident lists with argument 0 and 1, and 2 and 4 are illegal
        // lists with 0 and 1. Position 3 is an illegal list with 0 and type 1002. Any other
        // position returns null, so titles should hold at most five entries.
        switch (position) {
            case 0:
                return AccidentListFragment.newInstance(0);
            case 1:
                return AccidentListFragment.newInstance(1);
            case 2:
                return IllegallListFragment.newInstance(0);
            case 3:
                return IllegallListFragment.newInstanceWithType(0, 1002);
            case 4:
                return IllegallListFragment.newInstance(1);
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
