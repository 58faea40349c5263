/*
 * Shows a two-column grid of collected videos that is paged from VideoCollectApi.getVideoList
 * using the inherited start, count and searchTag. loadData(true) does the first load and swaps the
 * loading view for the list. loadData(false) is the paging path that appends items. requestList
 * replaces the list, and it runs from the refresh hook and when a registered broadcast arrives.
 * Each path updates the shared isLoading and hasNextPage flags and the adapter footer. Items open
 * the detail screen, the add button starts recording after a permission check, and the menu button
 * opens search.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.VideoListAdapter;

import app.api.VideoCollectApi;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.VideoBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

/**
 * 类描述：视频列表
 */
@PageConfig(priority = R.layout.activity_illegal_list, order = R.layout.base_actionbar2)
public class VideoListActivity extends RefreshRecyclerViewActivity<VideoBean> implements RecyclerBaseAdapter.OnItemClickListener {

    /**
     * The intent carries only the title, under "name".
     */
    public static void start(Context context, String name) {
        Intent intent = new Intent(context, VideoListActivity.class);
        intent.putExtra("name", name);
        context.startActivity(intent);
    }

    private String title;
    /**
     * Menu code passed to the permission check before recording is allowed.
     */
    private String menuCode;
    /**
     * Holds only the most recent request; each new call overwrites it, and onDestroy unsubscribes
     * whatever it holds then.
     */
    private Subscription subscription;
    @FieldOption(required = true)
    private ImageView iv_return, iv_add, iv_menu;
    @FieldOption
    private TextView tv_title;
    private VideoCollectApi service;
    private String listCode;
    /**
     * Search filter sent with every list request; it is set to null in initData and is not changed
     * in this class.
     */
    private String searchTag;

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(VideoCollectApi.class);
        searchTag = null;
        menuCode = getIntent().getStringExtra("menuCode");
        title = getIntent().getStringExtra("name");
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Two columns laid out vertically, so items of different heights stack without row
        // alignment.
        return new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        RecyclerBaseAdapter adapter = new VideoListAdapter(mContext);
        ((VideoListAdapter) adapter).setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        iv_menu.setImageResource(R.drawable.main_search);
        tv_title.setText(title);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry does nothing while offline, so the error view stays until the network
                // returns.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadData(true);
                }
            }
        });
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadData(true);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Opens the detail page for the tapped item's id.
        VideoDetailActivity.start(mContext, mAdapter.getItem(position).id);
    }

    @Override
    protected void findLastVisiblePosition() {
        // While isLoading is set, the refresh spinner is stopped and no second request is made;
        // otherwise the list is reloaded through requestList.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        requestList();
    }

    @Override
    protected void loadData(int start, int count) {
        // The paging path ignores its arguments and reads the inherited start and count fields;
        // false makes results append instead of replacing.
        loadData(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_add:
                // The recorder opens only if the account passes the check for menuCode.
                if (AccountManager.getInstance().checkPermission(this, menuCode)) {
                    VideoRecordActivity.launchWithTitle(this, title);
                }
                break;
            case R.id.iv_menu:
                VideoListSearchActivity.launch(this);
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void requestList() {
        // Replaces the whole list. hasNextPage is true while the server total exceeds the items
        // held; for example, a total of 25 with 10 items gives true and footer state 0, while 10
        // of 10 gives footer state 1. An empty result clears the adapter and shows the empty view.
        // start is reset to 0 only after a successful response.
        subscription = service.getVideoList(start, count, searchTag)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<VideoBean>>>() {
                    @Override
                    public void onError(Throwable throwable) {
                        // Failure stops the spinner and clears isLoading, so a later refresh can
                        // run again.
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        showShortToastRes(R.string.refreshError);
                    }

                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<VideoBean>> result) {
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<VideoBean> data = result.data;
                            if (data.list != null && !data.list.isEmpty()) {
                                mLoadingView.setVisibility(View.GONE);
                                mAdapter.setData(data.list);
                                hasNextPage = data.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                                mAdapter.setFooterState(0);
                            }
                            start = 0;
                        } else {
                            showShortToast(result.msg);
                        }
                    }
                });
    }

    private void loadData(final boolean hideList) {
        // Shared by the first load and paging; hideList decides whether results replace the list
        // behind the loading view or are appended.
        subscription = service.getVideoList(start, count, searchTag)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<VideoBean>>>() {
                    @Override
                    public void onStart() {
                        // On the first load the list is hidden and the loading view shown before
                        // the request starts.
                        if (hideList) {
                            mRefreshLayout.setVisibility(View.GONE);
                            mLoadingView.showLoading();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<VideoBean>> result) {
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<VideoBean> data = result.data;
                            if (data.list != null && !data.list.isEmpty()) {
                                // The first load replaces the adapter data and reveals the list;
                                // paging appends with addAll2 and keeps the existing items.
                                if (hideList) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(data.list);

                                } else {
                                    mAdapter.addAll2(data.list);
                                }
                                hasNextPage = data.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                // An empty first page shows the empty view and drops any leftover
                                // items. An empty later page just ends paging with footer state 1.
                                if (hideList) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();
                                    if (mAdapter.getItemCount() > 0) {
                                        mAdapter.clear();
                                    }
                                } else {
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                }
                            }
                        } else {
                            // Server failures are shown only on the first load: code 222 picks the
                            // permission view and any other code the error view. Paging failures
                            // are ignored.
                            if (hideList) {
                                showShortToast(result.msg);
                                if (result.code == 222) {
                                    mLoadingView.showPermission();
                                } else {
                                    mLoadingView.showError();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Only the first load switches to the error view; a failed page just
                        // clears isLoading.
                        if (hideList) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }
                });

    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"COLLECTION_SUCEESS"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // Every received action triggers a full reload through requestList.
        super.onBroadcastReceived(action, intent);
        requestList();
    }
}
