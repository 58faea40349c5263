/*
 * Settings page showing the signed-in account's name, phone, department and organisation, the app
 * version and the size of the app directory. It also offers clearing that directory, an update
 * check, feedback, the privacy policy and logout. Three RxJava jobs (the size scan, the recursive
 * delete and the version request) run off the main thread and report on it; each is kept in its
 * own Subscription and released in onDestroy. The clear row starts disabled and is enabled only
 * after a scan finds a size above zero. Logout finishes every activity, drops push alias, tags and
 * notifications, clears the stored account, calls quit on the HTTP factory and resets the
 * auto-upload flags.
 */
package com.tornerel.trafficpolice.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.CommonApi;

import app.util.AppUtils;
import app.util.FileUtils;
import app.util.SharedPrefsUtil;

import cn.jpush.android.api.JPushInterface;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.AppUpdate;
import com.tornerel.trafficpolice.dialog.AppUpdateDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

@PageConfig(priority = R.layout.activity_setting, order = R.layout.base_actionbar)
public class SettingActivity extends BaseToolbarActivity {

    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_userName;
    @FieldOption
    private TextView tv_number;
    @FieldOption
    private TextView tv_dep;
    @FieldOption
    private TextView tv_com;
    @FieldOption
    private TextView tv_cacheSize;
    @FieldOption
    private TextView tv_version;
    @FieldOption
    private ProgressBar pb_clear;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private RelativeLayout rl_clear;
    @FieldOption(required = true)
    private RelativeLayout rl_update;
    @FieldOption(required = true)
    private TextView tv_feedback;
    @FieldOption(required = true)
    private TextView tv_logout;
    @FieldOption(required = true)
    private TextView tv_privacy_policy;
    /**
     * Each holds the latest job of its kind so onDestroy can unsubscribe it; each stays null until
     * its job first starts.
     */
    private Subscription cacheSubscription, clearSubscription, versionSubscription;
    private CommonApi service;

    public static void launch(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Created here, before initAfterViews and before any click can reach checkUpdate.
        service = HttpFactory.getInstance(app).create(CommonApi.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.person);

        // Account fields are copied once here and are not refreshed while the page stays open.
        Account account = AccountManager.getInstance().getAccount();

        tv_userName.setText(account.realName);
        tv_number.setText(account.phone);
        tv_dep.setText(account.departmentName);
        tv_com.setText(account.orgName);
        // Stays disabled until loadCacheSize reports a size above zero, so clearing cannot start
        // before the first size is known.
        rl_clear.setEnabled(false);
        loadCacheSize();
        tv_version.setText(AppUtils.getAppVersionName(mContext));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.rl_clear:
                clearCache();
                break;
            case R.id.rl_update:
                checkUpdate();
                break;
            case R.id.tv_feedback:
                FeedbackActivity.launch(mContext);
                break;
            case R.id.tv_privacy_policy:
                WebActivity.start(mContext, "http://portal.example/app/privacy.htm");
                break;
            case R.id.tv_logout:
                // Every open screen, this one included, is finished first; the remaining cleanup
                // still runs within this same click.
                app.finishAllActivities();
                JPushInterface.deleteAlias(mContext, 0);
                JPushInterface.cleanTags(mContext, 1);
                JPushInterface.clearAllNotifications(mContext);
                ((NotificationManager) getSystemService(Context
                        .NOTIFICATION_SERVICE)).cancelAll();
                AccountManager.getInstance().clearAccount();
                HttpFactory.getInstance(app).quit();
                clearAutoUploadSettings();
                break;
        }
    }

    /**
     * 清除自动上传设置
     */
    private void clearAutoUploadSettings() {
        // Every auto-upload flag is set to false, so the next sign-in starts with none of them on.
        SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_DEF", false);
        SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_DIRECTIONF", false);
        SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_LOCK", false);
        SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_INFO", false);
        SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_BAN_BREAK_ONCE", false);
        SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_BAN_BREAK_TWICE", false);
        SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_ACCIDENT", false);
        SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_QUICE", false);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops the callbacks below from touching views after the page is destroyed.
        if (cacheSubscription != null) {
            cacheSubscription.unsubscribe();
        }
        if (clearSubscription != null) {
            clearSubscription.unsubscribe();
        }
        if (versionSubscription != null) {
            versionSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void loadCacheSize() {
        cacheSubscription = Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(
                    Subscriber<? super Long> subscriber) {
                // The scan runs on an IO thread; the isUnsubscribed check skips delivery when the
                // page was destroyed during the scan.
                long size = FileUtils.getDirectorySize(FileUtils.getAppDir(mContext));
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(size);
                }
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Long>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long size) {
                        // A size of zero still shows the formatted value but keeps the row
                        // disabled; e.g. 2048 bytes enables it.
                        if (size != null) {
                            tv_cacheSize.setVisibility(View.VISIBLE);
                            tv_cacheSize.setText(FileUtils.formatFileSize(size));
                            pb_clear.setVisibility(View.GONE);
                            rl_clear.setEnabled(size > 0);
                        }
                    }

                });
    }

    private void clearCache() {
        clearSubscription = Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(
                    Subscriber<? super Long> subscriber) {
                // After the delete this emits 0 and completes; the UI is updated in onCompleted,
                // not in onNext.
                FileUtils.deleteRecursively(FileUtils.getAppDir(mContext));
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(0L);
                    subscriber.onCompleted();
                }
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Long>() {

                    @Override
                    public void onCompleted() {
                        // Shows 0 but leaves the row disabled from onStart, because no new scan
                        // runs afterwards.
                        pb_clear.setVisibility(View.GONE);
                        tv_cacheSize.setVisibility(View.VISIBLE);
                        tv_cacheSize.setText(FileUtils.formatFileSize(0));
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long t) {
                    }

                    @Override
                    public void onStart() {
                        // onStart runs on the subscribing main thread before the delete begins; it
                        // swaps the size text for the progress bar and disables the row so
                        // repeated taps do nothing.
                        pb_clear.setVisibility(View.VISIBLE);
                        tv_cacheSize.setVisibility(View.GONE);
                        rl_clear.setEnabled(false);
                    }
                });
    }

    private void checkUpdate() {
        // Cancels a check that is still running, so only one request at a time drives the progress
        // dialog.
        if (versionSubscription != null) {
            versionSubscription.unsubscribe();
        }
        versionSubscription = service.getAppVersion()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<HttpResult<AppUpdate>>() {

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onStart() {
                        // The progress dialog is shown before the request; onCompleted or onError
                        // dismisses it.
                        showProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<AppUpdate> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                AppUpdate update = result.data;
                                int currentCode = AppUtils.getAppVersionCode(mContext);
                                // Compares version codes: for example, server 12 against installed
                                // 11 shows the update dialog, while an equal or lower code shows
                                // the up-to-date toast.
                                if (update.versionCode > currentCode) {
                                    // Dismissed before the update dialog opens so it does not sit
                                    // above it; onCompleted calls dismissProgressDialog again
                                    // afterwards.
                                    dismissProgressDialog();
                                    new AppUpdateDialog(mContext, update).show();
                                } else {
                                    showShortToastRes(R.string.currentVersionIsNewest);
                                }
                            } else {
                                // A non-zero code or missing data shows the server's message
                                // instead.
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }
}
