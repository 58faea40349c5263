/*
 * Plain stand-in for the JAnalytics client (cn.jiguang.analytics.android.api.JAnalyticsInterface),
 * which no registry serves: nothing is reported anywhere. It keeps the page that is being shown in
 * memory, so that the app's page calls run.
 */
package cn.jiguang.analytics.android.api;

import android.content.Context;

public class JAnalyticsInterface {
    private static boolean debugMode;
    private static boolean initialized;
    private static String currentPage;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static void onPageStart(Context context, String pageName) {
        currentPage = pageName;
    }

    public static void onPageEnd(Context context, String pageName) {
        if (pageName != null && pageName.equals(currentPage)) currentPage = null;
    }
}
