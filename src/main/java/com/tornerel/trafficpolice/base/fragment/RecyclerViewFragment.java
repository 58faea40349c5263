/*
 * Base for paged lists in a RecyclerView that requests the next page when the user scrolls to the
 * last item. initView finds the list and loading view, installs the layout manager and adapter
 * from the factory methods, and adds a scroll listener. The listener calls loadData with the
 * current item count as offset, but only while no load is running and another page exists.
 * Subclasses must clear isLoading and set hasNextPage after each load, or no further page is
 * requested.
 */
package com.tornerel.trafficpolice.base.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.widget.LoadingView;

/**
 * @Explain 分页fragment 基类
 */
public abstract class RecyclerViewFragment<T> extends BaseFragment{

    private static final int DEF_COUNT = 10;

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected RecyclerBaseAdapter<T> mAdapter;
    protected LoadingView mLoadingView;
    /**
     * Starts false, so scrolling loads no more pages until a subclass reports that another page
     * exists.
     */
    protected boolean hasNextPage;

    protected int start = 0;
    protected int count = DEF_COUNT;
    /**
     * Starts true so scrolling triggers nothing before the first load; the listener sets it to
     * true again before each loadData call.
     */
    protected boolean isLoading = true;

    @Override
    protected void initView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.mRecyclerView);
        mLoadingView = (LoadingView) view.findViewById(R.id.mLoadingView);

        mLayoutManager = createLayoutManager();
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = createAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mAdapter != null && mLayoutManager != null && !isLoading && hasNextPage) {
                    if (shouldLoadMore()) {
                        isLoading = true;
                        // Next offset is the number of items already held; for example 10 items
                        // gives start 10 and a request for count 10 more.
                        start = mAdapter.getData().size();
                        loadData(start, count);
                    }
                }
            }
        });
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return layoutManager;
    }

    @Override
    protected int getLayoutId() {
       return R.layout.base_recyclerview;
    }


    protected boolean shouldLoadMore() {
        int lastVisiblePosition = findLastVisiblePosition();
        // True when the last item is visible; for example with 10 items a last visible position of
        // 9 passes, while 0 or -1 never triggers a load.
        return lastVisiblePosition > 0 && lastVisiblePosition >= mLayoutManager.getItemCount() - 1;
    }

    /**
     * Returns -1 for layout managers other than linear or staggered grid, which makes
     * shouldLoadMore false.
     */
    protected final int findLastVisiblePosition() {
        if (mLayoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) mLayoutManager;
            // A staggered grid reports one last position per span, so the largest is taken; for
            // example spans at 7 and 9 give 9.
            int[] lastVisiblePositions = staggeredGridLayoutManager.findLastVisibleItemPositions(new int[staggeredGridLayoutManager.getSpanCount()]);
            return findMaxPosition(lastVisiblePositions);
        }
        return -1;
    }

    private int findMaxPosition(int[] positions) {
        int max = -1;
        if (positions != null) {
            for (int value : positions) {
                if (value > max) {
                    max = value;
                }
            }
        }
        return max;
    }

    protected abstract RecyclerBaseAdapter<T> createAdapter();

    protected void loadData(int start, int count) {
    }

}
