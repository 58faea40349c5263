/*
 * Adds pull-to-refresh on top of the paged list. initView finds the refresh view, sets a material
 * pull header, and routes refresh events to the abstract onRefresh before running the parent
 * setup.
 */
package com.tornerel.trafficpolice.base.fragment;

import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.widget.refresh.CoolRefreshView;
import com.tornerel.trafficpolice.widget.refresh.OnRefreshListener;
import com.tornerel.trafficpolice.widget.refresh.header.MaterialHeader;

/**
 * @Explain 下拉刷新Fragment 基类
 */
public abstract class RefreshRecyclerViewFragment<T> extends RecyclerViewFragment<T> {

    protected CoolRefreshView mRefreshLayout;

    @Override
    protected void initView(View view) {
        mRefreshLayout = (CoolRefreshView) view.findViewById(R.id.mRefreshLayout);
        mRefreshLayout.setPullHeader(new MaterialHeader(mContext));
        mRefreshLayout.addOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(CoolRefreshView materialRefreshLayout) {
                // A refresh finishing on a detached fragment is ignored, so subclasses do not load
                // data without an activity.
                if (isDetached()) {
                    return;
                }
                RefreshRecyclerViewFragment.this.onRefresh();
            }
        });
        // Runs after the refresh setup, so the list, adapter and scroll listener are created from
        // the same inflated view.
        super.initView(view);
    }

    protected abstract void onRefresh();

    @Override
    protected int getLayoutId() {
        // This layout must contain the refresh view plus the list and loading view ids that the
        // parent initView looks up.
        return R.layout.base_refresh_recyclerview;
    }

    @Override
    protected boolean shouldLoadMore() {
        // Blocks load-more while a refresh is running, so a page load and a refresh never overlap.
        return super.shouldLoadMore() && !mRefreshLayout.isRefreshing();
    }

}
