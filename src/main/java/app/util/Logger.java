/*
 * Thin wrapper over android.util.Log in which every method is gated on BuildConfig.ENABLE_LOG. log
 * and both error methods use the shared tag, while d takes the caller's tag.
 */
package app.util;

import android.util.Log;

import com.tornerel.trafficpolice.BuildConfig;

/**
 * @description : 日志工具类，仅在 BuildConfig.ENABLE_LOG 为 true 时输出
 */
public class Logger {

    private static final String TAG = "TrafficPolice";

    /**
     * 打印信息
     */
    public static void log(String msg) {
        if (BuildConfig.ENABLE_LOG) {
            // String.valueOf turns a null message into the text "null", so Log never receives
            // null.
            Log.d(TAG, String.valueOf(msg));
        }
    }

    /**
     * 带标签打印信息
     */
    public static void d(String tag, String msg) {
        if (BuildConfig.ENABLE_LOG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    /**
     * 打印异常
     */
    public static void error(Throwable e) {
        if (BuildConfig.ENABLE_LOG) {
            // The throwable is passed along so that Log prints its stack trace after the message.
            Log.e(TAG, String.valueOf(e), e);
        }
    }

    /**
     * 打印错误信息
     */
    public static void error(String msg) {
        if (BuildConfig.ENABLE_LOG) {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
