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

import eq.j_2;
import eq.k_2;
import et.a_2;
import ff.c_2;

import java.util.HashMap;

/**
 * Holds the context for toasts, broadcasts and starting ListActivity. It keeps each request's
 * handle so unsubscribeAll can call b_() on it.
 */
public class ParkingPresenter {

    Context context;
    private MessageApi api;
    private ParkingApi smartParkingApi;

    private k_2 msgSubscription;
    private k_2 confirmSubscription;
    private k_2 checkSubscription;

    public ParkingPresenter(App app, Context context) {
        this.context = context;
        api = HttpFactory.getInstance(app).create(MessageApi.class);
        smartParkingApi = HttpFactory.getInstance(app).createSmartParking(ParkingApi.class);
    }

    public void checkPermission() {
        HashMap<String, Object> body = new HashMap<>();
        // Registration is checked by the signed-in account's phone number.
        body.put("phone", AccountManager.getInstance().getAccount().phone);

        checkSubscription = smartParkingApi.isRegistered(body).d(c_2.e())
                .a(a_2.a())
                .b(new j_2<HttpResult<Integer>>() {
                    @Override
                    public void a_(HttpResult<Integer> result) {
                        Integer data = result.data;
                        // A data value of 1 opens the list only when the account also holds
                        // PARKING_COLLECT; any other value shows the permission toast.
                        if (result.data == 1) {
                            if (AccountManager.getInstance().checkPermission(context, "PARKING_COLLECT")) {
                                ListActivity.start(context);
                            }
                        } else {
                            Toast.makeText(context, R.string.permission, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void a(Throwable e) {
                        // Any Throwable from the check shows this generic message.
                        Toast.makeText(context, "未知错误，技术人员正在修复,请稍后在试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void i_() {
                    }
                });
    }

    public void loadMessage(long id) {
        msgSubscription = api.getMsgDetail(id).d(c_2.e())
                .a(a_2.a())
                .b(new j_2<HttpResult<MsgBean>>() {
                    @Override
                    public void a_(HttpResult<MsgBean> result) {
                        // Only code 0 with non-null data goes on to confirmation.
                        if (result != null && result.code == 0 && result.data != null) {
                            // 将消息置为已读
                            confirmMessage(result.data);
                        }
                    }

                    @Override
                    public void a(Throwable e) {
                        // A Throwable here is only logged.
                        Logger.logError(e);
                    }

                    @Override
                    public void i_() {

                    }
                });
    }

    private void confirmMessage(final MsgBean messageConfirm) {
        // A non-zero flag marks the message as already read, so no request is sent.
        if (messageConfirm.flag != 0) {
            return;
        }
        if (confirmSubscription != null) {
            // b_() is called on the previous confirmation handle before a new one is stored.
            confirmSubscription.b_();
        }
        confirmSubscription = api.setMsgRead(messageConfirm.id).d(c_2.e())
                .a(a_2.a())
                .b(new j_2<HttpResult<String>>() {
                    @Override
                    public void a_(HttpResult<String> result) {
                        if (result != null && result.code == 0) {
                            // The flag is set on the caller's MsgBean. NOTICE_CONFIRM carries
                            // MsgBeanId so other screens can update their copy.
                            messageConfirm.flag = 1;
                            // 广播消息已读
                            Intent intent = new Intent("NOTICE_CONFIRM");
                            intent.putExtra("MsgBeanId", messageConfirm.id);
                            context.sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void a(Throwable e) {

                    }

                    @Override
                    public void i_() {

                    }
                });
    }


    public void unsubscribeAll() {
        // The handles are not cleared, so a later call reaches the same ones again.
        if (msgSubscription != null) {
            msgSubscription.b_();
        }

        if (confirmSubscription != null) {
            confirmSubscription.b_();
        }

        if (checkSubscription != null) {
            checkSubscription.b_();
        }
    }
}
