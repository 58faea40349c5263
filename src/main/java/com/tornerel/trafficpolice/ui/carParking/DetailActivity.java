/*
 * Shows the full record of one impounded car passed in the intent, and lets the user release it
 * from the yard. loadDetail fetches the record by collectId and, on success, builds a tabbed pager
 * from it; failures leave the loading view on its error state. A successful release hides the
 * release button and sends the CAR_PARKING_UPDATA broadcast that CarListActivity uses to mark the
 * row. The detail load and the release share one subscription field, which onDestroy cancels.
 */
package com.tornerel.trafficpolice.ui.carParking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.CarParkingDetailInfo;
import com.tornerel.trafficpolice.bean.CarParkingInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import app.api.CarYardApi;
import app.adapter.CarParkingPagerAdapter;

@PageConfig(priority = R.layout.activity_accident_handle_detail, order = R.layout.base_actionbar)
public class DetailActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private TextView tv_menu;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private ViewPager vp_list;
    @FieldOption
    private TabLayout pager_tabs;
    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption
    private View ll_root;

    private CarYardApi service;
    private Subscription subscription;
    private CarParkingInfo carParkingInfo;

    /**
     * The record travels as an intent extra and initData reads it back with getSerializableExtra.
     */
    public static void start(Context context, CarParkingInfo info) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("info", info);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        carParkingInfo = (CarParkingInfo) getIntent().getSerializableExtra("info");
        service = HttpFactory.getInstance(app).create(CarYardApi.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The release button appears only while the car is still in the yard, which is status 0.
        tv_menu.setVisibility(carParkingInfo.status == 0 ? View.VISIBLE : View.GONE);
        tv_menu.setText(getString(R.string.out_of_library));
        tv_menu.setTextColor(getResources().getColor(R.color.white));
        tv_title.setText(carParkingInfo.carNo);
        // Retries are skipped while checkNetworkAvailable is false, so the error view stays in
        // place.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadDetail();
                }
            }
        });
        if (checkNetworkAvailable())
            loadDetail();
        else
            mLoadingView.showError();
    }

    private void loadDetail() {
        // Cancels an earlier load so that repeated retries do not run in parallel.
        if(subscription != null){
            subscription.unsubscribe();
        }
        subscription = service.getDetainDetail(carParkingInfo.collectId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<CarParkingDetailInfo>>() {
                    @Override
                    public void onNext(HttpResult<CarParkingDetailInfo> result) {
                        handleDetail(result);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.error(throwable);
                        mLoadingView.showError();
                    }

                    public void handleDetail(HttpResult<CarParkingDetailInfo> result) {
                        // On success the content replaces the loading view; the tabs are set up
                        // after the adapter because setupWithViewPager builds its tabs from that
                        // adapter.
                        if (result.code == 0 && result.data != null) {
                            ll_root.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            vp_list.setAdapter(new CarParkingPagerAdapter(mContext,getSupportFragmentManager(), result.data));
                            pager_tabs.setupWithViewPager(vp_list);
                        }else{
                            mLoadingView.showError();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_menu:
                releaseFromYard();
                break;
        }
    }

    private void releaseFromYard() {
        // Uses the same subscription field as loadDetail, so onDestroy cancels whichever of the
        // two calls was started last.
        subscription = service.releaseCarYard(carParkingInfo.collectId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<CarParkingInfo>>() {
                    @Override
                    public void onNext(HttpResult<CarParkingInfo> result) {
                        handleUpdate(result);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.error(throwable);
                        // A failed release shows the loading view's error state, as a failed load
                        // does.
                        mLoadingView.showError();
                    }

                    public void handleUpdate(HttpResult<CarParkingInfo> result) {
                        // After a successful release the button is hidden so the car cannot be
                        // released twice, and the list screen is told through the broadcast; the
                        // server message is shown in every case.
                        if (result.code == 0) {
                            tv_menu.setVisibility(View.GONE);
                            sendBroadcast(new Intent("CAR_PARKING_UPDATA"));
                        }
                        showShortToast(result.msg);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Cancels the request before the views go away, so that late callbacks do not touch them.
        if(subscription != null){
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
