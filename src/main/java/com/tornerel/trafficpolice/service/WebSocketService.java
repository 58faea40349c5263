/*
 * Forwards connect and offline commands to the shared SocketManager. The static helpers both call
 * startService and put a "tag" extra on the intent; onStart reads that extra and connects for
 * TAG_CONNECT, otherwise goes offline.
 */
package com.tornerel.trafficpolice.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.socket.SocketManager;

public class WebSocketService extends Service {
    private static final String TAG = "SocketManager";
    private static final int TAG_CONNECT = 0;
    private static final int TAG_OFFLINE = 1;

    public static void startSocket(Context context) {
        Intent intent = new Intent(context, WebSocketService.class);
        intent.putExtra("tag", TAG_CONNECT);
        context.startService(intent);
    }

    public static void stopSocket(Context context) {
        Intent intent = new Intent(context, WebSocketService.class);
        intent.putExtra("tag", TAG_OFFLINE);
        context.startService(intent);
    }

    private SocketManager socketManager;

    @Override
    public void onCreate() {
        // One SocketManager is fetched per service instance, using the application cast to App.
        socketManager = SocketManager.getInstance((App) getApplication());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent carries no command, so it is ignored.
        if (intent==null) return;
        // A missing tag defaults to connecting.
        if (intent.getIntExtra("tag", TAG_CONNECT)==TAG_CONNECT) {
            socketManager.connectSocket();
        } else {
            socketManager.offLine();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
