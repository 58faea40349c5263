/*
 * Keeps one app-wide OkHttp WebSocket to the server open, retrying every few seconds through an Rx
 * interval until it opens, and turns server messages into control of GPS location reporting.
 * socketState is shared by the listener callbacks and connect(): connect() starts a new socket
 * only when the state is neither CONNECTING nor OPENED, and a close or failure restarts the retry
 * interval unless cancel() has set CANCEL. On open the user is announced with USER_CONNECTION.
 * OPEN_POLICE_LOCATION stores a deadline and starts the upload service, and a periodic check stops
 * the service once that deadline passes. offLine() sends USER_DISCONNECTION and cancels the socket
 * one second later.
 */
package com.tornerel.trafficpolice.socket;

import android.app.Application;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.GsonHelper;
import app.util.Logger;
import app.util.SharedPrefsUtil;

import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.service.LocationUploadService;
import com.google.gson.Gson;

import rx.Observable;
import rx.Subscription;

import rx.functions.Action1;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;

/**
 * socket 连接管理
 */
public final class SocketManager {
    private static final String LOGTAG = "SocketManager";
    /**
     * Milliseconds, applied to the client's reads and writes; the connect timeout below is also in
     * milliseconds.
     */
    private static final int READ_WRITE_TIMEOUT = 10000;
    private static final int CONTECT_TIMEOUT = 5000;
    /**
     * Seconds between connect attempts, used by both connectSocket() and connectSubscribe().
     */
    private static final int INTERVAL_TIME = 3; //重连时间间隔
    private static final int INTERVAL_OFFLINE = 1; //离线上报后取消连接的延迟
    /**
     * Seconds between deadline checks, so reporting can stop up to this long after the deadline.
     */
    private static final int STOP_INTERVAL_TIME = 30;//检查是否停止上报坐标的时间间隔

    private static final int SOCKET_INIT = 0; //初始状态
    private static final int SOCKET_OPENED = 1; //已连接
    private static final int SOCKET_CLOSED = 2;  //关闭
    private static final int SOCKET_FAILED = 3; //失败
    private static final int SOCKET_CONNECTING = 4; //连接中
    private static final int SOCKET_CANCEL = 5; //手动取消

    /**
     * Written by connect(), by cancel() and by the listener callbacks, which OkHttp runs on its
     * own thread while the Rx timers run on the main thread.
     */
    private int socketState = SOCKET_INIT;

    private static SocketManager INSTANCE;
    private Application app;
    /**
     * Replaced by a new instance on each connect attempt, and set to null by cancel().
     */
    private RealWebSocket webSocket;
    private WebSocketListener listener;
    private Request request;
    private OkHttpClient client;
    /**
     * Reconnect interval; offLineSubscription holds the delayed cancel after offLine(), and
     * stopSubscription holds the deadline check.
     */
    private Subscription subscription;
    private Subscription offLineSubscription;
    private Subscription stopSubscription;

