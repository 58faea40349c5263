/*
 * Same CoordinatorLayout setup as BaseDesignActivity, applied to the paged list screen of
 * RecyclerViewActivity. The list is added to base_design_activity with CoordinatorLayout params
 * whose Behavior comes from createBehavior, by default AppBarLayout.ScrollingViewBehavior.
 */
package com.tornerel.trafficpolice.base;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.ViewGroup;

import com.tornerel.trafficpolice.R;

public abstract class BaseDesignRecyclerViewActivity<T> extends RecyclerViewActivity<T> {

    @Override
    protected ViewGroup.LayoutParams createContentLayoutParams() {
        return createCoordinatorLayoutParams();
    }

    protected final CoordinatorLayout.LayoutParams createCoordinatorLayoutParams() {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Each params object takes a fresh Behavior from the overridable createBehavior.
        params.setBehavior(createBehavior());
        return params;
    }

    protected CoordinatorLayout.Behavior createBehavior() {
        return new AppBarLayout.ScrollingViewBehavior();
    }

    @Override
    protected int getBaseLayoutId() {
        return R.layout.base_design_activity;
    }
}
