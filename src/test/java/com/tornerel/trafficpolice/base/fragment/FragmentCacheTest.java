/*
 * Checks that fragment pagers keep each page's fragment alive across switches. The first test
 * drives a FragmentFrameLayout directly and inspects which fragments are added, hidden and hinted
 * visible. The second hosts the same layout in the Tabs activity and recreates it, to see that the
 * selected page and its fragments survive. The third checks that FragmentListPagerAdapter2 returns
 * the fragment behind each live ViewPager page, including one appended after the adapter was set.
 * Every test builds fresh fragments through pages, so no fragment is shared between tests or
 * between activity instances.
 */
package com.tornerel.trafficpolice.base.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import app.adapter.FragmentListPagerAdapter;
import app.adapter.FragmentListPagerAdapter2;

import com.tornerel.trafficpolice.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The tab frames and pagers that keep each page's fragment while the user switches between them. */
@RunWith(RobolectricTestRunner.class)
public class FragmentCacheTest {
    /**
     * A field initialiser runs once per test method, because JUnit makes a new instance for each,
     * so every test gets its own started activity and fragment manager.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    /**
     * Returns new, unattached fragments. Tabs.onCreate calls it too, so a recreated activity is
     * given new fragments rather than the ones the manager restores.
     */
    private static List<Fragment> pages(int count) {
        List<Fragment> pages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            pages.add(new Fragment());
        }
        return pages;
    }

    /** As IllegalCollectionActivity and the main tabs switch pages in a FragmentFrameLayout. */
    @Test
    public void frameShowsOnePageAndKeepsTheOthers() {
        FragmentFrameLayout frame = new FragmentFrameLayout(activity);
        // Fragment transactions address their container by id, so the frame needs one before any
        // page is shown.
        frame.setId(View.generateViewId());
        activity.setContentView(frame);
        List<Fragment> pages = pages(3);
        frame.setFrameAdapter(new FragmentListPagerAdapter(activity.getSupportFragmentManager(), pages));
        // Nothing is shown until the first setCurrentItem, and the position of -1 records that.
        assertEquals(-1, frame.getCurrentPosition());

        frame.setCurrentItem(0);
        frame.setCurrentItem(2);
        // With three pages the valid positions are 0 to 2, so 3 is ignored and position 2 stays
        // selected, as the next assert shows.
        frame.setCurrentItem(3);
        assertEquals(2, frame.getCurrentPosition());
        // Leaving a page hides its fragment instead of removing it, so the fragment's state
        // survives the switch.
        assertTrue(pages.get(0).isHidden());
        assertFalse(pages.get(2).isHidden());

        frame.setCurrentItem(0);
        assertEquals(0, frame.getCurrentPosition());
        assertTrue(pages.get(0).isAdded() && !pages.get(0).isHidden() && pages.get(0).getUserVisibleHint());
        assertTrue(pages.get(2).isAdded() && pages.get(2).isHidden());
        assertFalse(pages.get(2).getUserVisibleHint());
        // Page 1 was never selected, so its fragment was never added and the manager holds only
        // pages 0 and 2.
        assertFalse(pages.get(1).isAdded());
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
    }

    /** Set up as MainActivity sets up its tabs: the first page only when nothing is restored. */
    public static class Tabs extends FragmentActivity {
        FragmentFrameLayout frame;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            frame = new FragmentFrameLayout(this);
            // A fixed resource id stays the same after recreation, unlike a generated one, so
            // restored fragments find their container again.
            frame.setId(R.id.ffl_fragment);
            setContentView(frame);
            frame.setFrameAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), pages(3)));
            // On a restore the frame brings back its own page, and selecting 0 here would replace
            // the restored page 2.
            if (savedInstanceState == null) {
                frame.setCurrentItem(0);
            }
        }
    }

    @Test
    public void frameKeepsItsPageWhenTheScreenIsRecreated() {
        ActivityController<Tabs> controller = Robolectric.buildActivity(Tabs.class).setup();
        controller.get().frame.setCurrentItem(2);
        // recreate saves state, destroys the activity and builds a new Tabs from the saved bundle.
        Tabs tabs = controller.recreate().get();
        assertEquals(2, tabs.frame.getCurrentPosition());

        tabs.frame.setCurrentItem(0);
        List<Fragment> shown = new ArrayList<>();
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                shown.add(fragment);
            }
        }
        // One fragment showing and two in the manager mean the restored page 2 was reused and
        // hidden, not duplicated, when page 0 was added.
        assertEquals(1, shown.size());
        assertEquals(2, tabs.getSupportFragmentManager().getFragments().size());
    }

    /** As AccidentEntryActivity reads its party pages and KeycarInfoSearchActivity its shown page. */
    @Test
    public void pagerGivesTheFragmentOfEachLivePage() {
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        List<Fragment> pages = pages(2);
        FragmentListPagerAdapter2 adapter = new FragmentListPagerAdapter2(activity.getSupportFragmentManager(), pages);
        pager.setAdapter(adapter);
        // The pager builds its pages during layout on the main looper, so the looper is run until
        // idle before the adapter is read. The page beside the current one is created as well,
        // which is why page 1 is already available.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(pages.get(0), adapter.getCurrentFragment());
        assertSame(pages.get(1), adapter.getFragment(pager, 1));

        Fragment added = new Fragment();
        adapter.addFragment(added);
        // Jumping without a smooth scroll lets one idle pass settle the pager on the new page, and
        // page 1 stays alive as its neighbour.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(added, adapter.getCurrentFragment());
        assertSame(added, adapter.getFragment(pager, 2));
        assertSame(pages.get(1), adapter.getFragment(pager, 1));
    }
}
