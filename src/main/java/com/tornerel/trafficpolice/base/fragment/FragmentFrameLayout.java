/*
 * Shows one page at a time from a FramePagerAdapter subclass. The subclass holds the
 * FragmentManager and the current fragment and position, and does the switching in switchTo. The
 * layout range-checks positions, removes fragments whose container id equals its own id, and saves
 * the adapter's state in a Bundle next to its own view state. setFrameAdapter has to come before
 * setCurrentItem and before state restore, or both do nothing.
 */
package com.tornerel.trafficpolice.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that shows one fragment of its adapter at a time, like a ViewPager without
 * swiping. The layout needs an id: fragments are added under it and its state is saved under it.
 */
public class FragmentFrameLayout extends FrameLayout {
    /**
     * Keys of the Bundle that onSaveInstanceState returns and onRestoreInstanceState reads.
     */
    private static final String KEY_SUPER_STATE = "superState";
    private static final String KEY_ADAPTER_STATE = "adapterState";

    private FramePagerAdapter adapter;

    public FragmentFrameLayout(Context context) {
        super(context);
    }

    public FragmentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFrameAdapter(FramePagerAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Positions outside the adapter's count are ignored.
     */
    public void setCurrentItem(int position) {
        // With a count of 3, positions 0 to 2 reach switchTo, while -1 and 3 return here.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        adapter.switchTo(this, position);
    }

    /**
     * -1 until a page has been shown.
     */
    public int getCurrentPosition() {
        return adapter == null ? -1 : adapter.currentPosition;
    }

    /**
     * Removes every fragment shown in this layout, so the next page is created anew.
     */
    public void clear() {
        if (adapter == null) {
            return;
        }
        FragmentManager fragmentManager = adapter.fragmentManager;
        FragmentTransaction trans = fragmentManager.beginTransaction();
        // A fragment counts as shown here when its container id is this layout's id. getFragments
        // can hold null entries, hence the null check.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && fragment.getId() == getId()) {
                trans.remove(fragment);
            }
        }
        // commitAllowingStateLoss lets this run even after state was saved.
        // executePendingTransactions applies the removals before the adapter is reset below.
        trans.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        // The reset makes the next setCurrentItem treat every page as new, and makes
        // getCurrentPosition read -1 again.
        adapter.currentFragment = null;
        adapter.currentPosition = -1;
    }

    /**
     * Drops the adapter when the host goes away; the fragments go with their FragmentManager.
     */
    public void release() {
        // The adapter's fragment reference is cleared before the adapter is dropped. After this,
        // every method here returns early or returns -1.
        if (adapter != null) {
            adapter.currentFragment = null;
            adapter = null;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // With no adapter, the adapter key is simply absent and restore passes null to nobody.
        bundle.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState());
        if (adapter != null) {
            bundle.putParcelable(KEY_ADAPTER_STATE, adapter.saveState());
        }
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state not built by onSaveInstanceState here goes to super unchanged.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        // super gets back exactly the Parcelable it produced, since View rejects state of other
        // types.
        super.onRestoreInstanceState(bundle.getParcelable(KEY_SUPER_STATE));
        if (adapter != null) {
            // Restore happens only if the adapter is already set. An adapter set later never
            // receives this state.
            adapter.restoreState(bundle.getParcelable(KEY_ADAPTER_STATE), getContext().getClassLoader());
        }
    }

    /**
     * Supplies the fragments of a FragmentFrameLayout and switches between them.
     */
    public static abstract class FramePagerAdapter {
        /**
         * The layout reads and resets these directly in clear and release, and currentPosition -1
         * means no page is shown.
         */
        protected FragmentManager fragmentManager;
        protected Fragment currentFragment;
        protected int currentPosition = -1;

        public FramePagerAdapter(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public abstract int getCount();

        public abstract Fragment createFragment(int position);

        /**
         * Shows the page at position in container and makes it the current one.
         */
        public abstract void switchTo(FrameLayout container, int position);

        /**
         * Stable id of the page at position; by default the position itself.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Tag under which the page with this id is added to the container with this view id.
         */
        protected String makeTag(int viewId, long id) {
            // View id 5 and page id 2 give the tag android:switcher:5:2.
            return "android:switcher:" + viewId + ":" + id;
        }

        /**
         * By default no state is kept. A subclass that returns a Parcelable here gets it back in
         * restoreState.
         */
        public Parcelable saveState() {
            return null;
        }

        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }
}
