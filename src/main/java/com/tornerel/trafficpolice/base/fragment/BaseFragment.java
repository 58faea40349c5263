/*
 * Base fragment that sets up shared context, inflates the layout, wires views, and gives
 * subclasses broadcast, toast, dialog and network helpers. The final onCreate captures the
 * activity, application and inflater, then calls initData, then registers a receiver for the
 * actions from getBroadcastActions; onDestroy unregisters it. onCreateView inflates getLayoutId,
 * injects views into this fragment, then calls initView, so both hooks can rely on those fields.
 * Broadcasts sent with sendLocalBroadcast carry the sender's hashCode, and the receiver uses it to
 * skip the sender's own broadcasts. Visibility changes are reported to JAnalytics as page start
 * and end events.
 */
package com.tornerel.trafficpolice.base.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.Logger;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.dialog.LoadingDialog;

/**
 * @Explain Fragment 基类
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "BaseFragment";
    protected App app;
    /**
     * Set once in onCreate from getActivity(), so it is non-null for every later lifecycle method
     * and helper here.
     */
    protected Activity mContext;
    /**
     * Created lazily by showProgressDialog and reused; null until the first call.
     */
    protected LoadingDialog progressDialog;
    /**
     * Only non-null when getBroadcastActions returned at least one action; onDestroy uses the null
     * check to decide whether to unregister.
     */
    protected BroadcastReceiver mReceiver;
    protected LayoutInflater mInflater;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        app = (App) mContext.getApplication();
        mInflater = mContext.getLayoutInflater();
        Log.d(TAG, "BaseFragment=====onCreate: " + this.getClass().getSimpleName());
        //获取传递的参数
        initData(savedInstanceState);

        String[] actions = getBroadcastActions();
        if (actions != null && actions.length > 0) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A detached fragment can still be registered until onDestroy, so its
                    // broadcasts are dropped rather than handled.
                    if (isDetached()) {
                        return;
                    }
                    if (intent.getAction() != null) {
                        // 忽略自己发出的广播
                        if (intent.getIntExtra("BROADCAST_FROM", 0) == BaseFragment.this.hashCode())
                            return;
                        onBroadcastReceived(intent.getAction(), intent);
                    }
                }
            };

            IntentFilter filters = new IntentFilter();
            for (String action : actions) {
                filters.addAction(action);
            }
            mContext.registerReceiver(mReceiver, filters);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the activity inflater captured in onCreate rather than the inflater parameter;
        // attachToRoot is false because the fragment manager adds the view to the container.
        View view = mInflater.inflate(getLayoutId(), container, false);
        // View injection happens before initView, so injected fields are ready when initView runs.
        AppUtils.injectViews(view, this, this);
        initView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            // Receiver was registered on the activity, so it is unregistered on the same context
            // to balance onCreate.
            mContext.unregisterReceiver(mReceiver);
        }
    }


    /********************************************
     * 设置、获取Fragment
     *******************************************/

    protected abstract int getLayoutId();

    /***
     * 初始化View
     */
    protected void initView(View view) {

    }

    /***
     * 初始化数据
     */
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {

    }

    protected final void sendLocalBroadcast(Intent intent) {
        // Limits delivery to this app's package; the sender's hashCode lets the receiver built in
        // onCreate ignore the fragment that sent it.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("BROADCAST_FROM", hashCode());
        mContext.getApplication().sendBroadcast(intent);
    }

    /**
     * Default of null means onCreate registers no receiver; return action strings to receive them
     * in onBroadcastReceived.
     */
    protected String[] getBroadcastActions() {
        return null;
    }

    protected void onBroadcastReceived(String action, Intent intent) {

    }

    protected final void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    protected final void showToastResId(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    protected final int getResColor(int colorId) {
        return getResources().getColor(colorId);
    }

    protected final Drawable getResDrawable(int drawableId) {
        return getResources().getDrawable(drawableId);
    }

    protected final Account getAccount() {
        return AccountManager.getInstance().getAccount();
    }

    /**
     * Reuses one dialog per fragment and only shows it when it is hidden, so repeated calls do not
     * stack dialogs.
     */
    protected void showProgressDialog() {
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

    /**
     * Returns whether a network is available, and shows the network error toast only when it is
     * not, so callers can simply return on false.
     */
    protected final boolean checkNetwork() {
        boolean avalible = AppUtils.isNetworkAvailable(mContext);
        if (!avalible) {
            showToastResId(R.string.loadNetworkError);
        }
        return avalible;
    }
    /**
     * 自定义 jpsh analysis begin
     *//**/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only reported while resumed, because onResume and onPause report the other cases; this
        // keeps each page start paired with one page end.
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            Logger.d(TAG, getClass().getCanonicalName() + " isVisibleToUser:" + isVisibleToUser);
            if (isVisibleToUser) { // 对用户可见
                JAnalyticsInterface.onPageStart(getActivity(), getClass().getCanonicalName());
            } else { // 对用户不可见
                JAnalyticsInterface.onPageEnd(getActivity(), getClass().getCanonicalName());
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.d(TAG, getClass().getCanonicalName() + " onHiddenChanged:" + hidden);
        if (hidden) { // 隐藏掉
            JAnalyticsInterface.onPageEnd(getActivity(), getClass().getCanonicalName());
        } else { // 刚显示出来
            JAnalyticsInterface.onPageStart(getActivity(), getClass().getCanonicalName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts the page only when it is neither hidden nor flagged invisible, so a hidden tab
        // resuming with its activity is not reported.
        if (!isHidden() && getUserVisibleHint()) { // 既没隐藏掉，且对用户可见
            Logger.d(TAG, getClass().getCanonicalName() + " onResume");
            JAnalyticsInterface.onPageStart(getActivity(), getClass().getCanonicalName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same condition as onResume, so only a page that was started gets ended here.
        if (!isHidden() && getUserVisibleHint()) { // 既没隐藏掉，且对用户可见
            Logger.d(TAG, getClass().getCanonicalName() + " onPause");
            JAnalyticsInterface.onPageEnd(getActivity(), getClass().getCanonicalName());
        }
    }
    /**
     * 自定义 jpsh analysis end
     *//**/

    /**
     * <p>
     * getCompatColor.
     * </p>
     *
     * @param color a int.
     * @return a int.
     */
    protected int getCompatColor(int color) {
        // Resolves the color through the application context, which needs the fragment to be
        // attached so getContext is non-null.
        return ContextCompat.getColor(getContext().getApplicationContext(), color);
    }
}
