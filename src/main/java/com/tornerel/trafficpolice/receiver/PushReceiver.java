/*
 * Handles push broadcasts. Message and notification arrivals are parsed for a numeric type,
 * tallied in static counters and re-broadcast inside the app as MSG_NOTIFICATION carrying that
 * type. Custom messages also raise a local notification. A tap on a push notification, or the
 * app's own NOTIFICATION_OPEN broadcast, launches HomeActivity when AccountManager holds a token
 * and WelcomeActivity otherwise. The counters are static because Android creates a new receiver
 * for each broadcast, so they add up for the life of the process.
 */
package com.tornerel.trafficpolice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.GsonHelper;
import app.util.Logger;
import app.util.NotificationHelper;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.bean.NoticeMsg;
import com.tornerel.trafficpolice.ui.WelcomeActivity;
import com.tornerel.trafficpolice.ui.home.HomeActivity;

public class PushReceiver extends BroadcastReceiver {

    /**
     * Running tallies for each message type, changed only by parseMsgType; nothing here resets
     * them.
     */
    public static int type101Count = 0, type100Count = 0;
    public static int otherMsgCount=0;

    private static final String packageName = "com.tornerel.trafficpolice";

    private int defaultIcon = R.mipmap.ic_launcher;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }


        // For MESSAGE_RECEIVED the type is counted and announced, then showNotification builds the
        // visible notification from the extras.
        if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            int msgType = parseMsgType(intent);

            Intent imIntent = new Intent("MSG_NOTIFICATION");
            // setPackage limits the broadcast to this app's own receivers.
            imIntent.setPackage(packageName);
            imIntent.putExtra("msgType", msgType);
            context.sendBroadcast(imIntent);

            showNotification(context, intent.getExtras());

        }

        // This check is separate from the one above, but a MESSAGE_RECEIVED intent matches none of
        // this chain's actions, so it is handled only once.
        if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Logger.log("ACTION_NOTIFICATION_RECEIVED");

            int msgType = parseMsgType(intent);
            Intent imIntent = new Intent("MSG_NOTIFICATION");
            imIntent.setPackage(packageName);
            imIntent.putExtra("msgType", msgType);
            context.sendBroadcast(imIntent);


        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Logger.log("用户点击打开了通知");
            // Only a non-null token is required here, so an empty token still routes to
            // HomeActivity, whereas showNotification also rejects empty tokens.
            if (AccountManager.getInstance() != null && AccountManager.getInstance().getToken() != null) {
                Logger.log("receive to MainActivity");
                Intent startIntent = new Intent(context, HomeActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtra("msgFlag", 0);
                context.startActivity(startIntent);
            } else {
                Logger.log("receive to welcome");
                Intent startIntent = new Intent(context, WelcomeActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);

            }
        } else if ("NOTIFICATION_OPEN".equals(intent.getAction())) {
            // The NoticeMsg is passed on to HomeActivity only for signed-in users; WelcomeActivity
            // is started without it.
            NoticeMsg noticeMsg = (NoticeMsg) intent.getSerializableExtra("noticeMsg");
            Intent i;
            if (AccountManager.getInstance() != null && AccountManager.getInstance().getToken() != null) {
                Logger.log("receive to MainActivity" + noticeMsg);
                i = new Intent(context, HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("noticeMsg", noticeMsg);
            } else {
                Logger.log("receive to welcome");
                i = new Intent(context, WelcomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(i);
        }
    }


    /**
     * Parses the JSON extra into a NoticeMsg and returns its type, bumping exactly one counter per
     * call. For example, type 101 increments type101Count and returns 101, while a missing bundle
     * or a null parse result counts as other and returns 0.
     */
    public int parseMsgType(Intent intent){
        Bundle bundle = intent.getExtras();
        NoticeMsg noticeMsg = bundle == null ? null : GsonHelper.parseObject(bundle.getString("cn.jpush.android.EXTRA"), NoticeMsg.class);
        if(noticeMsg == null){
            otherMsgCount += 1;
            return 0;
        }
        if(noticeMsg.type == 100){
            type100Count += 1;
        }else if(noticeMsg.type == 101){
            type101Count += 1;
        }else{
            otherMsgCount += 1;
        }
        return noticeMsg.type;
    }



    //展示通知栏信息
    private void showNotification(Context context, Bundle message) {
        // Does nothing without extras or without a non-empty token; otherwise hands the title,
        // body and raw extra JSON to NotificationHelper.
        if (message == null) {
            return;
        }
        if (AccountManager.getInstance() == null || TextUtils.isEmpty(AccountManager.getInstance().getToken())) {
            return;
        }
        String msg = message.getString("cn.jpush.android.MESSAGE");
        String title = message.getString("cn.jpush.android.TITLE");
        String extraJson = message.getString("cn.jpush.android.EXTRA");
        new NotificationHelper(context).showNotification(title, msg, extraJson, true);

        Logger.log("extras " + extraJson+"   title "+title+" content "+msg);
    }

}
