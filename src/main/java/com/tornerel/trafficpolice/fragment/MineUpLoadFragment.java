/*
 * Shows a spaced list of EventCarIllegal items whose backing list is created in createAdapter and
 * shared with the adapter. The first display, retry, pull to refresh and load-more all go through
 * refreshList. With refresh set, refreshList empties that shared list before telling the adapter
 * to redraw; without it, it only redraws. No data is fetched in this class, and item clicks take
 * no action.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.view.View;

import app.adapter.EventCarIllegalAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.EventCarIllegal;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的上报
 *
 */

public class MineUpLoadFragment extends RefreshRecyclerViewFragment<EventCarIllegal> implements RecyclerBaseAdapter.OnItemClickListener {
    private static final String TAG = "MineUpLoadFragment";
    /**
     * The same list object is handed to the adapter, so clearing it here empties what the adapter
     * shows; it stays null until createAdapter runs.
     */
    private List<EventCarIllegal> list;

    public static MineUpLoadFragment newInstance() {
        return new MineUpLoadFragment();
    }

    @Override
    protected RecyclerBaseAdapter<EventCarIllegal> createAdapter() {
        list = new ArrayList<>();
        EventCarIllegalAdapter adapter = new EventCarIllegalAdapter(getActivity(), list);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // The gap between items comes from the size_10dp dimension, converted to pixels for the
        // decoration.
        int spaceInPixel = getResources().getDimensionPixelOffset(R.dimen.size_10dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(spaceInPixel));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    refreshList(true);
                }
            }
        });
        // Offline, the error view is shown at once and the retry listener above repeats the first
        // load when the network is back.
        if (AppUtils.isNetworkAvailable(mContext)) {
            refreshList(true);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void loadData(int page, int count) {
        // Load-more passes false, so existing items are kept and only a redraw is requested.
        refreshList(false);
    }

    @Override
    protected void onRefresh() {
        // While loading, the pull gesture is dismissed instead of clearing the list.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            refreshList(true);
        }
    }

    private void refreshList(boolean refresh) {
        if (refresh) {
            // Clearing must come before notifyDataSetChanged so the redraw reflects the emptied
            // list.
            list.clear();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View view, int position) {

    }
}
