/*
 * Builds the menu screen's tabs: titles come from the menuDetail string array, and each page is a
 * MenuFragment over one of the lists carried by the MenuInfo.
 */
package app.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.fragment.BaseCountPagerAdapter;
import com.tornerel.trafficpolice.bean.MenuInfo;
import com.tornerel.trafficpolice.ui.mian.MenuFragment;

public class MenuPagerAdapter extends BaseCountPagerAdapter {

    private final String[] pageTitles;
    private final MenuInfo menuInfo;

    public MenuPagerAdapter(Context context, FragmentManager manager, MenuInfo menuInfo) {
        super(manager);
        // The array's length sets getCount and its entries label pages by index, so title i labels
        // the page built in case i of createFragment.
        pageTitles = context.getResources().getStringArray(R.array.menuDetail);
        this.menuInfo = menuInfo;
    }

    @Override
    public int getCount() {
        return pageTitles.length;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = null;
        switch (position) {
            // Positions 0, 1 and 2 wrap illList, accidentList and policeList in that order.
            case 0:
                fragment = MenuFragment.newInstance(menuInfo.illList);
                break;
            case 1:
                fragment = MenuFragment.newInstance(menuInfo.accidentList);
                break;
            case 2:
                fragment = MenuFragment.newInstance(menuInfo.policeList);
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

}
