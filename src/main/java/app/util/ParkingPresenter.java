/*
 * Runs the parking-related network calls on the io scheduler and delivers their results on the
 * Android main thread. checkPermission asks whether the account's phone is registered and opens
 * ListActivity if so. loadMessage fetches a message detail and passes it to confirmMessage, which
 * marks unread messages read on the server and broadcasts NOTICE_CONFIRM. unsubscribeAll cancels
 * whichever of the three requests were started.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.api.MessageApi;
import app.api.ParkingApi;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.bean.MsgBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.Parkingforensics.ListActivity;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.HashMap;

/**
 * Holds the context for toasts, broadcasts and starting ListActivity. It keeps each request's
 * handle so unsubscribeAll can call unsubscribe() on it.
 */
public class ParkingPresenter {

    Context context;
    private MessageApi api;
    private ParkingApi smartParkingApi;

    private Subscription msgSubscription;
    private Subscription confirmSubscription;
    private Subscription checkSubscription;

    public ParkingPresenter(App app, Context context) {
        this.context = context;
        // Two API clients: message calls use the factory's default client, while the registration
        // check uses the createSmartParking one.
        api = HttpFactory.getInstance(app).create(MessageApi.class);
        smartParkingApi = HttpFactory.getInstance(app).createSmartParking(ParkingApi.class);
    }

    public void checkPermission() {
        HashMap<String, Object> body = new HashMap<>();
        // Needs getAccount() to return an account; its phone number is the only request field.
        body.put("phone", AccountManager.getInstance().getAccount().phone);

        // Each call overwrites checkSubscription without unsubscribing the earlier one, so
        // unsubscribeAll can only cancel the latest check.
        checkSubscription = smartParkingApi.isRegistered(body).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<Integer>>() {
                    @Override
                    public void onNext(HttpResult<Integer> result) {
                        Integer data = result.data;
                        // A value of 1 means the phone is registered, but ListActivity still opens
                        // only if the account also holds PARKING_COLLECT; otherwise this callback
                        // shows nothing.
                        if (result.data == 1) {
                            if (AccountManager.getInstance().checkPermission(context, "PARKING_COLLECT")) {
                                ListActivity.start(context);
                            }
                        } else {
                            Toast.makeText(context, R.string.permission, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any network or parsing failure shows the same generic toast.
                        Toast.makeText(context, "未知错误，技术人员正在修复,请稍后在试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    public void loadMessage(long id) {
        msgSubscription = api.getMsgDetail(id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<MsgBean>>() {
                    @Override
                    public void onNext(HttpResult<MsgBean> result) {
                        // Only a code-0 response that carries data goes on; confirmMessage then
                        // decides whether anything needs marking.
                        if (result != null && result.code == 0 && result.data != null) {
                            // 将消息置为已读
                            confirmMessage(result.data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e);
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    private void confirmMessage(final MsgBean messageConfirm) {
        // flag 0 means unread; any other flag makes no request.
        if (messageConfirm.flag != 0) {
            return;
        }
        if (confirmSubscription != null) {
            // unsubscribe() is called on the previous confirmation handle before a new one is
            // stored.
            confirmSubscription.unsubscribe();
        }
        confirmSubscription = api.setMsgRead(messageConfirm.id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        if (result != null && result.code == 0) {
                            // The local bean changes only after the server confirms, and listeners
                            // then learn the id through the NOTICE_CONFIRM broadcast.
                            messageConfirm.flag = 1;
                            // 广播消息已读
                            Intent intent = new Intent("NOTICE_CONFIRM");
                            intent.putExtra("MsgBeanId", messageConfirm.id);
                            context.sendBroadcast(intent);
                        }
                    }

                    // A failure to mark the message read is dropped and the flag stays 0, so a
                    // later loadMessage of the same id requests again if the server still reports
                    // it unread.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }


    /**
     * Each handle is null until its request has started; unsubscribing also stops pending
     * callbacks from touching context.
     */
    public void unsubscribeAll() {
        if (msgSubscription != null) {
            msgSubscription.unsubscribe();
        }

        if (confirmSubscription != null) {
            confirmSubscription.unsubscribe();
        }

        if (checkSubscription != null) {
            checkSubscription.unsubscribe();
        }
    }
}
