/*
 * Toolbar screen hosting a WebView with JavaScript on and caching off. Links are loaded in the
 * same WebView, and a progress bar tracks loading until it reaches 100. Page titles are forwarded
 * to the overridable onPageTitle.
 */
package com.tornerel.trafficpolice.base;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tornerel.trafficpolice.R;

public abstract class BaseWebViewActivity extends BaseToolbarActivity {

    protected WebView mWebView;
    protected ProgressBar mProgressbar;

    @Override
    protected final int getLayoutResId() {
        return R.layout.base_webview;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void bindViews(View view) {
        // Both ids come from base_webview, which getLayoutResId fixes as the page layout.
        mWebView = (WebView) view.findViewById(R.id.mWebview);
        mProgressbar = (ProgressBar) view.findViewById(R.id.mProgressbar);

        mWebView.getSettings().setJavaScriptEnabled(true); // 支持通过JS与webview内容交互
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存

        mWebView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
                view.loadUrl(url);
                return true; //自己处理
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Negative values are ignored and leave the bar as it is.
                if (progress < 0) {
                    return;
                }

                // At 100 the bar is hidden; any value from 0 to 99 shows it and sets its progress,
                // so it reappears on the next load.
                if (progress == 100) {
                    mProgressbar.setVisibility(View.GONE);
                } else {
                    mProgressbar.setVisibility(View.VISIBLE);
                    mProgressbar.setProgress(progress);//设置进度值
                }
            }

            public void onReceivedTitle(WebView view, String title) {
                // Forwarded unchanged; the base onPageTitle does nothing.
                onPageTitle(title);
            }
        });
    }

    /** The title of the page loaded, as the page names it. */
    protected void onPageTitle(String title) {
    }
}
