/*
 * Runs its own AMap location client at a fixed 30-second interval while the shared-preference flag
 * upload_gps_patrol is true, posting each successful fix's latitude and longitude as strings
 * through PatrolApi.sendLocationReport. start and stop both send an intent whose tag onStart
 * reads, and each handler re-checks the flag. Because of that, stop halts updates only after the
 * flag has been cleared, and start does nothing while the flag is false. Uploads run on the IO
 * scheduler and are delivered on the main thread, and uploadSubscription keeps only the latest
 * request.
 */
package com.tornerel.trafficpolice.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.api.PatrolApi;
import app.api.LocationHelper;

import app.util.DateUtils;
import app.util.Logger;
import app.util.SharedPrefsUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.socket.LatLong;

import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

/**
 * 巡逻定位上报服务, 指定巡逻定位时上传定位
 */
public class PatrolLocationUploadService extends Service {

    private static final String TAG = "PatrolLocationUploadService";
    /**
     * Public and static; it is set in onCreate and destroyed in onDestroy.
     */
    public static LocationHelper locationClient = null;

    private static final int ACTION_START = 0;
    private static final int ACTION_STOP = 1;
    /**
     * Fixed at 30000 ms; unlike LocationUploadService, it is not read from account settings.
     */
    private int intervalMs = 30000;
    private PatrolApi httpApi;//巡逻api
    private Subscription uploadSubscription;

    public static void start(Context context) {
        Intent s = new Intent(context, PatrolLocationUploadService.class);
        s.putExtra("tag", ACTION_START);
        context.startService(s);
    }

    public static void stop(Context context) {
        Intent s = new Intent(context, PatrolLocationUploadService.class);
        s.putExtra("tag", ACTION_STOP);
        context.startService(s);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        App app = (App) getApplication();
        // The API is built once in onCreate and reused for every upload.
        httpApi = HttpFactory.getInstance(app).create(PatrolApi.class);

        locationClient = new LocationHelper(getApplication(), LocationHelper.createClientOption(intervalMs));
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                Logger.d(TAG, "onReceiveLocation...");
                // Failed fixes, and fixes that arrive while no user id is set, are skipped without
                // uploading.
                if (null != location && location.getErrorCode() == 0) {
                    long userId = AccountManager.getInstance().getUserId();
                    if (userId == 0) {
                        return;
                    }
                    LatLong ll = new LatLong(location.getLatitude(), location.getLongitude());
                    uploadLocation(ll);
                    Logger.d(TAG, "time " + DateUtils.getCurrentDateTime());
                } else {
                    Logger.d(TAG, "onReceiveLocation error ");

                }

            }
        });

        init();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent == null) {
            return;
        }
        // A missing tag is treated as start.
        int tag = intent.getIntExtra("tag", ACTION_START);
        if (tag == ACTION_START) {
            startLocationIfPatrol();
        } else {
            stopLocationIfNotPatrol();
        }
    }


    private void startLocationIfPatrol() {
        // The flag defaults to false, so patrol location never starts while no value is stored.
        boolean isPatrol = (boolean) SharedPrefsUtil.getValue(getApplication(), "upload_gps_patrol", false);//巡逻定位状态
        if (isPatrol) {
            Logger.d(TAG, "startLocation...");
            locationClient.startLocation();

        }

    }

    public void stopLocationIfNotPatrol() {
        // Reads the static client, which is null until some onCreate has run.
        if (locationClient == null) {
            return;
        }


        boolean isPatrol = (boolean) SharedPrefsUtil.getValue(getApplication(), "upload_gps_patrol", false);//巡逻定位状态
        if (!isPatrol) {
            locationClient.stopLocation();
            Logger.d(TAG, "stopLocation...");
        }
    }


    @Override
    public void onDestroy() {
        Logger.d(TAG, "LocationUploadService onDestory...");
        if (locationClient != null) {
            locationClient.destroy();
        }
        super.onDestroy();
        // Ends any upload still in flight so that its callbacks do not run after the service is
        // gone.
        if (uploadSubscription != null && !uploadSubscription.isUnsubscribed()) {
            uploadSubscription.unsubscribe();
        }
    }

    private void init() {
    }


    private void uploadLocation(LatLong ll) {
        if (ll == null) {
            return;
        }
        // Cancelling first drops a slow earlier request when a new fix arrives, so at most one
        // upload is outstanding.
        cancelUpload();

        // The coordinates are sent as their decimal string forms, so 30.5 becomes "30.5".
        uploadSubscription = httpApi.sendLocationReport(String.valueOf(ll.latitude), String.valueOf(ll.longitude))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<Object>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onNext(HttpResult<Object> httpResult) {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }
                });

    }

    private void cancelUpload() {
        // The isUnsubscribed check means repeat calls, or calls after the request has finished, do
        // nothing further.
        if (uploadSubscription != null && !uploadSubscription.isUnsubscribed()) {
            uploadSubscription.unsubscribe();
        }
    }
}
