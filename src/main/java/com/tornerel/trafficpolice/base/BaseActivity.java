/*
 * Base class for the app's screens that fixes the order of creation steps and supplies shared
 * helpers. The final onCreate registers the screen with App and runs initData. It then registers a
 * receiver for the actions from getBroadcastActions and resolves the layout id from a PageConfig
 * annotation or getLayoutResId. Finally it inflates the layout with view injection and bindViews,
 * and calls initAfterViews. Broadcasts sent through sendBroadcast are tagged with the sender's
 * hashCode, so the sending screen does not receive its own. onDestroy undoes the App registration
 * and the receiver; the remaining methods wrap toasts, the loading dialog, account lookups and
 * JAnalytics page timing.
 */
package com.tornerel.trafficpolice.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import app.util.AppUtils;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.dialog.LoadingDialog;
import com.tornerel.trafficpolice.ui.LoginActivity;

/**
 * 项目内的activity继承
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "BaseActivity";

    /**
     * Set to this in onCreate; the broadcast receiver uses it to reach the owning screen.
     */
    protected BaseActivity mContext;
    protected int layoutResId;
    protected LayoutInflater mInflater;
    protected LoadingDialog progressDialog;
    protected App app;
    /**
     * Only non-null when getBroadcastActions returned at least one action.
     */
    protected BroadcastReceiver mReceiver;// 广播接收者

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "BaseActivity=====onCreate: " + getClass().getSimpleName());

        mContext = this;
        app = (App) getApplication();
        app.addActivity(this);

        mInflater = getLayoutInflater();

        // Runs before any view exists, so subclasses must not touch views here.
        initData(savedInstanceState);
        //注册广播接收
        registerBroadcastReceiver();

        //初始化布局
        resolveLayoutId();
        inflateContentView();

        initAfterViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        app.removeActivity(this);
        //注销广播接收者
        if (mReceiver != null) {
            // Unregistered only when registerBroadcastReceiver actually created a receiver.
            unregisterReceiver(mReceiver);
        }

        super.onDestroy();
    }

    /**
     * 获取LayoutId
     */
    protected int getLayoutResId() {
        return 0;
    }

    void resolveLayoutId() {
        //可注解或重写
        if (getClass().isAnnotationPresent(PageConfig.class)) {
            PageConfig contentLayout = getClass().getAnnotation(PageConfig.class);
            layoutResId = contentLayout.priority();
        }
        if (layoutResId == 0) {
            layoutResId = getLayoutResId();
        }

        if (layoutResId == 0) {
            throw new RuntimeException("use ResInject init or override method getLayoutResId to init layoutResId");
        }
    }

    void inflateContentView() {
        // Inflated without a parent, so layout_ attributes on the XML root are not applied before
        // setContentView.
        View root = mInflater.inflate(layoutResId, null);
        setContentView(root);
        //注入视图
        AppUtils.injectViews(root, this, this);
        bindViews(root);
    }

    protected void bindViews(View view) {

    }

    // 注册广播
    protected String[] getBroadcastActions() {
        return null;
    }

    /**
     * 接收广播
     *
     * @param intent
     */
    protected void onBroadcastReceived(String action, Intent intent) {

    }

    private void registerBroadcastReceiver() {
        String[] actions = getBroadcastActions();
        if (actions != null && actions.length > 0) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Ignores broadcasts once finish has been requested, so handlers never run on
                    // a closing screen.
                    if (mContext.isFinishing()) {
                        return;
                    }
                    // Skips intents this screen sent itself, since sendBroadcast stores the
                    // sender's hashCode under BROADCAST_FROM. Intents without that extra read as 0
                    // and are delivered.
                    if (intent.getAction() != null && intent.getIntExtra("BROADCAST_FROM", 0) != mContext.hashCode()) {
                        mContext.onBroadcastReceived(intent.getAction(), intent);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            for (String action : actions) {
                intentFilter.addAction(action);
            }
            registerReceiver(mReceiver, intentFilter);
        }
    }

    protected void initData(Bundle savedInstanceState) {

    }

    protected void initAfterViews(Bundle savedInstanceState) {

    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Restricting the broadcast to our own package keeps it inside the app.
        intent.setPackage(getPackageName());
        intent.putExtra("BROADCAST_FROM", hashCode());
        super.sendBroadcast(intent);
    }

    /**
     * 显示toast提示
     *
     * @param messageResId
     */
    protected final void showShortToastRes(final int messageResId) {
        Toast.makeText(mContext, messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示toast提示
     *
     * @param message String
     */
    protected final void showShortToast(String message) {
        if (message == null) {
            return;
        }
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示toast提示
     *
     * @param message String
     */
    protected final void showLongToast(String message) {
        if (message == null) {
            return;
        }
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    protected final Account getCurrentAccount() {
        return AccountManager.getInstance().getAccount();
    }

    protected final String getAccessToken() {
        return AccountManager.getInstance().getToken();
    }

    protected void showProgressDialog() {
        // Created lazily on first use and reused afterwards.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(mContext);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void dismissProgressDialog() {
        if (isProgressDialogShowing()) {
            progressDialog.dismiss();
        }
    }

    protected boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    protected final void logoutAndExit() {
        // Starts the login screen, then finishAllActivities closes every other tracked screen.
        LoginActivity.start(mContext);

        app.finishAllActivities();
    }

    protected final boolean checkNetworkAvailable() {
        boolean available = AppUtils.isNetworkAvailable(mContext);
        // With no network, shows the loadNetworkError toast and returns false so that callers can
        // skip the request.
        if (!available) {
            showShortToastRes(R.string.loadNetworkError);
        }
        return available;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause and keyed by the canonical class name, so JAnalytics
        // times each visible period.
        JAnalyticsInterface.onPageStart(app, getClass().getCanonicalName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        JAnalyticsInterface.onPageEnd(app, getClass().getCanonicalName());
    }

    protected int getColorCompat(@ColorRes int res) {
        return ContextCompat.getColor(getApplicationContext(), res);
    }
}
