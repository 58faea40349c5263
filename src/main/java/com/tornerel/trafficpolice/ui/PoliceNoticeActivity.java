/*
 * Shows one notice, chosen by id, and lets the officer acknowledge it in two steps: first read,
 * then complete. start passes the id as "msgId"; initData reads it and builds the MessageApi
 * service. initAfterViews loads the detail when the network is up, and otherwise shows the error
 * view, whose retry loads it again. The loaded MsgBean is kept in msgBean; showMsg sets up the
 * confirm button from its flag and state fields. Each confirm tap pauses the alarm sound and sends
 * the read or complete request. On success the request updates msgBean in place and broadcasts
 * NOTICE_CONFIRM or NOTICE_COMPLETE with the id. Both subscriptions are cancelled in onDestroy.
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
 * 通知详情
 */
@PageConfig(priority = R.layout.activity_police_notice)
public class PoliceNoticeActivity extends BaseToolbarActivity {
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_time;
    @FieldOption
    private View ll_content;
    @FieldOption
    private TextView tv_content;
    @FieldOption(required = true)
    private TextView tv_confirm;
    @FieldOption
    private LoadingView mLoadingView;

    private MessageApi service;
    /**
     * Kept so that onDestroy can stop a pending detail request before its callbacks touch views on
     * a destroyed screen.
     */
    private Subscription msgSubscription;
    private Subscription readSubscription;
    /**
     * Null until a detail request succeeds, and the confirm button is ignored until then. In this
     * code, flag 0 means not yet read, and state 1 means already completed.
     */
    private MsgBean msgBean;
    /**
     * Defaults to 0 when the intent has no "msgId"; the detail request is then still sent with id
     * 0.
     */
    private long msgId;

    public static void start(Context context, long msgId) {
        Intent intent = new Intent(context, PoliceNoticeActivity.class);
        intent.putExtra("msgId", msgId);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        msgId = getIntent().getLongExtra("msgId", 0);
        service = HttpFactory.getInstance(app).create(MessageApi.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.policeTaskNotice);
        // Retry does nothing while the network is down, so the error view stays until the user
        // taps again with a connection.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadMsg();
                }
            }
        });

        if (checkNetworkAvailable()) {
            loadMsg();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_confirm:
                // Taps before the detail has loaded are dropped, so the confirm methods can rely
                // on msgBean being set.
                if (msgBean == null) return;
                // 暂停声音播放
                AlarmPlayer.getInstance(mContext).pause();
                // With no network no request is sent, but the alarm has already been paused.
                if (checkNetworkAvailable()) {
                    // flag 0 sends the read confirmation. Any other flag sends the completion, and
                    // confirmComplete itself returns early when state is already 1.
                    if (msgBean.flag == 0) {
                        confirmRead();
                    } else {
                        confirmComplete();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Both subscriptions are released here, so a pending load or confirm delivers nothing
        // after the activity is gone.
        if (msgSubscription != null)
            msgSubscription.unsubscribe();
        if (readSubscription != null)
            readSubscription.unsubscribe();
        super.onDestroy();
    }

    // 通知详情
    private void loadMsg() {
        // The request runs on the io scheduler and its callbacks run on the main thread, so the
        // handlers can update views. The raw Subscriber receives an Object, which is cast to
        // HttpResult.
        msgSubscription = service.getMsgDetail(msgId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(e);
                mLoadingView.showError();
            }

            @Override
            public void onNext(Object bean) {
                handleResult((HttpResult) bean);
            }

            private void handleResult(HttpResult<MsgBean> bean) {
                if (bean != null) {
                    // A reply counts as success only with code 0 and non-null data. Otherwise the
                    // server's msg is toasted and the error view is shown, which lets the user
                    // retry.
                    if (bean.code == 0 && bean.data != null) {
                        ll_content.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                        msgBean = bean.data;
                        showMsg();
                    } else {
                        showShortToast(bean.msg);
                        mLoadingView.showError();
                    }
                } else {
                    mLoadingView.showError();
                }
            }
        });
    }

    // 显示通知
    private void showMsg() {
        // createTime is taken as epoch milliseconds and shown to the second.
        tv_time.setText(DateUtils.formatMillis("yyyy-MM-dd HH:mm:ss", msgBean.createTime));
        tv_content.setText(msgBean.content);

        // There are three button states. flag 0 leaves the button visible with its layout label. A
        // nonzero flag with state 1 hides it; INVISIBLE still keeps its space. A nonzero flag with
        // any other state relabels it "complete" and shows it.
        if (msgBean.flag == 0) {
            tv_confirm.setVisibility(View.VISIBLE);
        } else {
            if (msgBean.state == 1) {// 已处理 隐藏按钮
                tv_confirm.setVisibility(View.INVISIBLE);
            } else { // 处未完成 可点击button
                tv_confirm.setText(R.string.complete);
                tv_confirm.setVisibility(View.VISIBLE);
            }
        }
    }

    // 确认已读
    private void confirmRead() {
        // The guard keeps this request to unread notices, even if it is called out of turn.
        if (msgBean == null || msgBean.flag != 0) {
            return;
        }

        // Both confirm actions share readSubscription. Any earlier request is passed to
        // unsubscribe() before the field is replaced, so only the latest is kept.
        if (readSubscription != null)
            readSubscription.unsubscribe();

        readSubscription = service.setMsgRead(msgBean.id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
                // The progress dialog opened in onStart is closed both here and in onError, so it
                // closes whether the request finishes or fails.
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                showShortToastRes(R.string.commitError2);
            }

            @Override
            public void onNext(Object result) {
                handleResult((HttpResult) result);
            }

            @Override
            public void onStart() {
                showProgressDialog();
            }

            private void handleResult(HttpResult<String> result) {
                if (result != null) {
                    if (result.code == 0) {
                        // Setting flag to 1 and relabelling the button means the next tap goes to
                        // confirmComplete, without reloading the notice. The broadcast carries the
                        // id so that any registered receiver can update its copy.
                        msgBean.flag = 1;
                        tv_confirm.setText(R.string.complete);
                        Intent intent = new Intent("NOTICE_CONFIRM");
                        intent.putExtra("MsgBeanId", msgBean.id);
                        sendBroadcast(intent);
                    } else {
                        // A nonzero code leaves flag at 0, so the same button retries the read
                        // confirmation.
                        showShortToast(result.msg);
                    }
                }
            }
        });

    }

    // 确认完成
    private void confirmComplete() {
        // Runs only for a notice that is already read and not yet completed.
        if (msgBean == null || msgBean.flag == 0 || msgBean.state == 1) {
            return;
        }

        if (readSubscription != null)
            readSubscription.unsubscribe();

        readSubscription = service.finishPoliceCall(msgBean.id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                showShortToastRes(R.string.commitError2);
            }

            @Override
            public void onNext(Object result) {
                handleResult((HttpResult) result);
            }

            @Override
            public void onStart() {
                showProgressDialog();
            }

            private void handleResult(HttpResult<String> result) {
                if (result != null) {
                    if (result.code == 0) {
                        msgBean.flag = 1; // 确认已读
                        // Setting both fields makes the onClick and confirmComplete guards treat
                        // the notice as finished; the button is then hidden, so it can't be sent
                        // again.
                        msgBean.state = 1; // 确认完成
                        tv_confirm.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent("NOTICE_COMPLETE");
                        intent.putExtra("MsgBeanId", msgBean.id);
                        sendBroadcast(intent);
                    } else {
                        showShortToast(result.msg);
                    }
                }
            }
        });
    }
}
