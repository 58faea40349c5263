/*
 * Provides the three pages of the main screen in a fixed order, duty, action and task, each
 * created as a new fragment through its factory method.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.base.fragment.FragmentFrameAdapter;
import com.tornerel.trafficpolice.fragment.main.ActionFragment;
import com.tornerel.trafficpolice.fragment.main.DutyFragment;
import com.tornerel.trafficpolice.fragment.main.TaskFragment;

/**
 * 首页fragment适配类
 */
public class MainFragmentPagerAdapter extends FragmentFrameAdapter {


    public MainFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 3;
    }


    @Override
    public Fragment createFragment(int i) {
        // Any index outside 0 to 2 returns null; getCount keeps the pager from asking for one.
        switch (i) {
            case 0:
                return DutyFragment.newInstance();
            case 1:
                return ActionFragment.newInstance();
            case 2:
                return TaskFragment.newInstance();
            default:
                return null;
        }
    }
}
