/*
 * List-screen template that adds a pull-to-refresh container and a loading view to
 * RecyclerViewActivity, and fills its adapter page by page from Rx observables. bindViews wires
 * the refresh header and listener before handing on to the parent, and a pull calls the subclass's
 * findLastVisiblePosition. requestData subscribes on an io thread and delivers on the main thread.
 * It drives loading, error, empty and footer states by loadType 100, 101 or 102. Subscriptions are
 * kept per action key, so a later request for the same action replaces the stored entry, and
 * onDestroy unsubscribes every remaining one.
 */
package com.tornerel.trafficpolice.base;

import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.refresh.CoolRefreshView;
import com.tornerel.trafficpolice.widget.refresh.OnRefreshListener;
import com.tornerel.trafficpolice.widget.refresh.header.MaterialHeader;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 列表模板-有刷新控件
 */
public abstract class RefreshRecyclerViewActivity<T> extends RecyclerViewActivity<T> {
    protected LoadingView mLoadingView;
    protected CoolRefreshView mRefreshLayout;

    @Override
    protected int getLayoutResId() {
        return R.layout.base_refresh_recyclerview;
    }

    @Override
    protected void bindViews(View rootView) {
        // onViewInflated runs before the views are looked up, and super.bindViews is called only
        // after the refresh header and listener are in place.
        onViewInflated(rootView);
        mLoadingView = (LoadingView) rootView.findViewById(R.id.mLoadingView);
        mRefreshLayout = (CoolRefreshView) rootView.findViewById(R.id.mRefreshLayout);

        mRefreshLayout.setPullHeader(new MaterialHeader(mContext));
        mRefreshLayout.addOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(CoolRefreshView view) {
                // A pull that arrives while the activity is finishing is ignored, so no request
                // starts for a closing screen.
                if (isFinishing()) {
                    return;
                }
                findLastVisiblePosition();
            }
        });

        super.bindViews(rootView);
    }

    protected void onViewInflated(View rootView) {

    }

    protected abstract void findLastVisiblePosition();

    /**
     * Keyed by the action number as a string. A ConcurrentHashMap lets onDestroy remove entries
     * while iterating keySet without a ConcurrentModificationException.
     */
    protected Map<String, Subscription> subscriptionMap = new ConcurrentHashMap<>();

    @Override
    protected void onDestroy() {
        for (String key : subscriptionMap.keySet()) {
            Subscription subscription = subscriptionMap.remove(key);
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
        super.onDestroy();
    }

    /**
     * 请求数据
     * loadType: 100 首次加载, 101 下拉刷新, 102 加载更多
     */
    public <T extends Serializable> void requestData(final Observable<HttpResult<HttpList<T>>> observable, final int action,
                                                     final int loadType) {
        // A new request for the same action replaces the earlier one; unsubscribe() is called on
        // the old entry only when isUnsubscribed() is true.
        if (subscriptionMap.containsKey(String.valueOf(action))) {
            Subscription subscription = subscriptionMap.remove(String.valueOf(action));
            if (subscription != null && subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }

        // onStart is invoked by subscribe on the calling thread before the io work begins. Only
        // the first load (100) hides the list and shows the spinner; refresh and load-more keep
        // the list visible.
        Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<T>>>() {
                    @Override
                    public void onStart() {
                        switch (loadType) {
                            case 100:
                                mRefreshLayout.setVisibility(View.GONE);
                                mLoadingView.showLoading();
                                break;
                        }
                    }

                    @Override
                    public void onCompleted() {
                        switch (loadType) {
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        // isLoading is cleared on completion and on error alike, so a later load
                        // can start. The refresh spinner is stopped here only for type 101.
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        switch (loadType) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                showShortToastRes(R.string.refreshError);
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(final HttpResult<HttpList<T>> result) {
                        if (result != null) {
                            // Only code 0 with non-null data counts as success; any other code
                            // shows result.msg as a toast. A null result changes nothing here,
                            // leaving cleanup to onCompleted.
                            if (result.code == 0 && result.data != null) {
                                HttpList<T> dataList = result.data;
                                if (dataList.list != null && !dataList.list.isEmpty()) {
                                    List list = dataList.list;
                                    switch (loadType) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(list);
                                            // hasNextPage compares the server total with the
                                            // number of items the adapter now holds. For example,
                                            // total 25 with 10 loaded gives true and footer state
                                            // 0. Once load-more brings the count to 25, it gives
                                            // false and footer state 1.
                                            hasNextPage = dataList.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                        case 101:
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(list);
                                            hasNextPage = dataList.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            // start goes back to 0 after a refresh, so the next
                                            // page request pages from the beginning again.
                                            start = 0;
                                            break;
                                        case 102:
                                            mAdapter.addAll2(list);
                                            hasNextPage = dataList.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                } else {
                                    switch (loadType) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.showEmpty();

                                            // Clears rows left from an earlier load, and only when
                                            // there are any.
                                            if (mAdapter.getItemCount() > 0) {
                                                mAdapter.clear();
                                            }
                                            break;
                                        case 101:
                                            mAdapter.clear();
                                            mLoadingView.showEmpty();
                                            mAdapter.setFooterState(0);
                                            start = 0;
                                            break;
                                        case 102:
                                            // An empty page during load-more means the end was
                                            // reached, so the footer switches to state 1 and the
                                            // existing rows stay.
                                            hasNextPage = false;
                                            mAdapter.setFooterState(1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                }
                            } else {
                                switch (loadType) {
                                    case 100:
                                        mLoadingView.showError();
                                        break;
                                    case 101:
                                        mRefreshLayout.setRefreshing(false);
                                        break;
                                }
                                showShortToast(result.msg);
                            }
                        }
                    }
                });

        // Stored under the action key, so the next requestData with the same action, or onDestroy,
        // can find it.
        subscriptionMap.put(String.valueOf(action), subscription);
    }
}
