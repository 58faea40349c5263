/*
 * Wraps an Android ScanDevice and turns its scan-result broadcasts into callbacks. start() stores
 * the context and listener, creates the device, sets its mode and registers a receiver for the
 * scan-result action. Each broadcast's "value" extra then goes to onScanSuccess if it is
 * non-empty; otherwise a fixed failure message goes to onScanFailure. stop() must be called on the
 * same object after start() to unregister the receiver from the stored context.
 */
package com.tornerel.trafficpolice.idata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanDevice;

public class DataScanner {

    /**
     * Kept from start() so that stop() unregisters the receiver from the same context it was
     * registered with.
     */
    private Context context;
    private ScanListener listener;


    private ScanDevice scanDevice;
    private static final String ACTION_SCAN_RESULT = "android.intent.action.SCANRESULT";


    // 定义回调接口
    public interface ScanListener {
        void onScanSuccess(String result);  // 成功回调
        void onScanFailure(String result);  // 失败回调
    }

    // 扫描结果广播接收器
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                String strScanResult = intent.getStringExtra("value");

                if (ACTION_SCAN_RESULT.equals(ACTION_SCAN_RESULT)) {
                    // An empty string counts as a failed decode, just like a missing extra.
                    if(strScanResult != null && strScanResult.length() > 0){
                        if (listener!= null) {
                            listener.onScanSuccess(strScanResult);  // 回调成功结果
                        }
                    }else {
                        listener.onScanFailure("解码失败"); // 回调失败结果

                    }

                }

        }
    };

    public void start(Context context, ScanListener listener) {
        this.context = context;
        this.listener = listener;
        scanDevice = new ScanDevice(context);
        scanDevice.setMode(1);

        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction(ACTION_SCAN_RESULT);
        context.registerReceiver(scanReceiver, scanFilter);

    }

    public void stop() {
        System.out.println("=======注销idata品牌pda广播=========");


        if (scanReceiver != null && context!= null) {
            context.unregisterReceiver(scanReceiver);
        }

    }
}
