/*
 * Shows one system message fetched by id and marks it read on the server. launch rejects
 * non-positive ids and pauses the AlarmPlayer before starting the page, and initData reads the id
 * and builds the MessageApi client. loadMessage fetches the message, and showMessage fills the
 * views and then calls markAsRead. On success markAsRead sets the local flag and broadcasts
 * "NOTICE_CONFIRM" with the message id. Both request subscriptions are released in onDestroy.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.api.AlarmPlayer;
import app.api.MessageApi;

import app.util.DateUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.MsgBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

/**
 * 任务消息详情界面
 */
@PageConfig(priority = R.layout.activity_msg_detail)
public class DutyTaskMsgActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    private View iv_return;

    @FieldOption
    private TextView tv_title;

    @FieldOption
    private TextView tv_time;

    @FieldOption
    private TextView tv_content;

    @FieldOption
    private LoadingView mLoadingView;

    @FieldOption
    private View ll_content;

    @FieldOption(required = true)
    private View tv_confirm;

    private Subscription readSubscription;

    private Subscription msgSubscription;

    private MessageApi service;

    /**
     * Set only by a successful fetch. showMessage and markAsRead read it, so they run only after
     * that fetch.
     */
    private MsgBean msgBean;

    /**
     * Defaults to 0 when the Intent has no "msgId" extra.
     */
    private long msgId;

    public static void launch(Context packageContext, long msgId) {
        // An id of 0 or less returns before the alarm is paused or anything is started.
        if (msgId <= 0) {
            return;
        }
        // Pauses the alarm sound before the message page opens.
        AlarmPlayer.getInstance(packageContext).pause();

        Intent intent = new Intent(packageContext, DutyTaskMsgActivity.class);
        intent.putExtra("msgId", msgId);
        packageContext.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        msgId = getIntent().getLongExtra("msgId", 0);
        service = HttpFactory.getInstance(app).create(MessageApi.class);
    }


    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.systemMsg);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry needs network, and without it the error view stays.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadMessage();
                }
            }
        });

        if (checkNetworkAvailable()) {
            loadMessage();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (readSubscription != null) readSubscription.unsubscribe();
        if (msgSubscription != null) msgSubscription.unsubscribe();
        super.onDestroy();
    }

    private void loadMessage() {
        msgSubscription = service.getMsgDetail(msgId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<MsgBean>>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e);
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(HttpResult<MsgBean> result) {
                        handleResult(result);
                    }

                    // A null result shows the error view without a toast. A non-zero code or
                    // missing data toasts the server's msg and shows the error view, and retry can
                    // load again.
                    protected void handleResult(HttpResult<MsgBean> result) {
                        if (result == null) {
                            mLoadingView.showError();
                            return;
                        }

                        if (result.code == 0 && result.data != null) {
                            ll_content.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            msgBean = result.data;
                            showMessage();
                        } else {
                            showShortToast(result.msg);
                            mLoadingView.showError();
                        }
                    }
                });
    }

    private void showMessage() {
        // createTime is read as epoch milliseconds and shown to the second.
        tv_time.setText(DateUtils.formatMillis("yyyy-MM-dd HH:mm:ss", msgBean.createTime));
        tv_content.setText(msgBean.content);
        // INVISIBLE hides the confirm button but keeps its layout space.
        tv_confirm.setVisibility(View.INVISIBLE);
        markAsRead();
    }

    /**
     * 标记已读
     */
    private void markAsRead() {
        // Only unread messages, flag 0, are sent to the server. Any other flag returns at once, so
        // reopening a read message makes no request.
        if (msgBean.flag != 0) return;
        // Drops any pending read request, so only the latest one can set the flag.
        if (readSubscription != null) readSubscription.unsubscribe();
        readSubscription = service.setMsgRead(msgBean.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(HttpResult<String> result) {
                        handleResult(result);
                    }

                    protected void handleResult(HttpResult<String> result) {
                        // Only code 0 changes state. Failures and errors are ignored, so the flag
                        // stays 0 and no broadcast is sent.
                        if (result != null && result.code == 0) {
                            msgBean.flag = 1;
                            // Receivers of "NOTICE_CONFIRM" get the read message's id under
                            // "MsgBeanId".
                            Intent intent = new Intent("NOTICE_CONFIRM");
                            intent.putExtra("MsgBeanId", msgBean.id);
                            sendBroadcast(intent);
                        }
                    }
                });
    }

}
