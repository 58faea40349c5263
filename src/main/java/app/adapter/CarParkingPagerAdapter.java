/*
 * Supplies the pages of a parking detail view. Page titles come from a string array resource, and
 * each page fragment is built from one part of the CarParkingDetailInfo passed in at construction.
 * The page count equals the title array length, while createFragment only handles positions 0 to 2
 * and returns null for any other.
 */
package app.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.fragment.BaseCountPagerAdapter;
import com.tornerel.trafficpolice.bean.CarParkingDetailInfo;
import com.tornerel.trafficpolice.ui.carParking.CarPictureFragment;
import com.tornerel.trafficpolice.ui.carParking.OperatingRecordFragment;
import com.tornerel.trafficpolice.ui.carParking.PutStorageFragment;

public class CarParkingPagerAdapter extends BaseCountPagerAdapter {
    private final String[] titles;
    private final CarParkingDetailInfo detail;

    public CarParkingPagerAdapter(Context c, FragmentManager fm, CarParkingDetailInfo detail) {
        super(fm);
        titles = c.getResources().getStringArray(R.array.carParkingDetail);
        this.detail = detail;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                // Pictures, storage record and operation record go to pages 0, 1 and 2 in that
                // order, so the title array must list its entries in the same order.
                return CarPictureFragment.newInstance(detail.pictureList);

            case 1:
                return PutStorageFragment.newInstance(detail.carYardCollect);

            case 2:
                return OperatingRecordFragment.newInstance(detail.operation);
        }

        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