    private SocketManager(final App app) {
        this.app = app;
        client = new OkHttpClient.Builder()
                .readTimeout(READ_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(READ_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .connectTimeout(CONTECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
        listener = new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Logger.d(LOGTAG, "socket onOpen...");
                // An open socket ends the retry timer and any pending offline cancel, so a
                // reconnect after offLine() keeps the socket.
                if (subscription != null) {
                    subscription.unsubscribe();
                }
                if (offLineSubscription != null) {
                    offLineSubscription.unsubscribe();
                }
                socketState = SOCKET_OPENED;
                long userId = AccountManager.getInstance().getUserId();
                // A userId of 0 counts as no user: nothing is announced and the deadline check is
                // not re-armed.
                if (userId != 0 && webSocket != null) {
                    SocketMsg msg = new SocketMsg(userId, MsgType.USER_CONNECTION, null);
                    boolean send = webSocket.send(msg.toString());
                    Logger.d(LOGTAG, "socket onOpen sennd line " + msg.toString() + send);
                    // If no deadline is stored, the default is the current time, so the first
                    // check stops reporting.
                    long overTime = (long) SharedPrefsUtil.getValue(app.getApplicationContext(),
                            "UPLOAD_GPS_OVER_TIME",
                            System.currentTimeMillis());
                    // Re-arms the deadline check on every open, so it resumes after a reconnect.
                    stopLocation(overTime);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Logger.d(LOGTAG, "socket onMessage..." + text);
                // Any incoming message also counts as proof that the connection is up.
                if (subscription != null) {
                    subscription.unsubscribe();
                }
                if (offLineSubscription != null) {
                    offLineSubscription.unsubscribe();
                }
                socketState = SOCKET_OPENED;

                // For OPEN_POLICE_LOCATION, message holds a number of seconds. For the frequency
                // message it must be an integer string; otherwise Integer.valueOf throws
                // NumberFormatException.
                SocketMsg msg = GsonHelper.parseObject(text, SocketMsg.class);
                if (msg.msgType == MsgType.OPEN_POLICE_LOCATION) {
                    long time = DateUtils.getTimeAfterSeconds(msg.message);
                    // The deadline is stored first and then read back, so stopLocation() gets the
                    // value just written.
                    SharedPrefsUtil.putValue(app.getApplicationContext(), "UPLOAD_GPS_OVER_TIME",
                            time);
                    AccountManager.getInstance().setOpenReportLocation(true);
                    startLocation();
                    long overTime = (long) SharedPrefsUtil.getValue(app.getApplicationContext(),
                            "UPLOAD_GPS_OVER_TIME",
                            System.currentTimeMillis());
                    stopLocation(overTime);
                } else if (msg.msgType == MsgType.REPORT_POLICE_LOCATION_FREQUENCE) {
                    String result = msg.message;
                    AccountManager.getInstance().setFrequency(Integer.valueOf(result));
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Logger.d(LOGTAG, "socket onClosed...");
                //WebSocket close, 这里可以重连
                if (socketState == SOCKET_CANCEL) {
                    return;//手动取消,不要连接
                }
                socketState = SOCKET_CLOSED;
                // This only restarts the interval, so the first new attempt comes after
                // INTERVAL_TIME seconds.
                connectSubscribe();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Logger.d(LOGTAG, "socket onFailure..." + t + response);
                if (socketState == SOCKET_CANCEL) {
                    return;//手动取消,不要连接
                }
                socketState = SOCKET_FAILED;
                connectSubscribe();
            }
        };
        request = new Request.Builder()
                .url(HttpFactory.getInstance(app).getSocketUrl())
                .build();
    }

    /**
     * 开启上传GPS
     */
    private void startLocation() {
        LocationUploadService.start(app);
    }

    /**
     * 到达截止时间后停止GPS坐标上报
     */
    private void stopLocation(final long overTime) {
        // Only one deadline check runs; a new call drops the old deadline.
        if (stopSubscription != null) {
            stopSubscription.unsubscribe();
        }
        // The first tick comes after 30 s and later ticks every 30 s on the main thread, each
        // comparing the clock with the captured overTime.
        stopSubscription = Observable.interval(STOP_INTERVAL_TIME, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        long now = System.currentTimeMillis();
                        if (now >= overTime) {
                            AccountManager.getInstance().setOpenReportLocation(false);
                            LocationUploadService.stop(app);
                            Logger.d(LOGTAG, "stopSubscription");
                            // The check unsubscribes itself, so the service is stopped once per
                            // deadline.
                            stopSubscription.unsubscribe();
                        }
                    }
                });
    }

    /**
     * Created lazily once; the app argument is ignored on later calls.
     */
    public static synchronized SocketManager getInstance(App app) {
        if (INSTANCE == null) {
            INSTANCE = new SocketManager(app);
        }
        return INSTANCE;
    }

    /**
     * App订阅socket后一直连接着，断开自动重连
     */
    public void connectSocket() {
        // Ending earlier timers first keeps a single retry interval running.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (offLineSubscription != null) {
            offLineSubscription.unsubscribe();
        }
        subscription = Observable.interval(INTERVAL_TIME, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        connect();
                    }
                });
        // Tries at once as well, instead of waiting for the first tick.
        connect();
    }

    private void connect() {
        Logger.d(LOGTAG, "socket connect...");
        // With no network the state is left as is, and the interval keeps retrying.
        if (!AppUtils.isNetworkAvailable(app)) { //无网络
            return;
        }
        // Already connecting or open: the retry interval is no longer needed. A later close or
        // failure starts it again.
        if (socketState == SOCKET_CONNECTING || socketState == SOCKET_OPENED) {
            if (subscription != null) {
                subscription.unsubscribe();
            }
            return;
        }
        socketState = SOCKET_CONNECTING;
        // A fresh socket is built for each attempt, using the client's ping interval.
        webSocket = new RealWebSocket(request, listener, new SecureRandom(), client.pingIntervalMillis());
        webSocket.connect(client);
    }

    private void connectSubscribe() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (offLineSubscription != null) {
            offLineSubscription.unsubscribe();
        }
        subscription = Observable.interval(INTERVAL_TIME, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        connect();
                    }
                });
    }

    /**
     * 离线上报
     */
    public void offLine() {
        long userId = AccountManager.getInstance().getUserId();
        if (userId != 0) {
            SocketMsg msg = new SocketMsg(userId, MsgType.USER_DISCONNECTION, null);
            // send() returns false when there is no socket, and that result is only logged.
            boolean send = send(msg.toString());
            Logger.d(LOGTAG, "socket sennd offline " + send);
        }
        // The delay gives the offline message time to go out before cancel(). An open or incoming
        // message during that second unsubscribes it.
        offLineSubscription = Observable.timer(INTERVAL_OFFLINE, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        Logger.d(LOGTAG, "cancel socket...");
                        cancel();
                    }
                });
    }

    /**
     * 发送消息
     */
    public boolean send(String msg) {
        // Returns false without a socket. OkHttp also returns false when the socket is closing or
        // its outgoing queue is full.
        if (webSocket != null) {
            return webSocket.send(msg);
        }
        return false;
    }

    /**
     * 关闭Socket
     */
    public void cancel() {
        // The state is set before tearing down, so onClosed and onFailure see CANCEL and do not
        // reconnect.
        socketState = SOCKET_CANCEL;
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (stopSubscription != null) {
            stopSubscription.unsubscribe();
        }
        if (webSocket != null) {
            // cancel() drops the connection at once, without a close handshake.
            webSocket.cancel();
            webSocket = null;
        }
    }

}
