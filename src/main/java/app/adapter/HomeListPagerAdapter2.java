/*
 * Builds a tabbed search pager from a list of page descriptors. Each descriptor's fragment code
 * picks which search fragment to create, and its name becomes the tab title. Every page receives
 * the same keyword. The page count and tab order follow the list.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.base.fragment.BaseCountPagerAdapter;
import com.tornerel.trafficpolice.bean.HomeListPer;
import com.tornerel.trafficpolice.fragment.AccidentSearchFragment;
import com.tornerel.trafficpolice.fragment.IllegallSearchFragment;
import com.tornerel.trafficpolice.fragment.VideoSearchFragment;

import java.util.List;

public class HomeListPagerAdapter2 extends BaseCountPagerAdapter {

    private final List<HomeListPer> homeList;
    private final String keyword;

    public HomeListPagerAdapter2(FragmentManager fm,
                                 List<HomeListPer> homeList,
                                 String keyword) {
        super(fm);
        this.homeList = homeList;
        this.keyword = keyword;
    }


    @Override
    public int getCount() {
        return homeList.size();
    }

    @Override
    public Fragment createFragment(int position) {
        // Codes 0 and 1 give accident searches in mode 0 or 1, codes 2 and 3 give violation
        // searches in mode 0 or 1, and code 4 gives a video search. For example, code 3 yields the
        // violation search in mode 1. Any other code yields null.
        switch (homeList.get(position).fragment) {
            case 0:
                return AccidentSearchFragment.newInstance(0, keyword);
            case 1:
                return AccidentSearchFragment.newInstance(1, keyword);
            case 2:
                return IllegallSearchFragment.newInstance(0, keyword);
            case 3:
                return IllegallSearchFragment.newInstance(1, keyword);
            case 4:
                return VideoSearchFragment.newInstance(keyword);
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return homeList.get(position).name;
    }
}
