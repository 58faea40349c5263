/*
 * Supplies the three tabs of an accident's detail screen from one AccidentDetailRemark: the detail
 * page, a handling page and the remarks list. The tab count and the titles come from the
 * accidentHandle string array, while getItem picks the fragment by position, so the array's order
 * must match the switch.
 */
package app.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.AccidentDetailRemark;
import com.tornerel.trafficpolice.fragment.AccidentDetailFragment;
import com.tornerel.trafficpolice.fragment.AccidentFastHandleFragment;
import com.tornerel.trafficpolice.fragment.AccidentHandleFragment;
import com.tornerel.trafficpolice.fragment.AccidentRemarkFragment;

import java.util.ArrayList;

public class AccidentDetailPagerAdapter2 extends FragmentStatePagerAdapter {
    /**
     * Loaded once in the constructor; its length is the page count.
     */
    private final String[] titles;
    private final AccidentDetailRemark remark;
    private final boolean quickMode;

    public AccidentDetailPagerAdapter2(Context context, FragmentManager fm, AccidentDetailRemark remark, boolean quickMode) {
        super(fm);
        titles = context.getResources().getStringArray(R.array.accidentHandle);
        this.remark = remark;
        this.quickMode = quickMode;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return AccidentDetailFragment.newInstance(remark.detail, quickMode);
            case 1:
                // quickMode chooses the fast handling page here, and the same flag also goes to
                // the detail page at position 0.
                if (quickMode) {
                    return AccidentFastHandleFragment.newInstance(remark.detail);
                }
                return AccidentHandleFragment.newInstance(remark.detail);
            case 2:
                // The raw cast compiles for any List, but remarks must be an ArrayList at run time
                // or the cast throws ClassCastException.
                return AccidentRemarkFragment.newInstance((ArrayList) remark.remarks);
        }
        // Positions past 2 get no fragment, so accidentHandle must hold at most three titles.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
