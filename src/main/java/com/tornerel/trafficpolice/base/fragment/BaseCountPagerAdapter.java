/*
 * FragmentStatePagerAdapter does the fragment work, and this class records what it does.
 * instantiateItem stores each page fragment by position and destroyItem forgets it, so getFragment
 * reads only live pages. setPrimaryItem tracks the shown fragment and fires onFragmentSelected
 * once per change.
 */
package com.tornerel.trafficpolice.base.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Pager adapter whose subclasses give the page count and create each page's fragment. It keeps the
 * fragments of the pages that currently exist, so callers can reach them by position.
 */
public abstract class BaseCountPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds only positions between instantiateItem and destroyItem, keyed by page position.
     */
    private final SparseArray<Fragment> pages = new SparseArray<>();
    private Fragment currentFragment;

    public BaseCountPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment createFragment(int position);

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may hand back a fragment restored from saved state without calling getItem, so
        // recording here catches both new and restored pages.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        pages.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed only when it is this same object, so a newer fragment already
        // stored at the position is kept.
        if (pages.get(position) == object) {
            pages.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    /**
     * The fragment of the page at position in viewPager, or null while that page does not exist
     * (not yet created, or destroyed beyond the pager's offscreen limit).
     */
    public Fragment getFragment(ViewPager viewPager, int position) {
        return pages.get(position);
    }

    /**
     * The page fragment currently shown, null before the first page is.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // setPrimaryItem runs on every layout pass. The identity check makes onFragmentSelected
        // fire only when the shown page changes, and a null object clears currentFragment without
        // a callback.
        if (object != currentFragment) {
            currentFragment = (Fragment) object;
            if (currentFragment != null) {
                onFragmentSelected(currentFragment);
            }
        }
    }

    /**
     * Called each time another page becomes the shown one.
     */
    protected void onFragmentSelected(Fragment fragment) {
    }
}
