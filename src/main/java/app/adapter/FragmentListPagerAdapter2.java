/*
 * Pages a fragment list owned by the caller and titles each page by its 1-based position. The
 * field is the very list passed in, so addFragment and removeFragment also change the caller's
 * list, and each call then notifies the pager.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.base.fragment.BaseCountPagerAdapter;

import java.util.List;

public class FragmentListPagerAdapter2 extends BaseCountPagerAdapter{
    private List<Fragment> fragments;

    public FragmentListPagerAdapter2(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 is titled "1" and position 2 is titled "3".
        return String.valueOf(position + 1);
    }

    // add fragment
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    public void removeFragment(int position){
        // An index outside the list throws IndexOutOfBoundsException before any notification is
        // sent.
        fragments.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every page makes the pager drop and recreate all pages on
        // each notifyDataSetChanged, so pages after a removed one move to their new positions.
        return POSITION_NONE;
    }
}
