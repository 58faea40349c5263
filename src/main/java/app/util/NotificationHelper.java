/*
 * Posts push notifications for the app and checks whether notifications are allowed.
 * showNotification parses the JSON payload into a NoticeMsg, may start the alarm sound, and then
 * builds the notification either on the channel made by createChannel (API 26+) or through
 * NotificationCompat. In both branches it attaches a broadcast to PushReceiver that carries the
 * NoticeMsg. The NotificationManager is looked up lazily and cached per instance, and
 * areNotificationsEnabled2 is static and needs no instance.
 */
package app.util;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import app.api.AlarmPlayer;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.NoticeMsg;
import com.tornerel.trafficpolice.http.JsonUtil;
import com.tornerel.trafficpolice.receiver.PushReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationHelper extends ContextWrapper {

    /**
     * Channel id shared by createChannel and buildO26Notification; both must use the same value
     * for notifications to appear on API 26+.
     */
    private static final String CHANNEL_ID = "channel_1";
    private static final String CHANNEL_NAME = "channel_name_1";

    private NotificationManager notificationManager;
    /**
     * The base context, kept for the builders and AlarmPlayer; the intents use the wrapper itself
     * as their context.
     */
    private final Context context;

    public NotificationHelper(Context base) {
        super(base);
        context = base;
    }

    /**
     * Names looked up by reflection on AppOpsManager, used by areNotificationsEnabled2 on API 19
     * to 23.
     */
    private static final String OP_POST_NOTIFICATION_FIELD = "OP_POST_NOTIFICATION";
    private static final String OP_CHECK_METHOD = "checkOpNoThrow";

    /**
     * 判断通知权限是否打开
     *
     * @param context 上下文
     * @return true为打开了通知权限
     */
    public static boolean areNotificationsEnabled2(Context context) {
        // API 24+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            return manager.areNotificationsEnabled();
        }
        // API 19+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) context

                    .getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class appOpsClass = null;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod(OP_CHECK_METHOD, Integer.TYPE, Integer.TYPE,
                        String.class);
                // The static field is read with get(Integer.class); for a static field the object
                // argument is ignored.
                Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION_FIELD);

                int value = (Integer) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; any reflection failure falls through to
                // false, and below API 19 the method always reports true.
                return ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return true;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        // Creating an existing channel id again does not add a second channel, so showNotification
        // can call this on every notification.
        getNotificationManager().createNotificationChannel(notificationChannel);
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            // Fetched on first use and reused for later notifications.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification.Builder buildO26Notification(String title, String
            content) {
        return new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher);
    }

    private NotificationCompat.Builder buildCompatNotification(String title, String content) {
        // Builder without a channel id, used only below API 26.
        return new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher);
    }

    public void showNotification(String title, String content, String jsonBean, boolean isCancel) {
        Notification notification;
        // When fromJson yields null, nothing is shown and no sound plays.
        NoticeMsg noticeMsg = JsonUtil.fromJson(jsonBean, NoticeMsg.class);
        if (noticeMsg == null) {
            return;
        }
        // The alarm plays only for sound "police" with a type other than 103, and it starts before
        // the notification is built.
        if ("police".equals(noticeMsg.sound)) {
            if (noticeMsg.type != 103) {
                AlarmPlayer.getInstance(context).play();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
            Notification.Builder builder = buildO26Notification(title, content);
            if (isCancel) {
                builder.setAutoCancel(true);
            } else {
                builder.setAutoCancel(false);
            }
            // Tapping sends a NOTIFICATION_OPEN broadcast to PushReceiver with the parsed
            // NoticeMsg as extra "noticeMsg".
            Intent intent = new Intent(this, PushReceiver.class);
            intent.setAction("NOTIFICATION_OPEN");
            intent.putExtra("noticeMsg", noticeMsg);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code comes from the current time cast to int, so notifications posted in
            // different milliseconds get separate PendingIntents instead of FLAG_UPDATE_CURRENT
            // overwriting an earlier one's extras.
            builder.setContentIntent(PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            notification = builder.build();
        } else {
            // Same setup as the branch above, built through NotificationCompat.
            NotificationCompat.Builder builder = buildCompatNotification(title, content);
            if (isCancel) {
                builder.setAutoCancel(true);
            } else {
                builder.setAutoCancel(false);
            }
            Intent intent = new Intent(this, PushReceiver.class);
            intent.setAction("NOTIFICATION_OPEN");
            intent.putExtra("noticeMsg", noticeMsg);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            notification = builder.build();
        }
        // A time-based id means each call posts a new notification rather than replacing the
        // previous one.
        int notifyId = (int) System.currentTimeMillis();
        getNotificationManager().notify(notifyId, notification);
    }
}
