/*
 * Shows one illegal-operation car alarm message and lets the user mark the car for supervision or
 * exemption. start pauses the alarm sound and opens the screen with a message id, and loadMessage
 * fetches the detail through MessageApi. A successful fetch fills the views and marks the message
 * read, broadcasting "NOTICE_CONFIRM". The handle button opens a two-choice dialog, then a confirm
 * dialog, then the supervise or exempt request. Either request on success broadcasts
 * "NOTICE_ILLEGALCAR" and closes the screen. Each request keeps its own Subscription, and all of
 * them are released in onDestroy.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.AlarmPlayer;
import app.api.MessageApi;

import app.util.DateUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IllOperation;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.dialog.PublicDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_illealcar)
public class IllegalCarActivity extends BaseToolbarActivity {
    @FieldOption
    public TextView tv_title;

    @FieldOption
    public TextView tv_equipNum;

    @FieldOption
    public TextView tv_carNum;

    @FieldOption
    public TextView tv_time;

    @FieldOption
    public TextView tv_address;

    @FieldOption
    private LoadingView mLoadingView;

    @FieldOption
    private View rl_root;

    @FieldOption(required = true)
    public View iv_return;

    @FieldOption(required = true)
    public ImageView iv_illegal;

    @FieldOption(required = true)
    private TextView btn_handle;

    private long msgId;
    private MessageApi service;
    private IllOperation illOperation;
    private Subscription msgSubscription;
    private Subscription readSubscription;
    private Subscription superviseSubscription;
    private Subscription exemptSubscription;

    /**
     * A negative id returns before the alarm is paused, so nothing changes. Zero and above open
     * the screen.
     */
    public static void start(Context context, long msgId) {
        if (msgId < 0) {
            return;
        }
        // 暂停报警声音
        AlarmPlayer.getInstance(context).pause();
        Intent intent = new Intent(context, IllegalCarActivity.class);
        intent.putExtra("msgId", msgId);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // A missing extra reads as 0.
        msgId = getIntent().getLongExtra("msgId", 0);
        service = HttpFactory.getInstance(app).create(MessageApi.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.illegalOperatCarAlarm);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();

                    loadMessage();
                }
            }
        });
        // Without a network the error view is shown at once; its retry listener loads again once
        // the network is back.
        if (checkNetworkAvailable()) {
            loadMessage();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The ll_dd view and the button both open the same handling dialog.
            case R.id.ll_dd:
            case R.id.btn_handle:
                showHandleDialog();
                break;

            case R.id.iv_return:
                finish();
                break;

            case R.id.iv_illegal:
                // The preview gets a one-item list with the original picture, opened at index 0.
                ArrayList<String> photos = new ArrayList<>();
                photos.add(illOperation.originalPic);
                PhotoPreviewActivity.launch(mContext, photos, 0, false);
                break;
        }
    }

    private void showHandleDialog() {
        // Selection below is matched by comparing the chosen text with these same string
        // resources, so the two must stay identical.
        ArrayList<String> items = new ArrayList<>();// 显示的列表数据
        items.add(getString(R.string.alarmCarToBeMonitored));
        items.add(getString(R.string.alarmSavingVehicles));

        EntrySelectDialog<String> entrySelectDialog = new EntrySelectDialog<>(mContext, items,
                getString(R.string.handle), null);
        entrySelectDialog.setListener(new EntrySelectDialog.EntrySelectListener<String>() {

            @Override
            public void onSelect(String value) {
                Logger.log(value);
                if (getString(R.string.alarmCarToBeMonitored).equals(value)) {
                    showSuperviseDialog();
                } else if (getString(R.string.alarmSavingVehicles).equals(value)) {
                    showExemptDialog();
                }
            }
        });
        entrySelectDialog.show();
    }

    public void showSuperviseDialog() {
        // The confirm dialog is cancelled before superviseCar runs, so the progress dialog shown
        // in onStart is not layered under it.
        PublicDialog dialog = new PublicDialog(mContext, R.string.superviseDesc);
        dialog.setListener(new PublicDialog.OnConfirmListener() {
            @Override
            public void onConfirm(PublicDialog dialog) {
                dialog.cancel();
                superviseCar();
            }
        });
        dialog.show();
    }

    public void showExemptDialog() {
        // Same flow as showSuperviseDialog, using the exempt text and exemptCar.
        PublicDialog dialog = new PublicDialog(mContext, R.string.exemptDesc);
        dialog.setListener(new PublicDialog.OnConfirmListener() {
            @Override
            public void onConfirm(PublicDialog dialog) {
                dialog.cancel();
                exemptCar();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing drops any pending result, so no callback touches views after destruction.
        if (readSubscription != null) {
            readSubscription.unsubscribe();
        }
        if (msgSubscription != null) {
            msgSubscription.unsubscribe();
        }
        if (superviseSubscription != null) {
            superviseSubscription.unsubscribe();
        }
        if (exemptSubscription != null) {
            exemptSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * 请求消息数据
     */
    private void loadMessage() {
        // Runs on the io scheduler with results on the main thread. Errors and non-success
        // responses both end on the error view, whose retry calls this method again.
        msgSubscription = service.getIllOperationDetail(msgId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<IllOperation>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e);
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(HttpResult<IllOperation> result) {
                        handleResult(result);
                    }

                    public void handleResult(HttpResult<IllOperation> result) {
                        if (result == null) {
                            mLoadingView.showError();
                            return;
                        }
                        // Code 0 with data is success. The content area is shown, and the detail
                        // is stored for the click handlers and the supervise and exempt requests.
                        if (result.code == 0 && result.data != null) {
                            rl_root.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);

                            illOperation = result.data;
                            showDetails();
                        } else {
                            // The server message is shown as a toast, and the error view offers
                            // retry.
                            showShortToast(result.msg);
                            mLoadingView.showError();
                        }
                    }
                });
    }

    private void showDetails() {
        if (illOperation == null) return;

        tv_equipNum.setText(illOperation.devno);
        tv_carNum.setText(illOperation.carno);
        // Shows the device's current date and time, not a time taken from illOperation.
        tv_time.setText(DateUtils.getCurrentDateTime());
        tv_address.setText(illOperation.address);
        // When isExempt is 1 the button is hidden but still takes its layout space, because
        // INVISIBLE is used rather than GONE.
        btn_handle.setVisibility(illOperation.isExempt == 1 ? View.INVISIBLE : View.VISIBLE);
        Glide.with(mContext).load(illOperation.originalPic)//大图
                .fitCenter()
                .error(R.mipmap.ic_load_error)
                .placeholder(R.mipmap.ic_loading)
                .into(iv_illegal);

        // 标为已读
        markAsRead();
    }


    /**
     * 标为已读
     */
    private void markAsRead() {
        // Only a flag of 0 sends the request. A successful reply sets it to 1, so showing the
        // details again does not resend.
        if (illOperation.flag != 0) return;
        // Cancels an earlier mark-read call so that at most one is pending.
        if (readSubscription != null) {
            readSubscription.unsubscribe();
        }

        readSubscription = service.setMsgRead(msgId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {

                    @Override
                    public void onCompleted() {

                    }

                    // Failures are ignored: the flag stays 0 and no broadcast is sent.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(HttpResult<String> result) {
                        handleResult(result);
                    }

                    public void handleResult(HttpResult<String> result) {
                        if (result != null && result.code == 0) {
                            illOperation.flag = 1;

                            // 通知消息ui更新
                            Intent intent = new Intent("NOTICE_CONFIRM");
                            // The broadcast carries the message id as a long under "MsgBeanId".
                            intent.putExtra("MsgBeanId", msgId);
                            sendBroadcast(intent);
                        }
                    }
                });
    }

    /**
     * 待监管
     */
    private void superviseCar() {
        // Needs loaded details with a car number; otherwise the request is not made and no
        // progress dialog appears.
        if (illOperation == null || illOperation.carno == null) return;
        if (superviseSubscription != null) {
            superviseSubscription.unsubscribe();
        }
        superviseSubscription = service.getToBeSupervisedCarno(illOperation.carno)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {

                    // onStart runs on the thread that calls subscribe, here the main thread, so
                    // the progress dialog can be shown directly.
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        // The dialog is dismissed on both completion and error. On success onNext
                        // has already called finish by then.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        showShortToastRes(R.string.carSuperviseError);
                    }

                    @Override
                    public void onNext(HttpResult<String> result) {
                        handleResult(result);
                    }

                    public void handleResult(HttpResult<String> result) {
                        if (result != null) {
                            if (result.code == 0) {
                                showShortToastRes(R.string.carSuperviseSuccess);
                                // After a successful supervise or exempt request isExempt is set
                                // to 1 and the button is hidden.
                                illOperation.isExempt = 1;
                                btn_handle.setVisibility(View.INVISIBLE);
                                // 通知消息ui更新
                                sendBroadcast(new Intent("NOTICE_ILLEGALCAR"));
                                finish();
                            } else {
                                // A non-zero code keeps the screen open with the button still
                                // visible, so the user can try again.
                                showShortToast(result.msg);
                            }
                        } else {
                            showShortToastRes(R.string.carSuperviseError);
                        }
                    }
                });
    }


    /**
     * 待豁免
     */
    private void exemptCar() {
        // Same guard and cancel-then-resubscribe order as superviseCar.
        if (illOperation == null || illOperation.carno == null) return;
        if (exemptSubscription != null) {
            exemptSubscription.unsubscribe();
        }
        exemptSubscription = service.exemptCarno(illOperation.carno)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        showShortToastRes(R.string.carExemptError);
                    }

                    @Override
                    public void onNext(HttpResult<String> result) {
                        handleResult(result);
                    }

                    public void handleResult(HttpResult<String> result) {
                        if (result != null) {
                            if (result.code == 0) {
                                showShortToastRes(R.string.carExemptSuccess);
                                // The outcome matches superviseCar: on success the button is
                                // hidden, "NOTICE_ILLEGALCAR" is broadcast and the screen closes.
                                illOperation.isExempt = 1;
                                btn_handle.setVisibility(View.INVISIBLE);
                                // 通知消息ui更新
                                sendBroadcast(new Intent("NOTICE_ILLEGALCAR"));
                                finish();
                            } else {
                                // The server's message is shown as a toast and the screen stays
                                // open with the button visible.
                                showShortToast(result.msg);
                            }
                        } else {
                            showShortToastRes(R.string.carExemptError);
                        }
                    }
                });
    }
}
