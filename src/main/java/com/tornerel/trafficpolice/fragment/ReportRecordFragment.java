/*
 * Lists report records for one vehicle, whose id and plate are read from the hosting activity's
 * "keyCarInfo" extra before any request. loadRecords serves the first display, retry and
 * load-more: with refresh true it drives the full-screen loading view, and with false it only
 * appends rows and updates the footer. refreshRecords serves pull to refresh and the
 * ACTION_REFRESH broadcast: it restarts at offset 0 and replaces the rows. Both loaders share one
 * subscription, so starting one cancels the other, and both request pages of pageSize records.
 */
package com.tornerel.trafficpolice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import app.adapter.ReportRecordAdapter;

import app.recycler.ListItem;
import app.recycler.RecyclerBaseAdapter;

import app.api.VehicleService;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.bean.ReportRecord;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.keycar.ReportedDetailsActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 上报记录
 */

public class ReportRecordFragment extends RefreshRecyclerViewFragment<ListItem> {
    /**
     * A broadcast with this action makes the fragment reload from the first page through
     * refreshRecords.
     */
    public static final String ACTION_REFRESH = "reportrecordfragment";
    private Subscription subscription;
    private VehicleService service;
    /**
     * Page size used by both loaders; hasNextPage compares the server total against the rows held
     * so far.
     */
    private int pageSize = 5;
    /**
     * vehicleId and plateNo stay 0 and null when the extra or its fields are missing, and requests
     * are still sent with those values.
     */
    private long vehicleId;
    private String plateNo;
    private KeyCarInfo keyCarInfo;

    public static ReportRecordFragment newInstance() {
        return new ReportRecordFragment();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        service = HttpFactory.getInstance(app).create(VehicleService.class);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Vehicle details are read before the first request so that it already carries them.
        loadVehicleInfo();
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    // The first page is requested from offset 0, as the paging below counts.
                    start = 0;
                    loadRecords(true);
                }
            }
        });
        if (checkNetwork()) {
            start = 0;
            loadRecords(true);
        } else {
            mLoadingView.showError();
        }
    }

    private void loadVehicleInfo() {
        // vehicleid must be numeric text, because Long.valueOf throws NumberFormatException
        // otherwise.
        keyCarInfo = (KeyCarInfo) getActivity().getIntent().getSerializableExtra("keyCarInfo");
        if (keyCarInfo != null && keyCarInfo.vehicle != null
                && !TextUtils.isEmpty(keyCarInfo.vehicle.vehicleid)) {
            vehicleId = Long.valueOf(keyCarInfo.vehicle.vehicleid);
        }
        if (keyCarInfo != null && keyCarInfo.vehicle != null
                && !TextUtils.isEmpty(keyCarInfo.vehicle.plateno)) {
            plateNo = keyCarInfo.vehicle.plateno;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{ACTION_REFRESH};
    }

    /**
     * The refresh flag selects the first-display behaviour (loading view, empty, permission and
     * error states) as opposed to load-more, which only appends rows and updates the footer.
     */
    private void loadRecords(final boolean refresh) {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = service.listIllegalEntries(vehicleId, plateNo, start, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load-more shows nothing; only the flag is reset.
                        if (refresh) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(Object o) {
                        appendPage((HttpResult<HttpList<ReportRecord>>) o);
                    }

                    public void appendPage(HttpResult<HttpList<ReportRecord>> result) {
                        if (result == null) return;
                        if (result.code == 0 && result.data != null) {
                            HttpList<ReportRecord> reportRecordList = result.data;
                            if (reportRecordList.list != null && !reportRecordList.list.isEmpty()) {
                                if (refresh) {
                                    // The first page with rows reveals the list and hides the
                                    // loading view.
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                }
                                List<ListItem> items = new ArrayList<>();
                                for (ReportRecord reportRecord : reportRecordList.list) {
                                    items.add(new ListItem(1, reportRecord));
                                }
                                mAdapter.addAll2(items);
                                // Example: with a total of 12 and pages of 5, the adapter holds 5
                                // rows after the first page, so 12 > 5 keeps the footer at 0;
                                // after the third page it holds 12 rows, so hasNextPage is false
                                // and the footer state becomes 1.
                                hasNextPage = reportRecordList.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ?
                                        0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                // An empty first page shows the empty view, while an empty later
                                // page just ends paging.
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
                            // Only a first load reports a failure: a toast with the server
                            // message, then the permission view for code 222 or the error view for
                            // any other code. Load-more failures are ignored.
                            if (refresh) {
                                showToast(result.msg);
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

    private void refreshRecords() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The offset is reset before the request so that the first page is fetched.
        start = 0;
        subscription = service.listIllegalEntries(vehicleId, plateNo, start, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        // Completion stops the pull-to-refresh indicator, which this loader owns.
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        // On failure the current rows stay on screen and only a toast is shown.
                        showToastResId(R.string.refreshError);
                    }

                    @Override
                    public void onNext(Object o) {
                        appendPage((HttpResult<HttpList<ReportRecord>>) o);
                    }

                    public void appendPage(HttpResult<HttpList<ReportRecord>> result) {
                        if (result == null) return;
                        if (result.code == 0 && result.data != null) {
                            HttpList<ReportRecord> reportRecordList = result.data;
                            if (reportRecordList.list != null && !reportRecordList.list.isEmpty()) {
                                mLoadingView.setVisibility(View.GONE);
                                List<ListItem> items = new ArrayList<>();
                                for (ReportRecord reportRecord : reportRecordList.list) {
                                    items.add(new ListItem(1, reportRecord));
                                }
                                // setData replaces the rows, so hasNextPage below is measured
                                // against this page alone.
                                mAdapter.setData(items);
                                hasNextPage = reportRecordList.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ?
                                        0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                // No records: the adapter is emptied, the empty view is shown and
                                // the footer is set to state 0.
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                                mAdapter.setFooterState(0);
                            }
                            start = 0;
                        } else if (result.code == 999) {
                            mLoadingView.showEmpty();
                        } else {
                            // Any other code only shows the server message as a toast; the rows
                            // are kept.
                            showToast(result.msg);
                        }
                    }
                });
    }

    @Override
    protected RecyclerBaseAdapter<ListItem> createAdapter() {
        ReportRecordAdapter adapter = new ReportRecordAdapter(getActivity());
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ListItem listItem = mAdapter.getItem(position);
                // Each row's data is a ReportRecord; a row with null data does nothing when
                // clicked.
                ReportRecord reportRecord = (ReportRecord) listItem.data;
                if (reportRecord != null) {
                    ReportedDetailsActivity.start(getActivity(), reportRecord.Id);
                }
            }
        });
        return adapter;
    }

    @Override
    protected void onRefresh() {
        if (isLoading) {
            // While a request runs, the pull gesture is dismissed rather than cancelling that
            // request through the shared subscription.
            mRefreshLayout.setRefreshing(false);
        } else {
            refreshRecords();
        }
    }

    @Override
    protected void loadData(int page, int count) {
        super.loadData(page, count);
        // The base class runs first, then the next page is appended with refresh false.
        loadRecords(false);
    }

    @Override
    public void onDestroy() {
        // The request is cancelled here in onDestroy, not in onDestroyView.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);
        // Only this fragment's refresh action triggers a reload; the base class also gets the
        // broadcast first.
        if (action.equals(ACTION_REFRESH)) {
            refreshRecords();
        }
    }
}
