/*
 * loadVehicleInfo reads the vehicle id and plate from the host activity's intent. loadAlarms
 * fetches the alarm summary on an IO thread, and toItems turns it into one typed row per alarm
 * kind. A tap routes to that kind's screen. One subscription field holds the running request: each
 * load cancels the previous one and onDestroy cancels the last. isLoading is shared with
 * onRefresh.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.adapter.AlarmRecordAdapter;

import app.api.VehicleService;

import app.recycler.ListItem;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.AlarmRecordAllBean;
import com.tornerel.trafficpolice.bean.AlarmRecordBean;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.keycar.FatigueDrivingActivity;
import com.tornerel.trafficpolice.ui.keycar.IntervalSpeedActivity;
import com.tornerel.trafficpolice.ui.keycar.VehicleDueActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 告警记录: the latest alarm of each kind for the vehicle in the host activity's "keyCarInfo"
 * extra. One request, no paging; a tap opens that kind's alarm list.
 */
public class AlarmRecordFragment extends RefreshRecyclerViewFragment<ListItem> {

    private VehicleService service;
    private Subscription subscription;
    private long vehicleId;
    private String plateNo;

    public static AlarmRecordFragment newInstance() {
        return new AlarmRecordFragment();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // loadAlarms uses this service, so it must exist before the first load in onViewCreated.
        service = HttpFactory.getInstance(app).create(VehicleService.class);
    }

    @Override
    protected RecyclerBaseAdapter<ListItem> createAdapter() {
        AlarmRecordAdapter adapter = new AlarmRecordAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openAlarmList(mAdapter.getItem(position));
            }
        });
        return adapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read before any request, because loadAlarms sends vehicleId.
        loadVehicleInfo();
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry reloads only when the network check passes. Otherwise the error view
                // stays.
                if (checkNetwork()) {
                    mLoadingView.showLoading();
                    loadAlarms(true);
                }
            }
        });
        // Without a network the error view shows at once and no request is made.
        if (checkNetwork()) {
            loadAlarms(true);
        } else {
            mLoadingView.showError();
        }
    }

    private void loadVehicleInfo() {
        KeyCarInfo keyCarInfo = (KeyCarInfo) getActivity().getIntent().getSerializableExtra("keyCarInfo");
        if (keyCarInfo != null && keyCarInfo.vehicle != null) {
            // vehicleId stays 0 when the extra, its vehicle or the id string is missing. A
            // non-numeric id string makes Long.valueOf throw NumberFormatException.
            if (!TextUtils.isEmpty(keyCarInfo.vehicle.vehicleid)) {
                vehicleId = Long.valueOf(keyCarInfo.vehicle.vehicleid);
            }
            plateNo = keyCarInfo.vehicle.plateno;
        }
    }

    @Override
    protected void onRefresh() {
        // isLoading is set by loadAlarms and cleared when the request ends, so a pull while
        // loading starts no second request.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            loadAlarms(false);
        }
    }

    /**
     * firstLoad shows the loading view's error and empty states; a pull refresh only stops the
     * spinner and toasts on failure.
     */
    private void loadAlarms(final boolean firstLoad) {
        // Cancelling the previous request keeps an older response from landing after a newer one.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // isLoading is set before subscribing, so onRefresh sees it as soon as the load is asked
        // for.
        isLoading = true;
        subscription = service.getAlarmRecord(vehicleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<AlarmRecordAllBean>>() {
                    @Override
                    public void onCompleted() {
                        // Either onCompleted or onError ends each request, and both reset the
                        // spinner and isLoading.
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        if (firstLoad) {
                            mLoadingView.showError();
                        } else {
                            showToastResId(R.string.refreshError);
                        }
                    }

                    @Override
                    public void onNext(HttpResult<AlarmRecordAllBean> result) {
                        // A null result leaves the views as they are; onCompleted still clears
                        // isLoading.
                        if (result == null) return;
                        if (result.code == 0) {
                            List<ListItem> items = toItems(result.data);
                            // Code 0 with no alarm kinds clears any old rows and shows the empty
                            // view.
                            if (items.isEmpty()) {
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                            } else {
                                // The list is brought forward and the loading view hidden, because
                                // a first load leaves the loading or error view in front.
                                mRefreshLayout.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                mAdapter.setData(items);
                            }
                        } else {
                            showToast(result.msg);
                            if (firstLoad) {
                                // On a first load, code 222 shows the permission view instead of
                                // the error view. On a refresh, any failing code only toasts the
                                // message.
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

    /**
     * One row per alarm kind the server returned, in the adapter's type order.
     */
    private List<ListItem> toItems(AlarmRecordAllBean all) {
        List<ListItem> items = new ArrayList<>();
        // Null data gives an empty list, which onNext shows as the empty view. For example, with
        // only fatigueAlarm and vehicleExpireAlarm set, the result is two rows with fatigue first.
        if (all == null) return items;
        if (all.areaSpeedAlarm != null)
            items.add(new ListItem(AlarmRecordAdapter.TYPE_AREA_SPEED, all.areaSpeedAlarm));
        if (all.roadSpeedAlarm != null)
            items.add(new ListItem(AlarmRecordAdapter.TYPE_ROAD_SPEED, all.roadSpeedAlarm));
        if (all.fatigueAlarm != null)
            items.add(new ListItem(AlarmRecordAdapter.TYPE_FATIGUE, all.fatigueAlarm));
        if (all.vehicleExpireAlarm != null)
            items.add(new ListItem(AlarmRecordAdapter.TYPE_VEHICLE_EXPIRE, all.vehicleExpireAlarm));
        return items;
    }

    private void openAlarmList(ListItem item) {
        // Every row built by toItems carries its alarm bean as data. The fatigue and expiry cases
        // read it, and the speed cases do not.
        AlarmRecordBean bean = (AlarmRecordBean) item.data;
        switch (item.type) {
            case AlarmRecordAdapter.TYPE_AREA_SPEED:
                // Both speed kinds open the same screen, told apart by its type constant and keyed
                // by vehicleId.
                IntervalSpeedActivity.launch(mContext, IntervalSpeedActivity.TYPE_AREA_SPEED, vehicleId);
                break;
            case AlarmRecordAdapter.TYPE_ROAD_SPEED:
                IntervalSpeedActivity.launch(mContext, IntervalSpeedActivity.TYPE_ROAD_SPEED, vehicleId);
                break;
            case AlarmRecordAdapter.TYPE_FATIGUE:
                // Fatigue alarms are looked up by plate and the alarm's start and alarm times
                // rather than by vehicleId.
                FatigueDrivingActivity.launch(mContext, plateNo, bean.startTime, bean.alarmTime);
                break;
            case AlarmRecordAdapter.TYPE_VEHICLE_EXPIRE:
                VehicleDueActivity.start(mContext, bean);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a request still running so its callbacks do not touch views of a destroyed
        // fragment.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
