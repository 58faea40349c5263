/*
 * Base for keyword search result pages. It reads the keyword from the arguments, loads the first
 * page when the view is created, and handles refresh and paging. Subclasses supply
 * request(offset), the adapter and click handling. A single subscription serves both refresh and
 * paging, so starting either one cancels whatever request the other has pending. The first load
 * hides the list behind the loading view until results arrive; a refresh replaces the list from
 * offset 0, and later pages append.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.view.View;

import java.io.Serializable;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A page of the search results (SearchResultActivity): the given keyword's list, searched as the
 * search screens do, with refresh and paging. Subclasses name the request and the item's screen.
 */
public abstract class KeywordSearchFragment<T extends Serializable> extends RefreshRecyclerViewFragment<T>
        implements RecyclerBaseAdapter.OnItemClickListener {

    /**
     * Shared by loadFirstPage and loadPage, so a refresh cancels a page load in flight and vice
     * versa.
     */
    private Subscription subscription;
    /**
     * Protected so request implementations can send it; null if the arguments lack "keyword".
     */
    protected String keyword;

    /**
     * Must return the page starting at offset, using the inherited count as the page size and the
     * keyword as the filter.
     */
    protected abstract Observable<HttpResult<HttpList<T>>> request(int offset);

    @Override
    public void initData(Bundle savedInstanceState) {
        // Subclasses that override initData must call this to get the keyword.
        keyword = getArguments().getString("keyword");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry does nothing while offline, so the error view stays until a later tap
                // finds a network.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadPage(true);
                }
            }
        });

        if (AppUtils.isNetworkAvailable(mContext)) {
            loadPage(true);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void loadData(int start, int count) {
        // The parameters are ignored; loadPage reads the inherited start and count fields instead.
        loadPage(false);
    }

    @Override
    protected void onRefresh() {
        // A load is already running, so the refresh gesture is dismissed rather than cancelling
        // that load.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            loadFirstPage();
        }
    }

    /**
     * Refresh asks for offset 0 and replaces the list.
     */
    private void loadFirstPage() {
        // This also cancels any page load in flight, because the subscription is shared.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        subscription = request(0).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<T>>>() {
                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        showToastResId(R.string.refreshError);
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<T>> result) {
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<T> body = result.data;
                            if (body.list == null || body.list.isEmpty()) {
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                                mAdapter.setFooterState(0);
                            } else {
                                mLoadingView.setVisibility(View.GONE);
                                mAdapter.setData(body.list);
                                hasNextPage = body.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            }
                            // Resets the shared offset, because the list now starts again from
                            // offset 0.
                            start = 0;
                        } else {
                            // A non-zero code keeps the current results and shows the server
                            // message.
                            showToast(result.msg);
                        }
                    }
                });
    }

    /**
     * firstPage is the search itself: the list waits behind the loading view and is replaced.
     * Otherwise the next page is appended.
     */
    private void loadPage(final boolean firstPage) {
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // Requests from the inherited start offset, for the first load as well as for later pages.
        subscription = request(start).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<T>>>() {
                    @Override
                    public void onStart() {
                        // onStart runs when subscribe is called, before any response arrives, so
                        // the list is hidden for the whole first load.
                        if (firstPage) {
                            mRefreshLayout.setVisibility(View.GONE);
                            mLoadingView.showLoading();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (firstPage) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<T>> result) {
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<T> body = result.data;
                            if (body.list != null && !body.list.isEmpty()) {
                                if (firstPage) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    // The first page replaces the list, which drops results from
                                    // any earlier search.
                                    mAdapter.setData(body.list);
                                } else {
                                    mAdapter.addAll2(body.list);
                                }
                                // For example, total 12 with 10 items shown gives footer state 0
                                // (more to load); total 10 gives footer state 1.
                                hasNextPage = body.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else if (firstPage) {
                                mRefreshLayout.setVisibility(View.VISIBLE);
                                mLoadingView.showEmpty();
                                // Clears stale rows only if any are present, so the empty view is
                                // not left over an old list.
                                if (mAdapter.getItemCount() > 0) {
                                    mAdapter.clear();
                                }
                            } else {
                                // An empty later page ends paging without touching the rows
                                // already shown.
                                hasNextPage = false;
                                mAdapter.setFooterState(1);
                                mAdapter.notifyFooterChanged();
                            }
                        } else if (firstPage) {
                            showToast(result.msg);
                            // Code 222 shows the permission view instead of the generic error
                            // view.
                            if (result.code == 222) {
                                mLoadingView.showPermission();
                            } else {
                                mLoadingView.showError();
                            }
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Cancels the shared request so that no callback touches views after they are gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }
}
