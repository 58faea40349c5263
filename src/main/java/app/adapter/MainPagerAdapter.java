/*
 * Creates the five main screens for a FragmentFrameAdapter: contacts, schedule, home page, notices
 * and mine, at positions 0 to 4. The schedule fragment gets selectedPosition as it stands when
 * that fragment is created, so setSelectedPosition must be called before then to have any effect.
 * When a fragment is selected, it is refreshed if it implements Refreshable and is not detached.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.base.fragment.FragmentFrameAdapter;
import com.tornerel.trafficpolice.fragment.ContactsFragment;
import com.tornerel.trafficpolice.fragment.main.HomePageFragment2;
import com.tornerel.trafficpolice.fragment.main.MineFragment;
import com.tornerel.trafficpolice.fragment.main.NoticeFragment;
import com.tornerel.trafficpolice.fragment.main.ScheduleFragment;

public class MainPagerAdapter extends FragmentFrameAdapter {

	/**
	 * Read only by createFragment, and it is 0 until set.
	 */
	private int selectedPosition;

    public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public Fragment createFragment(int arg0) {
		switch (arg0) {
            case 0:
                return ContactsFragment.newInstance();
            case 1:
                return ScheduleFragment.newInstance(selectedPosition);
            case 2:
				return HomePageFragment2.newInstance();
            case 3:
                return NoticeFragment.newInstance();
            case 4:
                return MineFragment.newInstance();
            default:
                return null;
		}
	}

    @Override
    protected void onFragmentSelected(Fragment fragment) {
        if (fragment instanceof Refreshable && !fragment.isDetached()) {
            ((Refreshable) fragment).refresh();
        }
    }

    @Override
    public int getCount() {
        // This count matches the five positions that createFragment handles.
        return 5;
    }

}
