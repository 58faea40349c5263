/*
 * Screen base that replaces BaseActivity's single inflated layout with a fixed base layout holding
 * a Toolbar, which becomes the support action bar. inflateContentView inflates getBaseLayoutId and
 * requires views with the ids toolbar and root. It sets the action bar layout as the bar's custom
 * view and adds the page layout into root with createContentLayoutParams. Only then is the view
 * set as content, the status bar tinted and the views injected and bound. Both layout ids come
 * from PageConfig (priority and order) or from getLayoutResId and getActionBarLayoutId.
 */
package com.tornerel.trafficpolice.base;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;

/**
 * 使用Toolbar作为ActionBar
 */
public abstract class BaseToolbarActivity extends BaseActivity {

    protected Toolbar mToolbar;
    protected int actionBarResId;

    @Override
    void resolveLayoutId() {
        //可注解或重写
        if (getClass().isAnnotationPresent(PageConfig.class)) {
            PageConfig contentLayout = getClass().getAnnotation(PageConfig.class);
            layoutResId = contentLayout.priority();
            actionBarResId = contentLayout.order();
        }
        if (layoutResId == 0) {
            layoutResId = getLayoutResId();
        }

        // getActionBarLayoutId defaults to base_actionbar, so only a 0 from an override reaches
        // the exception below.
        if (actionBarResId == 0) {
            actionBarResId = getActionBarLayoutId();
        }

        if (actionBarResId == 0 || layoutResId == 0) {
            throw new RuntimeException("use ResInject init or override method getLayoutResId, getActionBarResId");
        }
    }

    @Override
    void inflateContentView() {
        View view = mInflater.inflate(getBaseLayoutId(), null);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (mToolbar == null) {
            throw new RuntimeException("can not find ToolBar id=toolbar");
        }
        ViewGroup rootView = (ViewGroup) view.findViewById(R.id.root);
        if (rootView == null) {
            throw new RuntimeException("can not find viewgroup id=root");
        }

        setupActionBar(rootView);
        setContentView(view);
        setStatusBarColor();
        AppUtils.injectViews(view, this, this);
        bindViews(view);
    }

    protected void setStatusBarColor() {
        //设置statusBarColor
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.colorPrimary));
    }

    protected ViewGroup.LayoutParams createContentLayoutParams() {
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void setupActionBar(final ViewGroup rootView) {
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        // Setting DISPLAY_SHOW_CUSTOM alone turns off the title and home options, leaving only the
        // custom view.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(mInflater.inflate(actionBarResId, null), new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        //子视图 layout
        View content = mInflater.inflate(layoutResId, null);
        // Content is added through createContentLayoutParams so that subclasses can supply other
        // params, as the design subclasses do.
        rootView.addView(content, createContentLayoutParams());
    }

    //这个布局只有mToolbar,不能修改,根布局root,
    protected int getBaseLayoutId() {
        return R.layout.base_activity;
    }

    protected int getActionBarLayoutId() {
        return R.layout.base_actionbar;
    }
}
