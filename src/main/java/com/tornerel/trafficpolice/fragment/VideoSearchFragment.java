package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import app.adapter.VideoListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.VideoCollectApi;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.VideoBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.VideoDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The search of VideoListSearchActivity as a page of the search results, for the given keyword.
 */
public class VideoSearchFragment extends RefreshRecyclerViewFragment<VideoBean>
        implements RecyclerBaseAdapter.OnItemClickListener {

    private Subscription subscription;
    private VideoCollectApi service;
    private String keyword;

    public static VideoSearchFragment newInstance(String keyword) {
        VideoSearchFragment fragment = new VideoSearchFragment();
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        keyword = getArguments().getString("keyword");
        service = HttpFactory.getInstance(app).create(VideoCollectApi.class);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected RecyclerBaseAdapter<VideoBean> createAdapter() {
        VideoListAdapter adapter = new VideoListAdapter(mContext);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    public void onItemClick(View view, int pos) {
        VideoDetailActivity.start(mContext, mAdapter.getItem(pos).id);
    }

    private Observable<HttpResult<HttpList<VideoBean>>> request(int offset) {
        return service.getVideoList(offset, count, keyword);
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
                .subscribe(new Subscriber<HttpResult<HttpList<VideoBean>>>() {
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
                    public void onNext(HttpResult<HttpList<VideoBean>> result) {
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<VideoBean> body = result.data;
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
                .subscribe(new Subscriber<HttpResult<HttpList<VideoBean>>>() {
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
                    public void onNext(HttpResult<HttpList<VideoBean>> result) {
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<VideoBean> body = result.data;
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
