/*
 * Serves a two-page pager: position 0 creates TaskToMeFragment and position 1 creates
 * TaskFromMeFragment, each through its newInstance factory.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.base.fragment.FragmentFrameAdapter;
import com.tornerel.trafficpolice.fragment.main.TaskFromMeFragment;
import com.tornerel.trafficpolice.fragment.main.TaskToMeFragment;

public class TaskPagerAdapter extends FragmentFrameAdapter {
    public TaskPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return TaskToMeFragment.newInstance();
            case 1:
                return TaskFromMeFragment.newInstance();
        }
        return null;
    }

    @Override
    public int getCount() {
        // Fixed at two to match the cases in createFragment; any other position yields null.
        return 2;
    }
}
