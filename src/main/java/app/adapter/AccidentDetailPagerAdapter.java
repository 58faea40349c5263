/*
 * Supplies a three-page pager of accident details. Every page is the same fragment class, created
 * with the shared showDetail flag and its own page index. The fragment uses that index to decide
 * what each page shows.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.base.fragment.FragmentFrameAdapter;
import com.tornerel.trafficpolice.fragment.AccidentDetailFragmentABC;

/**
 * 事故详情fragment适配类
 *
 */
public class AccidentDetailPagerAdapter extends FragmentFrameAdapter {


    /**
     * Every page receives this same value, so all three pages use one detail mode.
     */
    private final boolean showDetail;

    public AccidentDetailPagerAdapter(FragmentManager fm,boolean showDetail) {
        super(fm);
        this.showDetail = showDetail;
    }

    @Override
    public Fragment createFragment(int position) {
        // Positions outside 0 to 2 return null; getCount limits the pager to those three.
        switch (position){
            case 0:
                return AccidentDetailFragmentABC.newInstance(showDetail,0);
            case 1:
                return AccidentDetailFragmentABC.newInstance(showDetail,1);
            case 2:
                return AccidentDetailFragmentABC.newInstance(showDetail,2);
        }
        return null;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
