package com.tornerel.trafficpolice.base;

import android.app.Activity;
import android.support.multidex.MultiDex;

import app.util.FileUtils;
import app.util.Logger;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;
import cn.jpush.android.api.JPushInterface;

import com.tornerel.trafficpolice.BuildConfig;
import com.tornerel.trafficpolice.service.LocationUploadService;
import com.tornerel.trafficpolice.service.PatrolLocationUploadService;
import com.tornerel.trafficpolice.ui.LoginActivity;

import eq.j_2;
import eq.k_2;

import ev.o_2;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.litepal.LitePalApplication;

import r.l_2;

/**
 * Application class. It tracks every live activity so that logout can finish them all together.
 */
public class App extends LitePalApplication {
    k_2 subscription;
    private List<Activity> allActivities = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        // Installed before the remaining setup so that crashes during push, analytics or account
        // init still reach CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        AccountManager.init(this);

        // Push and analytics debug logging follows ENABLE_LOG, which is false in this build.
        JPushInterface.setDebugMode(BuildConfig.ENABLE_LOG);
        JPushInterface.init(this);

        JAnalyticsInterface.setDebugMode(BuildConfig.ENABLE_LOG);
        JAnalyticsInterface.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        l_2.b(this).k();
    }

    public void addActivity(Activity activity) {
        allActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        allActivities.remove(activity);
    }

    /**
     * Stops both upload services and brings LoginActivity to the top before finishing the others.
     * Any exception is printed and swallowed, so the loop can stop partway.
     */
    public void finishAllActivities() {
        try {
            LocationUploadService.stop(this);
            PatrolLocationUploadService.stop(this);

            LoginActivity.startClearTop(this);

            Iterator<Activity> iterator = allActivities.iterator();
            while (iterator.hasNext()) {
                Activity activity = iterator.next();
                // LoginActivity instances are kept, both on screen and in the list.
                if (activity != null && activity.getClass() != LoginActivity.class) {
                    activity.finish();
                    // Removal must go through the iterator. Removing from the list directly inside
                    // this loop throws ConcurrentModificationException.
                    iterator.remove();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void clearTempFiles() {
        // Any earlier subscription gets b_() before the field is overwritten, so only the newest
        // one is held.
        if (subscription != null) {
            subscription.b_();
        }

        subscription = eq.d_2.b(FileUtils.getTempDirPath(App.this))
                .r(new o_2<String, Boolean>() {
                    @Override
                    public Boolean a(String path) {
                        try {
                            FileUtils.deleteRecursively(new File(path));
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }).d(ff.c_2.e()).b(new j_2() {
                     @Override
                     public void a_(Object o) {
                         a((Boolean) o);
                     }

                     @Override
                     public void a(Throwable e) {
                         Logger.e(e);
                     }

                     public void a(Boolean aBoolean) {
                         Logger.d("delete Temp " + aBoolean);
                     }

                     @Override
                     public void i_() {

                     }
                 }

                );
    }

}
