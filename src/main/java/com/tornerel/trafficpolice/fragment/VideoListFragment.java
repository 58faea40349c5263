/*
 * Shows a paged, two-column staggered grid of videos and opens the detail screen for a tapped
 * item. The first page loads when the view is created if the network is available, and again from
 * retry. Load-more appends through loadList(false), while pull-to-refresh replaces the contents
 * through refreshList. A VIDEO_COLLECTED local broadcast only turns the refresh spinner on, and
 * only when the account has the VIDEO_COLLECT_LIST menu. Both request paths read and write the
 * shared paging fields start, count, hasNextPage and isLoading.
 */
package com.tornerel.trafficpolice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import app.adapter.VideoListAdapter;

import app.api.VideoCollectApi;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.VideoBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.VideoDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

public class VideoListFragment extends RefreshRecyclerViewFragment<VideoBean> implements RecyclerBaseAdapter.OnItemClickListener {
    private VideoCollectApi service;
    /**
     * Request started by loadList, for the first page, retry and load-more.
     */
    private Subscription getDatasSubscription;
    /**
     * Request started by pull-to-refresh through refreshList.
     */
    private Subscription refreshSubscription;

    public VideoListFragment() {
    }

    public static VideoListFragment newInstance() {
        return new VideoListFragment();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(VideoCollectApi.class);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Two columns laid out top to bottom; items of different heights are placed in whichever
        // column is currently shorter.
        return new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        VideoListAdapter adapter = new VideoListAdapter(mContext);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    // Retry repeats the first-page load, but only when the network is available.
                    loadList(true);
                }
            }
        });
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadList(true);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        // Only the tapped item's id is handed to the detail screen.
        VideoDetailActivity.start(mContext, mAdapter.getItem(pos).id);
    }

    @Override
    protected void onRefresh() {
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        refreshList();
    }

    @Override
    protected void loadData(int cur, int total) {
        // Load-more does not change start here; it sends the current value and appends whatever
        // the server returns.
        loadList(false);
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"VIDEO_COLLECTED"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("VIDEO_COLLECTED".equals(action)) {
            // The broadcast is ignored unless the account has the VIDEO_COLLECT_LIST menu; in that
            // case only the spinner state is set here.
            if (AccountManager.getInstance().hasMenu("VIDEO_COLLECT_LIST")) {
                mRefreshLayout.setRefreshing(true);
            }
        }
    }

    private void refreshList() {
        // The request uses start as it stands. The reset to 0 happens only after a code-0
        // response, below.
        refreshSubscription = service.getVideoList(start, count, null)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<VideoBean>>>() {
                    @Override
                    public void onNext(HttpResult<HttpList<VideoBean>> httpListHttpResult) {
                        if (httpListHttpResult != null) {
                            if (httpListHttpResult.code == 0 && httpListHttpResult.data != null) {
                                HttpList<VideoBean> httpList = httpListHttpResult.data;
                                if (httpList.list != null && !httpList.list.isEmpty()) {
                                    mLoadingView.setVisibility(View.GONE);
                                    // Rows replace the adapter contents. Example: with total 30
                                    // and 20 rows, hasNextPage is true and footer state 0 is set;
                                    // with total 20, state 1 marks the end.
                                    mAdapter.setData(httpList.list);
                                    hasNextPage = httpList.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                    mAdapter.notifyFooterChanged();
                                } else {
                                    // An empty page clears any old rows and shows the empty view
                                    // with footer state 0.
                                    mAdapter.clear();
                                    mLoadingView.showEmpty();
                                    mAdapter.setFooterState(0);
                                }
                                start = 0;
                            } else {
                                // A non-zero code only shows the server message; the spinner and
                                // isLoading are reset in onCompleted.
                                showToast(httpListHttpResult.msg);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After onError, onCompleted is not called, so the spinner and isLoading
                        // must be reset here too.
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        showToastResId(R.string.refreshError);
                    }

                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }
                });
    }

    private void loadList(final boolean refresh) {
        // refresh is true for the first page and for retry, and false for load-more; in every case
        // the returned rows are appended with addAll2 rather than replacing the contents.
        getDatasSubscription = service.getVideoList(start, count, null)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<VideoBean>>>() {
                    @Override
                    public void onNext(HttpResult<HttpList<VideoBean>> httpListHttpResult) {
                        if (httpListHttpResult != null) {
                            if (httpListHttpResult.code == 0 && httpListHttpResult.data != null) {
                                HttpList<VideoBean> httpList = httpListHttpResult.data;
                                if (httpList.list != null && !httpList.list.isEmpty()) {
                                    // Only the first-page path swaps the loading view for the
                                    // list; load-more keeps the current layout.
                                    if (refresh) {
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.setVisibility(View.GONE);
                                    }
                                    mAdapter.addAll2(httpList.list);
                                    hasNextPage = httpList.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                    mAdapter.notifyFooterChanged();
                                } else {
                                    // No rows: the first page shows the empty view, while
                                    // load-more marks the end of the list with footer state 1.
                                    if (refresh) {
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.showEmpty();
                                    } else {
                                        hasNextPage = false;
                                        mAdapter.setFooterState(1);
                                        mAdapter.notifyFooterChanged();
                                    }
                                }
                            } else {
                                if (refresh) {
                                    showToast(httpListHttpResult.msg);
                                    // Code 222 shows the permission view instead of the error
                                    // view. On load-more, a failing code produces no message or
                                    // view change.
                                    if (httpListHttpResult.code == 222) {
                                        mLoadingView.showPermission();
                                    } else {
                                        mLoadingView.showError();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A thrown failure is shown only for the first page; on load-more only
                        // isLoading is cleared so later requests are not blocked.
                        if (refresh) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }
                });
    }
}
