package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.base.fragment.BaseCountPagerAdapter;
import com.tornerel.trafficpolice.fragment.AlarmRecordFragment;
import com.tornerel.trafficpolice.fragment.KeyCarFragment;
import com.tornerel.trafficpolice.fragment.ReportRecordFragment;
import com.tornerel.trafficpolice.fragment.TrafficInfoFragment;

/**
 * getCount follows titles, but createFragment knows only positions 0 to 3, so titles must hold at
 * most four entries in that page order.
 */
public class KeyCarPagerAdapter extends BaseCountPagerAdapter {
    private final String[] titles;

    public KeyCarPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return KeyCarFragment.newInstance();
            case 1:
                return TrafficInfoFragment.newInstance();
            case 2:
                return ReportRecordFragment.newInstance();
            case 3:
                return AlarmRecordFragment.newInstance();
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are indexed by page position, so their order must match the switch in
        // createFragment.
        return titles[position];
    }
}
