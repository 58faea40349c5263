/*
 * Toolbar screen that shows a RecyclerView and loads further pages as the user scrolls to its end.
 * Subclasses supply the adapter and implement loadData(start, count) to fetch a page. They then
 * report through onLoadFinished whether another page exists. isLoading and hasNextPage gate the
 * scroll listener, so at most one scroll-triggered load is in flight and loading stops after the
 * last page.
 */
package com.tornerel.trafficpolice.base;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.widget.LoadingView;

/**
 * 加载更多
 */
public abstract class RecyclerViewActivity<T> extends BaseToolbarActivity {
    protected static final int DEF_COUNT = 10;

    protected RecyclerView mRecyclerView;
    protected LoadingView mLoadingView;

    protected RecyclerView.LayoutManager mLayoutManager;
    protected RecyclerBaseAdapter<T> mAdapter;

    // 加载更多
    protected int start = 0;
    protected int count = DEF_COUNT;
    /**
     * Starts true, so scrolling loads nothing until the first onLoadFinished call.
     */
    protected boolean isLoading = true;
    protected boolean hasNextPage;

    @Override
    protected int getLayoutResId() {
        return R.layout.base_recyclerview;
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.base_actionbar;
    }

    @Override
    protected void bindViews(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.mRecyclerView);
        mLoadingView = (LoadingView) view.findViewById(R.id.mLoadingView);

        mLayoutManager = createLayoutManager();
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false); // 禁止嵌套滑动

        mAdapter = createAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mAdapter == null || mLayoutManager == null ||
                        isLoading || !hasNextPage) {
                    return;
                }
                if (shouldLoadMore()) {
                    isLoading = true;
                    // The next page starts after the items already held; with 20 items loaded this
                    // calls loadData(20, 10).
                    start = mAdapter.getData().size();
                    loadData(start, count);
                }
            }
        });
    }

    protected boolean shouldLoadMore(){
        int lastPosition = findLastVisiblePosition();
        // True only when the last visible position is the last item; with 20 items, position 19
        // qualifies. Position 0 never does, so a one-item list never triggers.
        return lastPosition > 0 && lastPosition >= mLayoutManager.getItemCount() - 1;
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        llm.setSmoothScrollbarEnabled(true);
        llm.setAutoMeasureEnabled(true);
        return llm;
    }

    protected void loadData(int start, int count) {

    }

    /**
     * Must be called after every loadData, including the first load, or the listener stays blocked
     * by isLoading.
     */
    protected final void onLoadFinished(boolean hasNextPage) {
        isLoading = false;
        this.hasNextPage = hasNextPage;
    }

    private int findLastVisiblePosition() {
        // Layout managers other than linear or staggered give -1, which never loads more.
        if (mLayoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) mLayoutManager;
            // Each span reports its own last visible position and the largest is used; for
            // example, {17, 19} gives 19.
            int[] lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
            int[] lastPositions1 = staggeredGridLayoutManager
                    .findLastVisibleItemPositions(lastPositions);
            return maxPosition(lastPositions1);
        } else {
            return -1;
        }
    }

    private int maxPosition(int[] numbers) {
        // Starts at -1 so that a null or empty array also yields -1.
        int max = -1;
        if (numbers != null) {
            for (int num : numbers) {
                if (num > max)
                    max = num;
            }
        }
        return max;
    }

    protected abstract RecyclerBaseAdapter<T> createAdapter();

}
