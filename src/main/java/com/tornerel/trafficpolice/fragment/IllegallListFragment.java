/*
 * Shows a paged, refreshable list of violation records from ViolationListApi: the park list,
 * filtered by type, when the tag is 0, and the through list otherwise. initData reads the factory
 * arguments and builds the service. onViewCreated then starts the first load if the network is up.
 * Two separate subscriptions run: loadFirstPage serves pull-to-refresh and replaces the data from
 * offset 0, while loadPage serves the first load and paging and appends at the inherited start
 * offset. Both share the inherited isLoading, hasNextPage and start state, and both are cancelled
 * in onDestroyView.
 */
package com.tornerel.trafficpolice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.adapter.IllegallListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.ViolationListApi;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.IllegallList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.ParkedDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The list of IllegallyListActivity as a page: tag 0 is the park list filtered by type, any other
 * tag the through list. Use {@link #newInstance} or {@link #newInstanceWithType}.
 */
public class IllegallListFragment extends RefreshRecyclerViewFragment<IllegallList>
        implements RecyclerBaseAdapter.OnItemClickListener {

    /**
     * These are kept apart, so a refresh and a page load can be in flight at once. Each is
     * cancelled only when its own method runs again or the view is destroyed.
     */
    private Subscription refreshSubscription, getDatasSubscription;
    private ViolationListApi service;
    /**
     * A value of 0 selects the park list and any other value the through list. The same value is
     * passed on to the detail screen.
     */
    private int illegallTag;
    /**
     * Sent only with the park list request. It defaults to 1, both through newInstance and when
     * the argument is missing.
     */
    private int type;

    public static IllegallListFragment newInstance(int tag) {
        // Delegates with type 1, so newInstance(0) and newInstanceWithType(0, 1) build the same
        // page.
        return newInstanceWithType(tag, 1);
    }

    public static IllegallListFragment newInstanceWithType(int tag, int type) {
        IllegallListFragment fragment = new IllegallListFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putInt("type", type);
        // Kept in the arguments rather than in fields, so initData reads the values back even when
        // the system recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Assumes a factory method built the fragment; with the bare constructor, getArguments()
        // would be null here.
        illegallTag = getArguments().getInt("tag");
        // Falls back to 1 when "type" is absent, which matches newInstance.
        type = getArguments().getInt("type", 1);
        // Must run before any load, because request dereferences service.
        service = HttpFactory.getInstance(app).create(ViolationListApi.class);
    }

    @Override
    protected RecyclerBaseAdapter<IllegallList> createAdapter() {
        IllegallListAdapter adapter = new IllegallListAdapter(mContext);
        // Clicks come back to this fragment's onItemClick.
        adapter.setOnItemClickListener(this);
        return adapter;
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
            // No request is made offline; the retry listener is the only way to start the first
            // load.
            mLoadingView.showError();
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        IllegallList item = mAdapter.getItem(pos);
        // Passes the tag and type on, so the detail screen matches the list the item came from.
        ParkedDetailActivity.launchWithTagAndType(mContext, item.id, illegallTag, type);
    }

    @Override
    protected void loadData(int start, int count) {
        // The start and count parameters are ignored; loadPage reads the inherited start and count
        // fields instead.
        loadPage(false);
    }

    @Override
    protected void onRefresh() {
        // A page load is already running, so the refresh gesture is dismissed rather than starting
        // a second request.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            loadFirstPage();
        }
    }

    private Observable<HttpResult<HttpList<IllegallList>>> request(int offset) {
        // The through list takes no type. The last argument is null here, where the search page
        // passes its keyword.
        return illegallTag == 0
                ? service.getIllegalParkList(offset, count, type, null)
                : service.getIllegalThroughList(offset, count, null);
    }

    /**
     * Refresh asks for offset 0 and replaces the list.
     */
    private void loadFirstPage() {
        // Cancels an earlier refresh so that only the latest response touches the list.
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }

        // The request runs on the io scheduler and the callbacks on the main thread, where the
        // views can be changed.
        refreshSubscription = request(0).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<IllegallList>>>() {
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
                    public void onNext(HttpResult<HttpList<IllegallList>> result) {
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<IllegallList> body = result.data;
                            // An empty result clears any old rows and shows the empty view instead
                            // of the list.
                            if (body.list == null || body.list.isEmpty()) {
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                                mAdapter.setFooterState(0);
                            } else {
                                mLoadingView.setVisibility(View.GONE);
                                mAdapter.setData(body.list);
                                // For example, total 25 with 20 rows loaded gives hasNextPage true
                                // and footer state 0; total 20 gives false and footer state 1.
                                hasNextPage = body.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            }
                            // Resets the shared offset, because the list now starts again from
                            // offset 0.
                            start = 0;
                        } else {
                            // A non-zero code leaves the current rows in place and shows the
                            // server message.
                            showToast(result.msg);
                        }
                    }
                });
    }

    /**
     * firstPage only changes which views are shown; items are appended at the start field.
     */
    private void loadPage(final boolean firstPage) {
        if (getDatasSubscription != null) {
            getDatasSubscription.unsubscribe();
        }

        // Uses the inherited start offset, not 0, even when firstPage is true.
        getDatasSubscription = request(start).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<IllegallList>>>() {
                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the first load swaps in the error view; a failed later page just
                        // ends the loading state.
                        if (firstPage) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<IllegallList>> result) {
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<IllegallList> body = result.data;
                            if (body.list == null || body.list.isEmpty()) {
                                if (firstPage) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();
                                } else {
                                    // An empty later page marks the end of the data, and the
                                    // footer switches to state 1.
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                }
                            } else {
                                if (firstPage) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                }
                                // Appends instead of replacing, so rows from earlier pages are
                                // kept.
                                mAdapter.addAll2(body.list);
                                hasNextPage = body.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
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
    protected String[] getBroadcastActions() {
        return new String[]{"COLLECTION_SUCEESS"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // A new collection refreshes the list once the view exists.
        if (mRefreshLayout != null) {
            // The null check covers broadcasts that arrive before the view exists.
            mRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels both requests so that no callback touches views after they are gone.
        if (getDatasSubscription != null) {
            getDatasSubscription.unsubscribe();
        }
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
        super.onDestroyView();
    }
}
