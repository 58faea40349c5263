/*
 * Shows one fragment at a time in a FrameLayout by hiding the current one and showing or adding
 * the one for the requested position. Fragments are found again by a tag built from the container
 * id and item id, and new ones are kept in a position-indexed list. saveState writes the current
 * position and each listed fragment into a Bundle, and restoreState reads them back and hides
 * every fragment except the current one. Menu visibility and the user visible hint are switched
 * with each change, which drives the page analytics in BaseFragment.
 */
package com.tornerel.trafficpolice.base.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * @Explain 实现切换Fragment
 */
public abstract class FragmentFrameAdapter extends FragmentFrameLayout.FramePagerAdapter {
    private static final String TAG_PREFIX = "FrameAdapter";

    /**
     * Indexed by position with null gaps for positions not created yet; this is what saveState
     * writes out.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();

    public FragmentFrameAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public void switchTo(FrameLayout container, int position) {
        // Selecting the shown position again does nothing, so no transaction is made and no
        // visibility events are sent.
        if (currentPosition == position) {
            return;
        }

        FragmentTransaction trans = fragmentManager.beginTransaction();
        if (currentFragment != null) {
            trans.hide(currentFragment);
            currentFragment.setMenuVisibility(false);
            currentFragment.setUserVisibleHint(false);
        }

        Fragment fragment;
        long id = getItemId(position);
        // The tag depends on container id and item id, so a fragment the fragment manager already
        // holds after a restore is reused rather than created twice.
        Fragment cachedFragment = fragmentManager.findFragmentByTag(makeTag(container.getId(), id));
        if (cachedFragment != null) {
            fragment = cachedFragment;
            trans.show(fragment);
            onFragmentSelected(fragment);
        } else {
            fragment = createFragment(position);
            // Pads with nulls so set() works for any index; for example size 1 and position 3 adds
            // three nulls, then slot 3 is replaced.
            while (fragments.size() <= position) {
                fragments.add(null);
            }
            fragments.set(position, fragment);
            trans.add(container.getId(), fragment, makeTag(container.getId(), id));
        }
        if (fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        currentFragment = fragment;
        currentPosition = position;
        // Allowing state loss keeps a switch after onSaveInstanceState from throwing; executing at
        // once makes the new tag findable before the next switch.
        trans.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = new Bundle();
        bundle.putInt("currentPosition", currentPosition);
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null) {
                // Each key is the prefix plus the list index, for example "FrameAdapter2", which
                // restoreState parses back into index 2.
                String gkey = TAG_PREFIX + i;
                fragmentManager.putFragment(bundle, gkey, fragment);
            }
        }
        return bundle;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader cl) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            currentPosition = bundle.getInt("currentPosition");
            for (String key : bundle.keySet()) {
                if (key.startsWith(TAG_PREFIX)) {
                    // Takes the digits after the prefix as the slot; the "currentPosition" key is
                    // skipped because it lacks the prefix.
                    int i = Integer.parseInt(key.substring(TAG_PREFIX.length()));
                    Fragment fragment = fragmentManager.getFragment(bundle, key);
                    if (fragment != null) {
                        while (fragments.size() <= i) {
                            fragments.add(null);
                        }
                        fragment.setMenuVisibility(false);
                        fragments.set(i, fragment);
                    }
                }
            }
            FragmentTransaction trans = fragmentManager.beginTransaction();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment f = fragments.get(i);
                if (f != null) {
                    // The restored current fragment stays visible and becomes currentFragment; all
                    // others are hidden and marked invisible to match switchTo.
                    if (i == currentPosition) {
                        currentFragment = f;
                    } else {
                        trans.hide(f);
                        f.setMenuVisibility(false);
                        f.setUserVisibleHint(false);
                    }
                }
            }
            trans.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Called only when an existing fragment is shown again, not when a new one is created.
     */
    protected void onFragmentSelected(Fragment fragment) {

    }
}
