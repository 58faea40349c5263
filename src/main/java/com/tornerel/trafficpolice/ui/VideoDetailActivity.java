/*
 * Shows one video's detail page from the server in a WebView. The video id comes from the intent,
 * and the page URL is the service base plus a fixed relative path, the account token and the id.
 * The page loads only when the network is available. Otherwise the LoadingView shows an error, and
 * its retry runs the same check and load again.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.widget.LoadingView;

/**
 * 类描述：视频详情
 */
@PageConfig(priority = R.layout.activity_videodetail, order = R.layout.base_actionbar)
public class VideoDetailActivity extends BaseToolbarActivity {

    /**
     * Relative page path, appended to the base address returned by HttpFactory.getService.
     */
    private static final String url = "app/videoColect/detail.htm";
    private long videoId;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private WebView mWebView;
    @FieldOption
    private ProgressBar mProgress;
    @FieldOption
    private LoadingView mLoadingView;

    public static void start(Context context, long videoId) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("videoId", videoId);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The default is the field's initial value, 0, when no id was passed.
        videoId = getIntent().getLongExtra("videoId", videoId);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.videoDetail);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // If the network is still down, the error view stays visible and nothing is
                // loaded.
                if (checkNetworkAvailable()) {
                    mLoadingView.setVisibility(View.GONE);
                    loadWebPage();
                }
            }
        });
        if (checkNetworkAvailable()) {
            mLoadingView.setVisibility(View.GONE);
            loadWebPage();
        } else {
            mLoadingView.showError();
        }

    }

    private void loadWebPage() {
        //设置支持javascript脚本
        mWebView.getSettings().setJavaScriptEnabled(true);
        //允许访问文件
        mWebView.getSettings().setAllowFileAccess(true);
        // No cache is used, and clearCache below also wipes earlier content, so each opening
        // fetches the page fresh.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //不保存密码
        mWebView.getSettings().setSavePassword(false);
        //启用DOM存储和WebView数据库
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        //设置应用缓存内容的最大值
        mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        //缓存内容的路径
        String dir = getApplicationContext().getCacheDir().getAbsolutePath();

        mWebView.getSettings().setDatabasePath(dir);
        mWebView.getSettings().setAppCachePath(dir);
        //设置应用缓存API是否可用
        mWebView.getSettings().setAppCacheEnabled(true);
        // Cache and history are cleared before every load, so back navigation inside the page
        // starts empty.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.setHapticFeedbackEnabled(false);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A negative value shows the bar at zero, 100 hides it, and any other value is
                // shown as is; for example, 40 shows the bar at 40.
                if (newProgress < 0) {
                    mProgress.setVisibility(View.VISIBLE);
                    mProgress.setProgress(0);
                    return;
                }
                if (newProgress == 100) {
                    mProgress.setVisibility(View.GONE);
                } else {
                    mProgress.setVisibility(View.VISIBLE);
                    mProgress.setProgress(newProgress);
                }
            }
        });
        mWebView.loadUrl(buildPageUrl());

    }

    private String buildPageUrl() {
        // For example, with videoId 5 and token abc the result is the base plus
        // "app/videoColect/detail.htm?token=abc&id=5".
        StringBuilder sb = new StringBuilder(HttpFactory.getInstance(app).getService());
        sb.append(url);
        String token = AccountManager.getInstance().getToken();
        sb.append("?token=").append(token);
        sb.append("&id=").append(videoId);
        // 日志中隐去token
        Logger.log(sb.toString().replace("token=" + token, "token=***"));
        return sb.toString();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }
}
