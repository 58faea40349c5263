/*
 * Searches the server's video list by a keyword typed into the search box, shows the results in a
 * two-column staggered grid, and opens a detail page when an item is tapped. The keyboard's search
 * action and the search button both copy the trimmed text into searchTag and call
 * requestPage(true). That call replaces the list and drives the full-screen loading, empty, error
 * and permission states, while loadData calls requestPage(false) to append.
 * findLastVisiblePosition re-reads the text and calls requestFirstPage, which only stops the
 * refresh layout's spinner and reports failures as toasts. Both request paths store their Rx
 * subscription in one field and set footer state 0 while more items remain and 1 when everything
 * is loaded.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.adapter.VideoListAdapter;
import app.api.VideoCollectApi;
import app.recycler.RecyclerBaseAdapter;
import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.VideoBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

/**
 * 视频搜索界面
 */
@PageConfig(order = R.layout.actionbar_illegal_search)
public class VideoListSearchActivity extends RefreshRecyclerViewActivity<VideoBean>
        implements RecyclerBaseAdapter.OnItemClickListener {

    @FieldOption
    private ClearEditText et_search;

    @FieldOption(required = true)
    private View iv_return, tv_search;

    /**
     * API proxy created through HttpFactory in initData; both request methods call
     * getVideoList(start, count, searchTag) on it.
     */
    private VideoCollectApi service;
    /**
     * Keyword sent with every request; it stays null until the first search or refresh, and is
     * re-read from et_search at those moments rather than tracked as the user types.
     */
    private String searchTag;
    /**
     * Holds only the most recent request's subscription, which onDestroy unsubscribes so that a
     * late response does not reach the views of a destroyed activity.
     */
    private Subscription subscription;

    public static void launch(Context context) {
        Intent intent = new Intent(context, VideoListSearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(VideoCollectApi.class);
        searchTag = null;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Two columns laid out vertically, so items of different heights pack into whichever
        // column is shorter.
        return new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        VideoListAdapter adapter = new VideoListAdapter(mContext);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a query; every other editor action
                // falls through untouched.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    searchTag = et_search.getText().toString().trim();
                    requestPage(true);
                    hideKeyboard();
                }
                // Returning false leaves the event unconsumed, so the editor still applies its own
                // handling of the action.
                return false;
            }
        });
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // While offline a retry tap does nothing, and the current view stays in place.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    requestPage(true);
                }
            }
        });
        // Hidden until the first search, so the page opens with no loading, empty or error view.
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes the adapter's data, and the bean's id is what the detail page is
        // opened with.
        VideoBean bean = mAdapter.getItem(position);
        VideoDetailActivity.start(mContext, bean.id);
    }

    @Override
    protected void findLastVisiblePosition() {
        // A request is already running, so the spinner is stopped at once instead of sending a
        // second request.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // Refreshes with whatever the box holds now, so text edited after the last search is the
        // text that gets used.
        searchTag = et_search.getText().toString().trim();
        requestFirstPage();

    }

    @Override
    protected void loadData(int visibleItemCount, int totalItemCount) {
        // Requests another page at the current start value; unlike requestPage(true), this call
        // does not reset start.
        requestPage(false);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_search:
                searchTag = et_search.getText().toString().trim();
                requestPage(true);
                hideKeyboard();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Stays null if no request was ever made.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void requestFirstPage() {
        // Always restarts from offset 0, however far paging had gone.
        start = 0;
        subscription = service.getVideoList(start, count, searchTag)
                .subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<VideoBean>>>() {
                    @Override
                    public void onCompleted() {
                        // Completion and error both clear the spinner and the isLoading flag, so
                        // the next refresh is let through.
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        showShortToastRes(R.string.refreshError);
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<VideoBean>> object) {
                        if (object != null) {
                            // Success means code 0 with non-null data; any other result shows the
                            // server's msg as a toast and leaves the list unchanged.
                            if (object.code == 0 && object.data != null) {
                                HttpList<VideoBean> data = object.data;
                                if (data.list == null || data.list.isEmpty()) {
                                    // An empty result removes the old rows and shows the empty
                                    // view.
                                    mAdapter.clear();
                                    mLoadingView.showEmpty();
                                    mAdapter.setFooterState(0);
                                } else {
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(data.list);
                                    // More pages exist while the server's total exceeds the rows
                                    // held. For example, total 25 with 10 rows gives true and
                                    // footer state 0, while total 10 with 10 rows gives false and
                                    // footer state 1.
                                    hasNextPage = data.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                }
                                start = 0;
                            } else {
                                showShortToast(object.msg);
                            }
                        }
                    }
                });
    }

    private void requestPage(final boolean showLoading) {
        // A fresh search starts from offset 0, while an append keeps the current start.
        if (showLoading) start = 0;
        subscription = service.getVideoList(start, count, searchTag)
                .subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<VideoBean>>>() {

                    @Override
                    public void onStart() {
                        // Only a fresh search swaps the grid for the full-screen loading view;
                        // appends keep the list visible.
                        if (showLoading) {
                            mRefreshLayout.setVisibility(View.GONE);
                            mLoadingView.showLoading();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        // isLoading is cleared both here and in onError, so it is reset on every
                        // terminal path.
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed append gives no feedback; only a fresh search shows the error
                        // view.
                        if (showLoading) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<VideoBean>> object) {
                        if (object != null) {
                            if (object.code == 0 && object.data != null) {
                                HttpList<VideoBean> data = object.data;
                                if (data.list != null && !data.list.isEmpty()) {
                                    // A fresh search replaces the rows and shows the grid again,
                                    // while an append adds this page after the existing rows.
                                    if (showLoading) {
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
                                    // A fresh search with no hits shows the empty view and drops
                                    // any rows left over from the previous keyword.
                                    if (showLoading) {
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.showEmpty();
                                        if (mAdapter.getItemCount() > 0) {
                                            mAdapter.clear();
                                        }
                                    } else {
                                        // An empty page during an append means the end was
                                        // reached, so the footer switches to state 1.
                                        hasNextPage = false;
                                        mAdapter.setFooterState(1);
                                        mAdapter.notifyFooterChanged();
                                    }
                                }
                            } else {
                                // Server-side failures are reported only for fresh searches;
                                // during an append the list is left as it is.
                                if (showLoading) {
                                    showShortToast(object.msg);
                                    // Code 222 shows the permission view instead of the generic
                                    // error view.
                                    if (object.code == 222) {
                                        mLoadingView.showPermission();
                                    } else {
                                        mLoadingView.showError();
                                    }
                                }
                            }
                        }
                    }
                });
    }


    public void hideKeyboard() {
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED, and et_search's
        // window token identifies the window whose input is closed.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
