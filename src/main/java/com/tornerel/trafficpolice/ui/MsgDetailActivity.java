/*
 * Shows one police notice fetched by id and lets the user confirm it as read. initAfterViews loads
 * the detail when the network is available, and the loading view shows an error otherwise or when
 * the load fails. A successful load stores msgBean and fills the views. The confirm button pauses
 * the alarm sound and, for an unread message, posts a read request. On success the local copy is
 * marked read, the button is hidden and a NOTICE_CONFIRM broadcast carries the message id. Each
 * request keeps its own subscription, and onDestroy cancels both.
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
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.MsgBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

@PageConfig(priority = R.layout.activity_msg_detail)
public class MsgDetailActivity extends BaseToolbarActivity {
    public static void start(Context context, long msgId) {
        // A non-positive id launches nothing.
        if (msgId <= 0) {
            return;
        }
        Intent intent = new Intent(context, MsgDetailActivity.class);
        intent.putExtra("msgId", msgId);
        context.startActivity(intent);
    }

    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_time;
    @FieldOption
    private TextView tv_content;
    @FieldOption(required = true)
    private View tv_confirm;
    @FieldOption
    private View ll_content;
    @FieldOption
    private LoadingView mLoadingView;

    private Subscription msgSubscription;
    private Subscription readSubscription;
    private long msgId;
    /**
     * Stays null until the detail loads; the confirm click does nothing while it is null.
     */
    private MsgBean msgBean;
    private MessageApi service;

    @Override
    protected void initData(Bundle savedInstanceState) {
        msgId = getIntent().getLongExtra("msgId", 0L);
        service = HttpFactory.getInstance(app).create(MessageApi.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.policeMsgNotice);

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // A retry happens only when the network check passes; the loading view returns to
                // its loading state before the request.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadDetail();
                }
            }
        });

        if (checkNetworkAvailable()) {
            loadDetail();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return: {
                finish();
            } break;

            case R.id.tv_confirm: {
                if (msgBean == null) {
                    return;
                }

                // The alarm is paused before the network check, so the sound stops even when
                // offline and no read request is sent.
                AlarmPlayer.getInstance(mContext).pause();

                if (checkNetworkAvailable()) {
                    confirmRead();
                }
            } break;
        }
    }

    @Override
    protected void onDestroy() {
        if (readSubscription != null) {
            readSubscription.unsubscribe();
        }

        if (msgSubscription != null) {
            msgSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void loadDetail() {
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
                    public void onNext(HttpResult<MsgBean> httpResult) {
                        handleResult(httpResult);
                    }

                    public void handleResult(HttpResult<MsgBean> httpResult) {
                        // A null response is shown as an error, like a failed request.
                        if (httpResult == null) {
                            mLoadingView.showError();
                            return;
                        }

                        // A non-zero code or missing data shows the server's message and leaves
                        // the content hidden behind the error view.
                        if (httpResult.code != 0 || httpResult.data == null) {
                            showShortToast(httpResult.msg);
                            mLoadingView.showError();
                            return;
                        }

                        ll_content.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                        msgBean = httpResult.data;
                        showDetail();
                    }
                });
    }

    private void showDetail() {
        // createTime is formatted as milliseconds into a full date and time.
        tv_time.setText(DateUtils.formatMillis("yyyy-MM-dd HH:mm:ss", msgBean.createTime));
        tv_content.setText(msgBean.content);
        // The confirm button is shown only for flag 0 (unread). INVISIBLE keeps its space in the
        // layout.
        tv_confirm.setVisibility(msgBean.flag == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void confirmRead() {
        // A message already marked read is not sent again.
        if (msgBean.flag != 0) {
            return;
        }

        // A second tap cancels the earlier read request before starting a new one.
        if (readSubscription != null) {
            readSubscription.unsubscribe();
        }

        readSubscription = service.setMsgRead(msgBean.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    @Override
                    public void onCompleted() {
                        // The progress dialog opened in onStart is closed on both completion and
                        // error.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        showShortToastRes(R.string.commitError2);
                    }

                    @Override
                    public void onNext(HttpResult<String> httpResult) {
                        handleResult(httpResult);
                    }

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    public void handleResult(HttpResult<String> result) {
                        if (result == null) {
                            // A null result does nothing beyond the dialog being dismissed.
                            return;
                        }

                        if (result.code == 0) {
                            // Setting flag to 1 makes later confirm taps return early in
                            // confirmRead.
                            msgBean.flag = 1;
                            tv_confirm.setVisibility(View.INVISIBLE);
                            Intent intent = new Intent("NOTICE_CONFIRM");
                            intent.putExtra("MsgBeanId", msgBean.id);
                            sendBroadcast(intent);
                        } else {
                            showShortToast(result.msg);
                        }
                    }
                });
    }
}
