/*
 * Supplies the personal-area tabs: duty, task, record and upload fragments in that order, titled
 * by the caller's array whose length sets the page count. When the base adapter reports a selected
 * page, only the duty fragment receives an onTabSelected call.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.base.fragment.BaseCountPagerAdapter;
import com.tornerel.trafficpolice.fragment.MineDutyFragment;
import com.tornerel.trafficpolice.fragment.MineRecordFragment;
import com.tornerel.trafficpolice.fragment.MineTaskFragment;
import com.tornerel.trafficpolice.fragment.MineUpLoadFragment;

public class MinePagerAdapter extends BaseCountPagerAdapter {

    private final String[] pageTitles;

    public MinePagerAdapter(FragmentManager manager, String[] pageTitles) {
        super(manager);
        // Titles are indexed by position, so the array order must follow the cases in
        // createFragment: index 0 labels the duty page through index 3 the upload page.
        this.pageTitles = pageTitles;
    }

    @Override
    public int getCount() {
        return pageTitles.length;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = MineDutyFragment.newInstance();
                break;
            case 1:
                fragment = MineTaskFragment.newInstance();
                break;
            case 2:
                fragment = MineRecordFragment.newInstance();
                break;
            case 3:
                fragment = MineUpLoadFragment.newInstance();
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }

    @Override
    protected void onFragmentSelected(Fragment fragment) {
        // A detached duty fragment is not attached to the UI, so it is not notified; fragments of
        // the other three types get no notice at all.
        if (fragment instanceof MineDutyFragment && !fragment.isDetached()) {
            ((MineDutyFragment) fragment).onTabSelected();
        }
    }

}
