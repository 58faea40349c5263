/*
 * A two-tab pager for key-vehicle info. The page count and titles come from the titles array, and
 * positions 0 and 1 create KeycarInfoFragment with that position as the argument.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.base.fragment.BaseCountPagerAdapter;
import com.tornerel.trafficpolice.fragment.KeycarInfoFragment;

public class KeycarPagerAdapter extends BaseCountPagerAdapter  {

    private final String[] titles;

	public KeycarPagerAdapter(FragmentManager fm, String[] titles) {
		super(fm);
        this.titles = titles;
	}

	@Override
	public int getCount() {
        return titles.length;
	}

	@Override
	public Fragment createFragment(int arg0) {
		switch (arg0) {
		case 0:
			return KeycarInfoFragment.newInstance(0);
		case 1:
			return KeycarInfoFragment.newInstance(1);
		}
		return null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	
}
