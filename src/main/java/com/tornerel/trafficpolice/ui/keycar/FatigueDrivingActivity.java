/*
 * Shows fatigue-driving alarm images for one vehicle and time window in a two-column grid, fetched
 * through VehicleService.getFatigueAlarmImages. launch packs the plate and the start and end times
 * into the intent, and initData reads them back and formats the times as strings. initAfterViews
 * runs the first load through loadAlarms, which also drives the full-screen loading view, while
 * fetchAlarms, reached from the findLastVisiblePosition hook, replaces the list and stops the
 * refresh spinner. Both share the subscription field, which is cancelled before every new request
 * and in onDestroy. Tapping an image opens a preview of every loaded image URL.
 */
package com.tornerel.trafficpolice.ui.keycar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.adapter.FatigueImageAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.VehicleService;

import app.util.AppUtils;

import app.util.DateUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.AlarmImageBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;

import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

/**
 * 疲劳驾驶
 *
 */

public class FatigueDrivingActivity extends RefreshRecyclerViewActivity<AlarmImageBean.ImageBean> implements RecyclerBaseAdapter.OnItemClickListener {

    private static final String TAG = "IntervalSpeedActivity";
    /**
     * Intent extra keys written by launch and read back in initData; START_TIME and END_TIME carry
     * raw long millisecond values, not formatted text.
     */
    public static final String CAR_NUM = "carNum";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;

    private VehicleService service;
    /**
     * The one request in flight. loadAlarms and fetchAlarms both cancel it before subscribing, so
     * an older response can never overwrite the adapter after a newer one. onDestroy cancels it so
     * no callback touches views after teardown.
     */
    private Subscription subscription;

    private String carNum;
    private String startTime;
    private String endTime;
    private int pageSize = 20;

    /**
     * Times go in as longs; turning them into the request format is left to initData.
     */
    public static void launch(Context context, String carNum, long startTime, long endTime) {
        Intent intent = new Intent(context, FatigueDrivingActivity.class);
        intent.putExtra(CAR_NUM, carNum);
        intent.putExtra(START_TIME, startTime);
        intent.putExtra(END_TIME, endTime);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // The service every request in this screen goes through.
        service = HttpFactory.getInstance(app).create(VehicleService.class);
        carNum = getIntent().getStringExtra(CAR_NUM);
        // Each bound is formatted once as "yyyy-MM-dd HH:mm:ss" and sent unchanged with every
        // request. A missing extra reads as 0 and is formatted like any other value.
        startTime = DateUtils.formatMillis("yyyy-MM-dd HH:mm:ss", getIntent().getLongExtra(START_TIME, 0));
        endTime = DateUtils.formatMillis("yyyy-MM-dd HH:mm:ss", getIntent().getLongExtra(END_TIME, 0));
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(this, 2);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        tv_title.setText(getString(R.string.fatigueAlarm));
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The retry listener checks the network again. If the device is still offline, a tap does
        // nothing and the error view stays.
        mLoadingView.setOnRetryListener(() -> {
            if (AppUtils.isNetworkAvailable(mContext)) {
                mLoadingView.showLoading();
                loadAlarms(true);
            }
        });
        // With no network, no request is made and the error view is shown at once, leaving the
        // retry listener as the only way to load.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadAlarms(true);
        } else {
            mLoadingView.showError();
        }
    }

    /**
     * Sends the same request as loadAlarms, with no paging argument. It swaps the whole list
     * through setData instead of going through addAll2. An empty result clears the adapter and
     * shows the empty view. A non-zero code only shows a toast with the server message.
     */
    private void fetchAlarms() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = service.getFatigueAlarmImages(carNum, startTime, endTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        // The spinner is stopped in both onCompleted and onError, so it stops
                        // however the stream ends.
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
                        // The cast is needed because the Subscriber is raw. A null result returns
                        // without touching any view; isLoading is still reset by the terminal
                        // callback.
                        HttpResult<AlarmImageBean> result = (HttpResult<AlarmImageBean>) o;
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            AlarmImageBean data = result.data;
                            if (data.imageList != null && !data.imageList.isEmpty()) {
                                mLoadingView.setVisibility(View.GONE);
                                mAdapter.setData(data.imageList);
                                mAdapter.notifyFooterChanged();
                            } else {
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                            }
                        } else {
                            showShortToast(result.msg);
                        }
                    }
                });
    }


    /**
     * showLoading is true for the first load and for retry, and lets this method switch the
     * full-screen loading view. With false, only the list and its footer change, and failures make
     * no visible change.
     */
    private void loadAlarms(boolean showLoading) {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = service.getFatigueAlarmImages(carNum, startTime, endTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // With showLoading false, a transport error is silent apart from clearing
                        // isLoading.
                        if (showLoading) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(Object object) {
                        HttpResult<AlarmImageBean> result = (HttpResult<AlarmImageBean>) object;
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            AlarmImageBean data = result.data;
                            if (data.imageList != null && !data.imageList.isEmpty()) {
                                if (showLoading) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                }
                                // Unlike fetchAlarms, which calls setData, this path hands the
                                // images to addAll2.
                                mAdapter.addAll2(data.imageList);
                                mAdapter.notifyFooterChanged();
                            } else {
                                if (showLoading) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();
                                } else {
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
    protected RecyclerBaseAdapter<AlarmImageBean.ImageBean> createAdapter() {
        // The activity registers itself as the click listener, so taps reach onItemClick below.
        FatigueImageAdapter adapter = new FatigueImageAdapter(mContext);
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
        // When the base class calls this hook, it runs fetchAlarms, the path that replaces the
        // list and stops the refresh spinner.
        fetchAlarms();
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
        // URLs are collected from every loaded item in adapter order, so the tapped position
        // indexes the same image in urls. For example, tapping the third cell opens the preview at
        // index 2.
        ArrayList<String> urls = new ArrayList<>();
        for (AlarmImageBean.ImageBean bean : mAdapter.getData()) {
            urls.add(bean.url);
        }
        PhotoPreviewActivity.launch(mContext, urls, position, false);
    }
}
