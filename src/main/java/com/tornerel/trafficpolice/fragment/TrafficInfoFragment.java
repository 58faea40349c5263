/*
 * Loads the TrafficInfo records for one vehicle in a single request and shows them without paging
 * or pull-to-refresh. The vehicle id is read once from the hosting activity's keyCarInfo intent
 * extra. The request starts when the view is created and again from the loading view's retry
 * action, and its result switches between the list, empty and error views. The subscription is
 * cancelled in onDestroy.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.adapter.TrafficInfoAdapter;

import app.api.VehicleService;

import app.recycler.RecyclerBaseAdapter;

import app.util.Logger;

import com.tornerel.trafficpolice.base.fragment.RecyclerViewFragment;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.bean.TrafficInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.List;

public class TrafficInfoFragment extends RecyclerViewFragment<TrafficInfo> {

    private static final String TAG = "TrafficInfoFragment";

    private VehicleService service;
    private Subscription subscribe;
    /**
     * Null unless the activity's keyCarInfo extra carries a non-empty vehicle id; loadTrafficInfo
     * passes it to the request as it stands, null included.
     */
    private Long vehicleId;

    public TrafficInfoFragment() {
    }

    public static TrafficInfoFragment newInstance() {
        return new TrafficInfoFragment();
    }

    @Override
    protected RecyclerBaseAdapter<TrafficInfo> createAdapter() {
        return new TrafficInfoAdapter(mContext);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        /**
         * 初始化网络请求服务
         */
        service = HttpFactory.getInstance(app).create(VehicleService.class);
        /**
         * 设置界面重新加载事件
         */
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetwork()) {
                    loadTrafficInfo();
                }
            }
        });
        // The id must be read before the first request, because loadTrafficInfo sends whatever
        // vehicleId holds at that moment.
        loadVehicleId();
        if (checkNetwork()) {
            loadTrafficInfo();
        } else {
            mLoadingView.showError();
        }
    }

    private void loadVehicleId() {
        KeyCarInfo keyCarInfo = (KeyCarInfo) getActivity().getIntent().getSerializableExtra("keyCarInfo");
        if (keyCarInfo != null && keyCarInfo.vehicle != null && !TextUtils.isEmpty(keyCarInfo.vehicle.vehicleid)) {
            // Long.valueOf throws NumberFormatException when vehicleid is not a decimal number,
            // and here that exception escapes onViewCreated.
            vehicleId = Long.valueOf(keyCarInfo.vehicle.vehicleid);
        }
    }

    /**
     * Http请求 加载车辆信息
     */
    private void loadTrafficInfo() {
        mLoadingView.showLoading();
        mRecyclerView.setVisibility(View.GONE);
        // Results are observed on the main thread, so the callbacks below can change views
        // directly.
        subscribe = service.getRouteApproval(vehicleId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<TrafficInfo>>>() {
                    @Override
                    public void onNext(HttpResult<List<TrafficInfo>> listHttpResult) {

                        // A non-zero code or null data is shown as empty rather than as an error;
                        // only a thrown failure reaches the error view.
                        if (listHttpResult.code == 0 && listHttpResult.data != null) {
                            if (listHttpResult.data.isEmpty()) {
                                mLoadingView.showEmpty();
                                mAdapter.setFooterState(0);
                            } else {
                                mLoadingView.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                mAdapter.setData(listHttpResult.data);
                                // Footer state 1 is set because the whole list arrives in one
                                // response, so there is never a further page to load.
                                mAdapter.setFooterState(1);
                                mAdapter.notifyFooterChanged();
                            }
                        } else {
                            mRecyclerView.setVisibility(View.GONE);
                            mLoadingView.showEmpty();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        mRecyclerView.setVisibility(View.GONE);
                        mLoadingView.showError();
                        Logger.log(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancel the request so its callbacks do not touch views after the fragment is destroyed.
        if (subscribe != null) {
            subscribe.unsubscribe();
        }
        super.onDestroy();
    }
}
