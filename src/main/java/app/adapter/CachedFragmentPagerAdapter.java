/*
 * Feeds a FragmentStatePagerAdapter with fragments that a FragmentFactory builds on demand, kept
 * in a SparseArray keyed by position. getItem returns the same instance for a position until
 * destroyItem drops it. The page count comes from the count constructor, the titles length,
 * setCount, or the size of an array passed to setFragments. instantiateItem records the last
 * fragment it returned as currentFragment, which getFragmentOrCurrent falls back on. Because
 * getItemPosition answers POSITION_NONE, each notifyDataSetChanged makes the pager rebuild every
 * page.
 */
package app.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public class CachedFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Set on every instantiateItem call, so it holds whichever page was instantiated last, which
     * may be an off-screen neighbour.
     */
    private Fragment currentFragment;
    private SparseArray<Fragment> fragments = new SparseArray<>();
    private final FragmentFactory factory;
    private int count;
    private String[] titles;
    /**
     * 0 means every destroyed page is dropped from the cache and destroyed. A positive value
     * leaves pages in place while the cache holds that many or fewer.
     */
    private int cacheSize = 0;


    public CachedFragmentPagerAdapter(FragmentManager fm, int count, FragmentFactory factory) {
        super(fm);
        fragmentManager = fm;
        this.count = count;
        this.factory = factory;
    }

    public CachedFragmentPagerAdapter(FragmentManager fm, String[] titles, FragmentFactory factory) {
        super(fm);
        this.titles = titles;
        fragmentManager = fm;
        this.count = titles != null ? titles.length : 0;
        this.factory = factory;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        currentFragment = (Fragment) super.instantiateItem(container, position);
        return currentFragment;
    }


    @Override
    public Fragment getItem(int position) {
        // A cached fragment is reused; otherwise the factory builds one and stores it. Example:
        // the first call for position 2 creates and stores a fragment, and a second call returns
        // that same instance.
        Fragment fragment = fragments.get(position);
        if (fragment == null) {
            fragment = factory.createFragment(position);
            fragments.put(position, fragment);
        }
        return fragment;
    }


    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        if (titles != null && titles.length > position) {
            return titles[position];
        }
        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object == null) {
            return;
        }
        // Only fragments still known to the FragmentManager are torn down; any other object is
        // ignored.
        if (fragmentManager.getFragments().contains(object)) {
            // With cacheSize 3 and three cached fragments nothing happens and the page stays
            // attached. With four cached fragments, the entry for position is removed and the base
            // class destroys the fragment.
            if (cacheSize > 0) {
                if (fragments != null && fragments.size() > cacheSize) {
                    if (fragments != null && fragments.size() > 0 && fragments.get(position) != null) {
                        fragments.remove(position);
                    }
                    super.destroyItem(container, position, object);
                }
            } else {
                if (fragments != null && fragments.size() > 0 && fragments.get(position) != null) {
                    fragments.remove(position);
                }
                super.destroyItem(container, position, object);
            }
        }
    }


    @Override
    public int getItemPosition(Object object) {
        // Marks every page stale, so setCount and setFragments force a full rebuild of the pager.
        return POSITION_NONE;
    }

    public void setCount(int count) {
        this.count = count;
        notifyDataSetChanged();
    }

    /**
     * Replaces the cache wholesale and takes the page count from its size; a null array leaves
     * count unchanged.
     */
    public void setFragments(SparseArray<Fragment> fragments) {
        this.fragments = fragments;
        if (fragments != null) {
            this.count = fragments.size();
        }
        notifyDataSetChanged();
    }

    public Fragment getCachedFragment(int position) {
        // Returns null for positions never built or already evicted and never calls the factory.
        if (fragments.indexOfKey(position) < 0) return null;
        return fragments.get(position);
    }

    /**
     * Falls back to the last instantiated fragment when position has no cached entry.
     */
    public Fragment getFragmentOrCurrent(int position) {
        if (fragments.get(position) != null) {
            return fragments.get(position);
        }
        return currentFragment;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public SparseArray<Fragment> getFragments() {
        return fragments;
    }

    public interface FragmentFactory {
        Fragment createFragment(int position);
    }
}
