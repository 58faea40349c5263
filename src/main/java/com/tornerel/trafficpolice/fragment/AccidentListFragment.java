/*
 * Shows a paged, pull-to-refresh list of handled accidents from ViolationListApi: the ordinary
 * list for tag 0, the fast list for any other tag. The first page loads when the view is created
 * or on retry. loadData from the base class appends further pages through loadPage, while a pull
 * refresh uses loadFirstPage, which replaces the data and resets start. Each path keeps its own
 * Subscription, which is cancelled before a new request and in onDestroyView. Broadcasts about
 * entered or handled accidents show the refresh indicator when the account holds the matching
 * menu.
 */
package com.tornerel.trafficpolice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.adapter.AccidentListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.ViolationListApi;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.AccidentList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.AccidentDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Use the {@link AccidentListFragment#newInstance} factory method to create an instance
 * of this fragment.
 */
public class AccidentListFragment extends RefreshRecyclerViewFragment<AccidentList>
        implements RecyclerBaseAdapter.OnItemClickListener{

    /**
     * One subscription per load path, so a refresh and a page load can run side by side, but a
     * second request of the same kind cancels the first.
     */
    private Subscription refreshSubscription, getDatasSubscription;
    private ViolationListApi service;
    /**
     * 0 selects the ordinary list and other values select the fast list; the value 1 also puts the
     * adapter and the detail screen in fast mode.
     */
    private int accidentTag;

    public static AccidentListFragment newInstance(int tag) {
        AccidentListFragment fragment = new AccidentListFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        accidentTag = getArguments().getInt("tag");
        service = HttpFactory.getInstance(app).create(ViolationListApi.class);
    }

    @Override
    protected RecyclerBaseAdapter<AccidentList> createAdapter() {
        AccidentListAdapter adapter = new AccidentListAdapter(mContext, accidentTag == 1);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        // Half-dp spacing between rows, converted to whole pixels.
        int divider = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(divider));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Retry acts only when the network is up; otherwise the error view stays.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadPage(true);
                }
            }
        });

        // Without a network the error view is shown at once and no request is made.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadPage(true);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        AccidentList accidentList = mAdapter.getItem(pos);
        AccidentDetailActivity.start(mContext, accidentList.id, accidentTag == 1);
    }

    /**
     * The start and count arguments are ignored; loadPage reads the fragment's own start and count
     * fields.
     */
    @Override
    protected void loadData(int start, int count) {
        loadPage(false);
    }

    @Override
    protected void onRefresh() {
        // A pull made while a load is running only stops the spinner, so the two loads do not
        // overlap.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            loadFirstPage();
        }
    }

    private void loadFirstPage() {
        Observable<HttpResult<HttpList<AccidentList>>> observable;
        // Always asks for offset 0 with the current page size.
        if (accidentTag == 0) {
            observable = service.getHandledAccidentList(0, count, null, 0);
        } else {
            observable = service.getHandledFastAccidentList(0, count, null, 0);
        }

        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }

        refreshSubscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<AccidentList>>>() {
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
                    public void onNext(HttpResult<HttpList<AccidentList>> result) {
                        handleResult(result);
                    }

                    public void handleResult(HttpResult<HttpList<AccidentList>> result) {
                        if (result == null) {
                            return;
                        }

                        // Success needs code 0 and a body; any other result only shows the
                        // server's message.
                        if (result.code == 0 && result.data != null) {
                            HttpList<AccidentList> body = result.data;

                            if (body.list == null || body.list.isEmpty()) {
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                                mAdapter.setFooterState(0);
                            } else {
                                mLoadingView.setVisibility(View.GONE);
                                mAdapter.setData(body.list);
                                // More pages exist while the server total is larger than the
                                // number of rows held; for example, a total of 25 with 10 rows
                                // gives true.
                                hasNextPage = body.total > mAdapter.getData().size();
                                mAdapter.notifyFooterChanged();
                            }
                            // Resets the shared paging offset to the first page.
                            start = 0;
                        } else {
                            showToast(result.msg);
                        }
                    }
                });
    }

    /**
     * Fetches the page at the current start and appends it. On the first page, firstPage lets the
     * loading view show the empty, error or permission state. On later pages, failures are silent
     * and an empty page just ends paging.
     */
    private void loadPage(final boolean firstPage) {
        Observable<HttpResult<HttpList<AccidentList>>> observable;
        if (accidentTag == 0) {
            observable = service.getHandledAccidentList(start, count, null, 0);
        } else {
            observable = service.getHandledFastAccidentList(start, count, null, 0);
        }

        if (getDatasSubscription != null) {
            getDatasSubscription.unsubscribe();
        }

        getDatasSubscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<AccidentList>>>() {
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
                    public void onNext(HttpResult<HttpList<AccidentList>> result) {
                        handleResult(result);
                    }

                    public void handleResult(HttpResult<HttpList<AccidentList>> result) {
                        if (result == null) {
                            return;
                        }

                        if (result.code == 0 && result.data != null) {
                            HttpList<AccidentList> body = result.data;

                            if (body.list == null || body.list.isEmpty()) {
                                if (firstPage) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();
                                } else {
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                }
                            } else {
                                if (firstPage) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                }

                                mAdapter.addAll2(body.list);
                                hasNextPage = body.total > mAdapter.getData().size();
                                // Footer state 0 while more pages exist, and 1 once the end is
                                // reached.
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            }
                        } else {
                            if (firstPage) {
                                // Code 222 shows the permission view instead of the generic error.
                                if (result.code == 222) {
                                    mLoadingView.showPermission();
                                } else {
                                    mLoadingView.showError();
                                }
                            }
                        }
                    }
                });
    }

    @Override
    protected String[] getBroadcastActions() {
        // Each list listens only to the entry and handler actions of its own kind.
        if (accidentTag == 0) {
            return new String[]{
                    "ACCIDENT_ENTRY",
                    "ACCIDENT_HANDLER"};
        } else {
            return new String[]{
                    "ACCIDENT_ENTRY_FAST",
                    "ACCIDENT_HANDLER_FAST"};
        }
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if (accidentTag == 0) {
            if ("ACCIDENT_ENTRY".equals(action)
                    || "ACCIDENT_HANDLER".equals(action)) {
                // The indicator is shown only when the view exists and the account has this list's
                // menu.
                if (mRefreshLayout != null && AccountManager.getInstance().hasMenu("ACCIDENT_LIST")) {
                    mRefreshLayout.setRefreshing(true);
                }
            }
        } else {
            if ("ACCIDENT_ENTRY_FAST".equals(action)
                    || "ACCIDENT_HANDLER_FAST".equals(action)) {
                if (mRefreshLayout != null && AccountManager.getInstance().hasMenu("FASTACC_LIST")) {
                    mRefreshLayout.setRefreshing(true);
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        // Both requests are cancelled before the views go away, so no callback touches a destroyed
        // view.
        if (getDatasSubscription != null) {
            getDatasSubscription.unsubscribe();
        }

        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
        super.onDestroyView();
    }
}
