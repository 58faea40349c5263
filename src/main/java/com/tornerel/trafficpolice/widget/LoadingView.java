/*
 * Builds a centred spinner over a message and switches them by state; the state also decides what
 * a tap does. The public show methods all go through show, which sets the state's content and
 * makes the view visible. The constructor uses showState alone, so it prepares the loading content
 * without changing visibility. Hiding the view is left to the caller.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stands in for a page or list while its data is not shown: a spinner while loading, or a message
 * for an error, an empty result or a missing permission. Each show call also makes the view
 * visible. Only in the error state does a tap reach the OnRetryListener.
 */
public class LoadingView extends LinearLayout implements View.OnClickListener {

    private static final int STATE_LOADING = 0;
    private static final int STATE_ERROR = 1;
    private static final int STATE_EMPTY = 2;
    private static final int STATE_PERMISSION = 3;

    private ProgressBar progressBar;
    private TextView tv_message;
    /**
     * Starts as loading, matching what the constructor shows.
     */
    private int state = STATE_LOADING;
    private OnRetryListener retryListener;

    public interface OnRetryListener {
        void onRetry();
    }

    public LoadingView(Context context) {
        super(context);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tv_message = new TextView(context);
        tv_message.setGravity(Gravity.CENTER);
        tv_message.setTextColor(Color.GRAY);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        tv_message.setPadding(padding, padding, padding, padding);
        addView(tv_message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The whole view takes the click, so a tap anywhere on it counts; onClick ignores it
        // outside the error state.
        setOnClickListener(this);
        // The visibility set in XML is left alone; only the loading content is prepared here.
        showState(STATE_LOADING, "加载中…");
    }

    public void showLoading() {
        show(STATE_LOADING, "加载中…");
    }

    public void showError() {
        show(STATE_ERROR, "加载失败，点击重试");
    }

    public void showEmpty() {
        show(STATE_EMPTY, "暂无数据");
    }

    public void showPermission() {
        show(STATE_PERMISSION, "暂无权限查看");
    }

    /**
     * Shows the empty state with this text once; a later showEmpty shows the default text again.
     * A null or empty text shows the default.
     */
    public void setEmptyState(String text) {
        // setEmptyState("无记录") shows that text, while setEmptyState("") or null falls back to
        // 暂无数据.
        if (TextUtils.isEmpty(text)) {
            showEmpty();
        } else {
            show(STATE_EMPTY, text);
        }
    }

    public void setEmptyState(int resId) {
        // Resolves the string resource and then follows the same rule; an unknown id throws from
        // getString.
        setEmptyState(getResources().getString(resId));
    }

    public void setOnRetryListener(OnRetryListener listener) {
        this.retryListener = listener;
    }

    private void show(int state, String text) {
        showState(state, text);
        setVisibility(VISIBLE);
    }

    private void showState(int state, String text) {
        this.state = state;
        // The spinner shows only while loading; the message is shown in every state.
        progressBar.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
        tv_message.setText(text);
    }

    @Override
    public void onClick(View v) {
        // A retry listener set while an error is showing works at once; without one, the tap does
        // nothing.
        if (state == STATE_ERROR && retryListener != null) {
            retryListener.onRetry();
        }
    }
}
