/*
 * Keeps a periodic AMap location client and a step counter running in the background, and sends
 * each successful fix, together with the current step total, as a SocketMsg through the shared
 * SocketManager. Callers use only start and stop, which both deliver an intent whose tag onStart
 * reads to start or stop location according to AccountManager's work state and reporting flag.
 * onCreate builds the static locationClient that those handlers use. While the service lives, a
 * time-change receiver restarts the step counter.
 */
package com.tornerel.trafficpolice.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.text.TextUtils;

import app.api.LocationHelper;

import app.util.DateUtils;
import app.util.DbUtils;
import app.util.Logger;

import app.stepcount.StepCountListener;
import app.stepcount.StepCountManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.socket.LatLong;
import com.tornerel.trafficpolice.socket.SocketManager;
import com.tornerel.trafficpolice.socket.SocketMsg;

/**
 * 上报定位服务
 */
public class LocationUploadService extends Service {

    private static final String TAG = "SocketManager";
    /**
     * Static so that stopLocationIfIdle can reach it without an instance; it stays null until
     * onCreate runs.
     */
    public static LocationHelper locationClient = null;

    private static final int ACTION_START = 0;
    private static final int ACTION_STOP = 1;
    private int locationIntervalMs = 10000;//定位间隔,毫秒
    private int stepCount = 0;
    private SocketManager socketManager;//socket通信管理
    private StepCountManager stepCounter;//计步
    private BroadcastReceiver timeChangeReceiver;

    public static void start(Context context) {
        Intent s = new Intent(context, LocationUploadService.class);
        s.putExtra("tag", ACTION_START);
        context.startService(s);
    }

    /**
     * Stop is also delivered through startService, so it creates the service if it is not running
     * and only halts location updates; the service itself keeps running.
     */
    public static void stop(Context context) {
        Intent s = new Intent(context, LocationUploadService.class);
        s.putExtra("tag", ACTION_STOP);
        context.startService(s);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The frequency is taken as seconds and converted, so 15 becomes 15000 ms; this replaces
        // the 10000 default before the client is built.
        locationIntervalMs = AccountManager.getInstance().getFrequency() * 1000;

        socketManager = SocketManager.getInstance((App) getApplication());
        stepCounter = new StepCountManager((SensorManager) getSystemService(Context.SENSOR_SERVICE));
        // Seeds the count from today's stored total, so fixes sent before the first sensor
        // callback still carry a value.
        stepCount = DbUtils.getTodayStep();

        locationClient = new LocationHelper(getApplication(), LocationHelper.createClientOption(locationIntervalMs));
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                Logger.d(TAG, "onReceiveLocation...");
                // Error code 0 marks a successful fix; failures are only logged, and a fix that
                // arrives while the user id is 0 is dropped.
                if (null != location && location.getErrorCode() == 0) {
                    long userId = AccountManager.getInstance().getUserId();
                    if (userId == 0) {
                        return;
                    }
                    LatLong ll = new LatLong(location.getLatitude(), location.getLongitude());
                    // Carries whatever stepCount last held, either the database seed or the latest
                    // value from the step listener.
                    ll.totalStep = stepCount;
                    String msg = new SocketMsg(userId, 30001, ll.toString()).toString();
                    boolean sendResult = socketManager.send(msg);
                    Logger.d(TAG, "time " + DateUtils.getCurrentDateTime());
                    Logger.d(TAG, "sendlocation " + msg + "  sendResult " + sendResult);
                } else {
                    Logger.d(TAG, "onReceiveLocation error ");
                }

            }
        });
        stepCounter.setListener(new StepCountListener() {
            @Override
            public void onStepCountChanged(int stepChanged) {
                stepCount = stepChanged;
                Logger.d(TAG, "stepChanged: " + stepChanged);
            }

        });
        registerTimeChangeReceiver();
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
            startLocationIfNeeded();
        } else {
            stopLocationIfIdle();
        }
    }


    private void startLocationIfNeeded() {
        int workState = AccountManager.getInstance().getWorkState();
        boolean isOpen = AccountManager.getInstance().isOpenReportLocation();
        // The start and stop conditions are not exact opposites: work state 2 with reporting off
        // neither starts nor stops location.
        if (workState == 1 || isOpen) {
            Logger.d(TAG, "startLocation...");
            // Connects the socket each time a start is handled, before location updates begin.
            socketManager.connectSocket();
            locationClient.startLocation();

        }

    }

    public static void stopLocationIfIdle() {
        // Returns early if the service has never been created, so outside callers can invoke it at
        // any point.
        if(locationClient==null){
            return;
        }
        int workState = AccountManager.getInstance().getWorkState();
        boolean isOpen = AccountManager.getInstance().isOpenReportLocation();
        if (workState == 0 && !isOpen) {
            locationClient.stopLocation();
            Logger.d(TAG, "stopLocation...");
        }
    }


    // restarts the step counter on time and date changes
    private void registerTimeChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        // TIME_TICK arrives every minute, so the counter is in practice restarted each minute as
        // well as on date, time and system-dialog changes.
        filter.addAction(Intent.ACTION_TIME_TICK);
        timeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.isEmpty(intent.getAction())) {
                    return;
                }
                if (stepCounter != null) {
                    stepCounter.stop();
                    stepCounter.start();
                }
            }
        };
        registerReceiver(timeChangeReceiver, filter);

    }


    @Override
    public void onDestroy() {
        Logger.d(TAG, "LocationUploadService onDestory...");
        // Releases the location client, the sensor listener and the receiver registered in
        // onCreate.
        if (locationClient != null) {
            locationClient.destroy();
        }
        if (stepCounter != null) {
            stepCounter.stop();
        }
        super.onDestroy();
        if (timeChangeReceiver != null) {
            unregisterReceiver(timeChangeReceiver);
        }
    }

    /**
     * Static entry point that does the same as stopLocationIfIdle.
     */
    public static void tryStopLocation() {
        stopLocationIfIdle();
    }
}
