/*
 * Toolbar screen whose base layout is base_design_activity. The content view gets
 * CoordinatorLayout params carrying the Behavior from createBehavior. By default this is
 * AppBarLayout.ScrollingViewBehavior, which places the content below the app bar and links its
 * scrolling to it.
 */
package com.tornerel.trafficpolice.base;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.ViewGroup;

import com.tornerel.trafficpolice.R;

/**
 * 内容布局使用CoordinatorLayout.LayoutParams，Behavior由createBehavior提供
 * 重写createContentLayoutParams可覆盖
 */
public abstract class BaseDesignActivity extends BaseToolbarActivity {

    @Override
    protected ViewGroup.LayoutParams createContentLayoutParams() {
        return createCoordinatorLayoutParams();
    }

    protected final CoordinatorLayout.LayoutParams createCoordinatorLayoutParams() {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setBehavior(createBehavior());
        return params;
    }

    protected CoordinatorLayout.Behavior createBehavior() {
        return new AppBarLayout.ScrollingViewBehavior();
    }

    @Override
    protected int getBaseLayoutId() {
        // This layout must still contain the toolbar and root ids that BaseToolbarActivity checks.
        return R.layout.base_design_activity;
    }
}
