package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.view.View;

import app.adapter.AccidentListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.ViolationListApi;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.AccidentList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.AccidentHandledDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The search of AccidentListSearchActivity as a page of the search results: the keyword is
 * given, tag 0 searches accidents and any other tag fast accidents.
 */
public class AccidentSearchFragment extends RefreshRecyclerViewFragment<AccidentList>
        implements RecyclerBaseAdapter.OnItemClickListener {

    private Subscription subscription;
    private ViolationListApi service;
    private int accidentTag;
    private String keyword;

    public static AccidentSearchFragment newInstance(int tag, String keyword) {
        AccidentSearchFragment fragment = new AccidentSearchFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putString("keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        accidentTag = getArguments().getInt("tag");
        keyword = getArguments().getString("keyword");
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
        int divider = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(divider));
    }

    @Override
    public void onItemClick(View view, int pos) {
        AccidentList accidentList = mAdapter.getItem(pos);
        AccidentHandledDetailActivity.startById(mContext, accidentList.id, accidentTag == 1);
    }

    private Observable<HttpResult<HttpList<AccidentList>>> request(int offset) {
        return accidentTag == 0 ? service.getAccidentList(offset, count, keyword)
                : service.getFastAccidentList(offset, count, keyword);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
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
        loadPage(false);
    }

    @Override
    protected void onRefresh() {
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
        if (subscription != null) {
            subscription.unsubscribe();
        }

        subscription = request(0).subscribeOn(Schedulers.io())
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
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<AccidentList> body = result.data;
                            if (body.list == null || body.list.isEmpty()) {
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                                mAdapter.setExtraLayoutRes(0);
                            } else {
                                mLoadingView.setVisibility(View.GONE);
                                mAdapter.setData(body.list);
                                hasNextPage = body.total > mAdapter.getData().size();
                                mAdapter.setExtraLayoutRes(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            }
                            start = 0;
                        } else {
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

        subscription = request(start).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<AccidentList>>>() {
                    @Override
                    public void onStart() {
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
                    public void onNext(HttpResult<HttpList<AccidentList>> result) {
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<AccidentList> body = result.data;
                            if (body.list != null && !body.list.isEmpty()) {
                                if (firstPage) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(body.list);
                                } else {
                                    mAdapter.addAll2(body.list);
                                }
                                hasNextPage = body.total > mAdapter.getData().size();
                                mAdapter.setExtraLayoutRes(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else if (firstPage) {
                                mRefreshLayout.setVisibility(View.VISIBLE);
                                mLoadingView.showEmpty();
                                if (mAdapter.getItemCount() > 0) {
                                    mAdapter.clear();
                                }
                            } else {
                                hasNextPage = false;
                                mAdapter.setExtraLayoutRes(1);
                                mAdapter.notifyFooterChanged();
                            }
                        } else if (firstPage) {
                            showToast(result.msg);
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
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }
}
