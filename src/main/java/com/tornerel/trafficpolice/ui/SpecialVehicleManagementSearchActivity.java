/*
 * Searches special-vehicle records by plate number. When the keyboard's search action fires, the
 * trimmed text becomes the carno query for DutyService.listGroupRecords. searchVehicles loads page
 * one or appends the next page, and refreshSearch refetches page one on pull-to-refresh. Both
 * reuse one query map and one subscription, and each cancels any request still running. Nothing is
 * requested when the screen opens: the loading view stays hidden until the first search.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.adapter.SpecialVehicleManagementAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.DutyService;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagement;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import java.util.HashMap;

@PageConfig(order = R.layout.actionbar_accident_list_search)
public class SpecialVehicleManagementSearchActivity
        extends RefreshRecyclerViewActivity<SpecialVehicleManagement> {

    private DutyService service;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private ClearEditText et_search;
    @FieldOption(required = true)
    private View tv_cancel;
    /**
     * The records request in flight; each new search, page or refresh unsubscribes it, and
     * onDestroy releases it.
     */
    private Subscription subscription;
    /**
     * Query parameters shared by both loaders; cleared and refilled before each request.
     */
    private HashMap<String, Object> map;
    /**
     * The last submitted plate query, trimmed. It is null until the first search, and every
     * request sends it as carno, including paging, refresh and retry.
     */
    private String searchTag;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, SpecialVehicleManagementSearchActivity.class));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(DutyService.class);
        map = new HashMap<String, Object>();
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);
        // Page size sent as length: 30 rows per request.
        count = 30;
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a query; other editor actions are ignored.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    searchTag = et_search.getText().toString().trim();
                    // A new search always begins from the first page.
                    start = 0;
                    searchVehicles(true);
                    // The keyboard is hidden after the request has started, so the results area is
                    // visible.
                    AppUtils.hideKeyboard(et_search);
                }
                // Returning false leaves the action to the default handling as well.
                return false;
            }
        });

        // Retry repeats the last query from page one, and only when the network is up.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {

            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    start = 0;
                    searchVehicles(true);
                }
            }
        });

        // Hidden until the first search, so a fresh screen shows neither a loading nor an empty
        // state.
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Acts as the pull-to-refresh handler: while a request is running it only stops the spinner,
     * otherwise it refetches the first page of the current query.
     */
    @Override
    protected void findLastVisiblePosition() {
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            refreshSearch();
        }
    }

    /**
     * The arguments are not used; searchVehicles reads the inherited start and count fields, and
     * false makes it append.
     */
    @Override
    protected void loadData(int start, int count) {
        searchVehicles(false);
    }

    @Override
    protected RecyclerBaseAdapter<SpecialVehicleManagement> createAdapter() {
        SpecialVehicleManagementAdapter adapter = new SpecialVehicleManagementAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                SpecialVehicleManagement accident = (SpecialVehicleManagement) mAdapter.getItem(position);
                SpecialVehicleManagementDetailActivity.launch(
                        SpecialVehicleManagementSearchActivity.this, accident);
            }
        });

        return adapter;
    }

    /**
     * refresh true replaces the list and drives the full-screen loading, empty and error views;
     * false appends a page and only updates the footer. Callers that start over set start to 0
     * before calling.
     */
    private void searchVehicles(final boolean refresh) {
        if (null != subscription) {
            subscription.unsubscribe();
        }
        map.clear();
        map.put("start", start);
        map.put("length", count);
        // The plate text is sent as entered after trimming; this screen does no other checks on
        // it.
        map.put("carno", searchTag);
        subscription = service.listGroupRecords(map)
                .subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<SpecialVehicleManagement>>>() {

                    @Override
                    public void onNext(HttpResult<HttpList<SpecialVehicleManagement>> result) {
                        if (null == result) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<SpecialVehicleManagement> httpList = result.data;
                            if (null != httpList.list && !httpList.list.isEmpty()) {
                                if (refresh) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(httpList.list);
                                } else {
                                    mAdapter.addAll2(httpList.list);
                                }
                                // With total 40 and 30 per page, the first page leaves 40 > 30, so
                                // the footer is 0 (more); the next page brings 10 rows, 40 > 40 is
                                // false, and the footer becomes 1 (end).
                                hasNextPage = httpList.total > mAdapter.getData().size();

                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                if (refresh) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();
                                    // Rows left over from an earlier search are cleared only if
                                    // there are any, leaving the empty view over an empty list.
                                    if (mAdapter.getItemCount() > 0) {
                                        mAdapter.clear();
                                    }
                                } else {
                                    // An empty page while appending ends paging, whatever total
                                    // said before.
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                }
                            }
                        } else {
                            // A failed append is silent; only a refresh shows the server message
                            // and the error view.
                            if (refresh) {
                                showShortToast(result.msg);
                                mLoadingView.showError();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (refresh) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onStart() {
                        if (refresh) {
                            mRefreshLayout.setVisibility(View.GONE);
                            mLoadingView.showLoading();
                        }
                        isLoading = true;
                    }

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }
                });
    }

    /**
     * Refetches offset 0 for the current searchTag and replaces the list. It sets no loading state
     * when it starts; the refresh spinner and isLoading are reset in onError and onCompleted.
     */
    private void refreshSearch() {
        if (null != subscription) {
            subscription.unsubscribe();
        }
        map.clear();
        map.put("start", 0);
        map.put("length", count);
        map.put("carno", searchTag);
        subscription = service.listGroupRecords(map)
                .subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<SpecialVehicleManagement>>>() {

                    @Override
                    public void onNext(HttpResult<HttpList<SpecialVehicleManagement>> result) {
                        if (null == result) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<SpecialVehicleManagement> httpList = result.data;
                            if (null != httpList.list && !httpList.list.isEmpty()) {
                                mLoadingView.setVisibility(View.GONE);
                                mAdapter.setData(httpList.list);
                                hasNextPage = httpList.total > mAdapter.getData().size();

                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                                mAdapter.setFooterState(0);
                            }
                            // After any successful response, empty or not, start goes back to 0 to
                            // match the list that was just replaced.
                            start = 0;
                        } else {
                            showShortToast(result.msg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        // Unlike searchVehicles, a failed refresh keeps the rows shown and reports
                        // the failure only with a toast.
                        showShortToastRes(R.string.refreshError);
                    }

                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the return arrow and the cancel button close the search screen.
        if (id == R.id.iv_return || id == R.id.tv_cancel) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the pending request so that its callbacks do not update views after the screen
        // is gone.
        if (null != subscription) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
