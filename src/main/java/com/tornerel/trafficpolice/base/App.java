/*
 * Application object that starts the app's shared services and keeps track of every live screen.
 * onCreate installs MultiDex and sets CrashHandler as the default uncaught-exception handler. It
 * then initialises AccountManager, JPush and JAnalytics, with their debug output tied to
 * BuildConfig.ENABLE_LOG. BaseActivity adds each screen through addActivity in onCreate and drops
 * it through removeActivity in onDestroy, so allActivities mirrors the screens not yet destroyed.
 * finishAllActivities uses that list to stop the two upload services and close everything but the
 * login screen, and clearTempFiles empties the temp directory on an RxJava IO thread.
 */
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

import rx.Subscriber;
import rx.Subscription;

import rx.functions.Func1;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.litepal.LitePalApplication;

import com.bumptech.glide.Glide;

public class App extends LitePalApplication {
    /**
     * Latest clearTempFiles job, kept so that a new call can cancel the previous one.
     */
    Subscription subscription;
    /**
     * Only touched inside synchronized methods, as LinkedList is not thread-safe.
     */
    private List<Activity> allActivities = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        // Set first, so uncaught exceptions thrown by the initialisation below already reach
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        AccountManager.init(this);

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
        // Frees Glide's in-memory image cache when the system reports low memory.
        Glide.get(this).clearMemory();
    }

    public synchronized void addActivity(Activity activity) {
        allActivities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        allActivities.remove(activity);
    }

    /**
     * Stops both upload services and brings LoginActivity to the top before finishing the others.
     * Any exception is printed and swallowed, so the loop can stop partway. Synchronized with
     * add/removeActivity, as network threads call it (TokenInterceptor) while screens come and go.
     */
    public synchronized void finishAllActivities() {
        try {
            LocationUploadService.stop(this);
            PatrolLocationUploadService.stop(this);

            LoginActivity.startClearTop(this);

            Iterator<Activity> iterator = allActivities.iterator();
            while (iterator.hasNext()) {
                Activity activity = iterator.next();
                // LoginActivity was just brought to the front by startClearTop, so it is skipped;
                // null entries are also left in the list.
                if (activity != null && activity.getClass() != LoginActivity.class) {
                    activity.finish();
                    iterator.remove();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void clearTempFiles() {
        // Any earlier subscription gets unsubscribe() before the field is overwritten, so only the
        // newest one is held.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // Deletion runs off the main thread via subscribeOn(Schedulers.io()); the result is only
        // logged.
        subscription = rx.Observable.just(FileUtils.getTempDirPath(App.this))
                .map(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String path) {
                        try {
                            FileUtils.deleteRecursively(new File(path));
                            return true;
                        } catch (Exception e) {
                            // A failed delete becomes false and reaches onNext, not onError.
                            return false;
                        }
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io()).subscribe(new Subscriber() {
                     @Override
                     public void onNext(Object o) {
                         // The raw Subscriber receives Object, so the Boolean from map is cast
                         // back here.
                         a((Boolean) o);
                     }

                     @Override
                     public void onError(Throwable e) {
                         Logger.error(e);
                     }

                     public void a(Boolean aBoolean) {
                         Logger.log("delete Temp " + aBoolean);
                     }

                     @Override
                     public void onCompleted() {

                     }
                 }

                );
    }

}
