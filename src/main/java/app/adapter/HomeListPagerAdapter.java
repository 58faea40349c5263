/*
 * Supplies the home page's tab fragments from a list of HomeListPer entries. The count and the
 * titles come straight from the list, and each entry's fragment code picks the fragment to create.
 * Codes 0 and 1 give AccidentListFragment with argument 0 or 1. Codes 2 and 3 give
 * IllegallListFragment with argument 0 or 1, and code 4 gives VideoListFragment.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.base.fragment.BaseCountPagerAdapter;
import com.tornerel.trafficpolice.bean.HomeListPer;
import com.tornerel.trafficpolice.fragment.AccidentListFragment;
import com.tornerel.trafficpolice.fragment.IllegallListFragment;
import com.tornerel.trafficpolice.fragment.VideoListFragment;

import java.util.List;

public class HomeListPagerAdapter extends BaseCountPagerAdapter {

    /**
     * This is the caller's list itself, not a copy.
     */
    private final List<HomeListPer> pages;

    public HomeListPagerAdapter(FragmentManager fm, List<HomeListPer> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment createFragment(int position) {
        switch (pages.get(position).fragment) {
            case 0:
                return AccidentListFragment.newInstance(0);
            case 1:
                return AccidentListFragment.newInstance(1);
            case 2:
                return IllegallListFragment.newInstance(0);
            case 3:
                return IllegallListFragment.newInstance(1);
            case 4:
                return VideoListFragment.newInstance();
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).name;
    }

}
