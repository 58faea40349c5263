/*
 * Builds three AccidentUpdateFragment pages from one AccidentDetail, one per party, keyed pta, ptb
 * and ptc with the labels 甲, 乙 and 丙. Only the first page gets true as its fourth argument, and
 * all three share quickMode. findPageFragment lets a caller reach a page that has already been
 * created through the fragment manager.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.tornerel.trafficpolice.base.fragment.FragmentFrameAdapter;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.fragment.AccidentUpdateFragment;

public class AccidentUpdatePagerAdapter extends FragmentFrameAdapter {
    private final boolean quickMode;
    private final AccidentDetail detail;

    public AccidentUpdatePagerAdapter(FragmentManager fm, AccidentDetail detail, boolean quickMode) {
        super(fm);
        this.quickMode = quickMode;
        this.detail = detail;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return AccidentUpdateFragment.newInstance(detail, "pta", "甲", true, quickMode);
            case 1:
                return AccidentUpdateFragment.newInstance(detail, "ptb", "乙", false, quickMode);
            case 2:
                return AccidentUpdateFragment.newInstance(detail, "ptc", "丙", false, quickMode);
        }
        return null;
    }

    /**
     * Rebuilds the tag from the container's id and the page's item id with makeTag, so it must be
     * given the same container the pager uses. findFragmentByTag returns null when no fragment
     * holds that tag, as with a page not yet created.
     */
    public Fragment findPageFragment(ViewGroup container, int position) {
        long itemId = getItemId(position);
        String fragmentTag = makeTag(container.getId(), itemId);
        return fragmentManager.findFragmentByTag(fragmentTag);
    }

    @Override
    public int getCount() {
        // Fixed at three to match the cases in createFragment.
        return 3;
    }
}
