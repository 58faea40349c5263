/*
 * Shows one fragment at a time in a FrameLayout and creates a fresh fragment on every switch,
 * keeping each position's Fragment.SavedState so a page you return to resumes its saved state.
 * switchTo captures the outgoing fragment's state at currentPosition, queues its removal, builds
 * the target with createFragment, seeds it from the stored state, adds it and commits at once.
 * saveState packs the state list, currentPosition and a reference to the shown fragment into a
 * Bundle, and restoreState reads the same keys back. currentPosition, currentFragment and
 * fragmentManager are inherited from FramePagerAdapter.
 */
package com.tornerel.trafficpolice.base.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * 可以为FrameLayout添加删除fragment，并可以保存currentFragment的状态
 */

public abstract class FrameStateAdapter extends FragmentFrameLayout.FramePagerAdapter {
    /**
     * The shown fragment is stored under this prefix plus its position, e.g. "FrameStateAdapter2"
     * for position 2, so saveState and restoreState must build the key the same way.
     */
    private final static String keyPrefix="FrameStateAdapter";
    /**
     * Indexed by position; a null entry means that position was never left or was only padded.
     */
    private ArrayList<Fragment.SavedState> savedStates=new ArrayList<>();
    public FrameStateAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public void switchTo(FrameLayout container, int position) {
        //如果是相同的当前移动当前帧，不做任何移动或者删除或者添加动作
        if(position==currentPosition&&currentFragment!=null){
            currentFragment.setMenuVisibility(true);
            currentFragment.setUserVisibleHint(true);
            return;
        }

        FragmentTransaction transaction=fragmentManager.beginTransaction();

        //保证currentPosition位置存在
        while (savedStates.size() <= currentPosition) {
            // Pads with nulls so the set(currentPosition) below stays in range, e.g. size 1 and
            // currentPosition 3 adds three nulls.
            savedStates.add(null);
        }

        // The state is taken while the fragment is still added, which saveFragmentInstanceState
        // requires; the remove only runs at commit.
        if(currentFragment!=null){
            //去除Tab选中后的页面保存页面状态与数据，方便恢复
            Fragment.SavedState fss=fragmentManager.saveFragmentInstanceState(currentFragment);
            savedStates.set(currentPosition,fss);
            //去除Tab选中，FragmentPagerAdapter与FragmentStatePagerAdapter会进行的操作
            currentFragment.setMenuVisibility(false);
            currentFragment.setUserVisibleHint(false);
            //去除需要去除的帧
            transaction.remove(currentFragment);
        }

        //创建需要移动到的帧
        final Fragment fragment=createFragment(position);

        //恢复状态
        if (savedStates.size() > position) {
            // Positions never left, or beyond the list, start with no saved state.
            Fragment.SavedState fss=savedStates.get(position);
            if (fss != null) {
                // This must happen before the add below, since an already added fragment rejects
                // an initial saved state.
                fragment.setInitialSavedState(fss);
            }
        }

        //添加需要添加到container的帧
        transaction.add(container.getId(), fragment);
        //选中Tab的帧之后，FragmentPagerAdapter与FragmentStatePagerAdapter会进行的操作
        if(fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        currentFragment=fragment;
        currentPosition=position;
        // commitAllowingStateLoss lets a switch go through after the host saved its state;
        // executePendingTransactions runs the remove and add synchronously, so the new fragment is
        // attached when switchTo returns.
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public Parcelable saveState() {
        Bundle state=null;
        // The list and position are written only when at least one state was recorded; otherwise
        // the bundle carries at most the fragment reference.
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
            state.putInt("currentPosition",currentPosition);
        }
        if(state==null){
            state=new Bundle();
        }
        if(currentFragment!=null){
            String key=keyPrefix+currentPosition;
            // putFragment records a reference the FragmentManager can resolve to the re-created
            // instance after a restore.
            fragmentManager.putFragment(state,key,currentFragment);
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");

            // Reads 0 when the key is missing, which happens when saveState found no recorded
            // states.
            currentPosition=bundle.getInt("currentPosition");

            savedStates.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }

            String key=keyPrefix+currentPosition;
            // Yields null if no fragment was stored under this key, e.g. nothing was shown when
            // the state was saved.
            currentFragment =fragmentManager.getFragment(bundle,key);
        }
    }
}
