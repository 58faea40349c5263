/*
 * Shows speed alarms for one vehicle in a paged, refreshable list, titled as area or road speed
 * according to showType. launch passes showType and the vehicle id, initData reads them back, and
 * initAfterViews loads the first page from offset 0 through loadSpeeds. Later pages come from
 * loadData calling loadSpeeds(false) with the inherited start offset, while fetchSpeeds resets to
 * offset 0 and replaces the list. After each page, hasNextPage and the footer state are worked out
 * by comparing the server total with the number of items held. All requests share one
 * Subscription, which is cancelled before each new call and in onDestroy.
 */
package com.tornerel.trafficpolice.ui.keycar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.adapter.IntervalSpeedAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.VehicleService;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IntervalSpeedInfo;
import com.tornerel.trafficpolice.bean.KeyVehicle;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.KeyVehicleSearchActivity;

import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

/**
 * 路段限速
 *
 */

public class IntervalSpeedActivity extends RefreshRecyclerViewActivity<IntervalSpeedInfo> implements RecyclerBaseAdapter.OnItemClickListener {

    private static final String TAG = "IntervalSpeedActivity";
    public static final String VEHICLE_ID = "vehicleId";
    public static final String SHOW_TYPE = "showType";
    /**
     * showType is sent to getSpeedAlarmPage as is and also picks the title; bindViews treats any
     * value other than "1" as road speed.
     */
    public static final String TYPE_AREA_SPEED = "1";
    public static final String TYPE_ROAD_SPEED = "111";

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;

    private VehicleService service;
    private Subscription subscription;

    /**
     * This default is overwritten in initData by whatever the intent holds.
     */
    private String showType = TYPE_AREA_SPEED;
    private long vehicleId;
    /**
     * The page size sent with every request.
     */
    private int pageSize = 20;

    public static void launch(Context context, String showType, long vehicleId) {
        Intent intent = new Intent(context, IntervalSpeedActivity.class);
        intent.putExtra(SHOW_TYPE, showType);
        intent.putExtra(VEHICLE_ID, vehicleId);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        service = HttpFactory.getInstance(app).create(VehicleService.class);
        showType = getIntent().getStringExtra(SHOW_TYPE);
        // A missing vehicle id reads as 0 and is sent as is.
        vehicleId = getIntent().getLongExtra(VEHICLE_ID, 0);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        if (showType.equals(TYPE_AREA_SPEED)) {
            tv_title.setText(getString(R.string.areaSpeedAlarm));
        } else {
            tv_title.setText(getString(R.string.roadSpeedAlarm));
        }
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The retry listener checks the network again; offline, a tap leaves the error view in
        // place.
        mLoadingView.setOnRetryListener(() -> {
            if (AppUtils.isNetworkAvailable(mContext)) {
                mLoadingView.showLoading();
                // The first page is requested from offset 0 on both the initial load and retry.
                start = 0;
                loadSpeeds(true);
            }
        });
        if (AppUtils.isNetworkAvailable(mContext)) {
            start = 0;
            loadSpeeds(true);
        } else {
            mLoadingView.showError();
        }
    }

    /**
     * Called on a pull to refresh. It requests the first page, replaces the adapter contents,
     * and stops the refresh spinner.
     */
    private void fetchSpeeds() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        start = 0;
        // start is reset before the call, so the request always asks for the first page.
        subscription = service.getSpeedAlarmPage(vehicleId, showType, start, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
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
                    public void onNext(Object o) {
                        HttpResult<HttpList<IntervalSpeedInfo>> result = (HttpResult<HttpList<IntervalSpeedInfo>>) o;
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<IntervalSpeedInfo> data = result.data;
                            if (data.list != null && !data.list.isEmpty()) {
                                mLoadingView.setVisibility(View.GONE);
                                mAdapter.setData(data.list);
                                // Example with a total of 45: after the first 20 items, 45 > 20
                                // makes hasNextPage true and the footer state 0.
                                hasNextPage = data.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                // An empty first page clears the adapter and shows the empty view,
                                // with the footer state set to 0.
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                                mAdapter.setFooterState(0);
                            }
                            // start is left at 0 after success, so the next load-more continues
                            // from the offset the base class moves it to.
                            start = 0;
                        } else {
                            // A non-zero code only shows a toast; the list and the loading view
                            // keep their current state.
                            showShortToast(result.msg);
                        }
                    }
                });
    }


    /**
     * Requests a page at the current start offset without changing it. showLoading true is used
     * for the first load and for retry, and false for load-more through loadData.
     */
    private void loadSpeeds(boolean showLoading) {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = service.getSpeedAlarmPage(vehicleId, showType, start, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (showLoading) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(Object object) {
                        HttpResult<HttpList<IntervalSpeedInfo>> result = (HttpResult<HttpList<IntervalSpeedInfo>>) object;
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<IntervalSpeedInfo> data = result.data;
                            if (data.list != null && !data.list.isEmpty()) {
                                if (showLoading) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                }
                                mAdapter.addAll2(data.list);
                                // Example with a total of 45 and pages of 20: once the adapter
                                // holds all 45 items, 45 > 45 is false, so the footer switches to
                                // state 1.
                                hasNextPage = data.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                if (showLoading) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();
                                } else {
                                    // An empty page during load-more ends paging even if the total
                                    // suggested more items.
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                }
                            }
                        } else if (showLoading) {
                            showShortToast(result.msg);
                            // code 222 is shown as a permission error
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
    protected RecyclerBaseAdapter<IntervalSpeedInfo> createAdapter() {
        IntervalSpeedAdapter adapter = new IntervalSpeedAdapter(mContext);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected void findLastVisiblePosition() {
        // When the base class calls this hook, it runs fetchSpeeds, the path that resets to the
        // first page.
        fetchSpeeds();
    }

    @Override
    protected void loadData(int pageIndex, int pageSize) {
        super.loadData(pageIndex, pageSize);
        // super.loadData runs first, then loadSpeeds requests the page at the current start with
        // showLoading false.
        loadSpeeds(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only the latitude and longitude of the tapped record are copied into a new KeyVehicle
        // before the search screen opens.
        IntervalSpeedInfo item = mAdapter.getItem(position);
        KeyVehicle keyVehicle = new KeyVehicle();
        keyVehicle.latitude = item.latitude;
        keyVehicle.longitude = item.longitude;
        KeyVehicleSearchActivity.launch(mContext, keyVehicle);
    }
}
