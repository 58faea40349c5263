/*
 * Robolectric tests for the officer's messages, checking the home screen counters, notifications,
 * the message centre list and the screen each message type opens. Every message starts as a
 * JsonObject that MessageRoutes.push adds to the backend's "messages" store, and it is then
 * optionally broadcast as a JPush intent. The screens change those same objects through the
 * backend, so the tests read flag, state and handling straight from them after a tap.
 * messageCentre fills the fields centre and list, and tapRow, fromCentre and the later steps of a
 * test use them, so it must run before them.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import backend.MessageRoutes;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;

import cn.jpush.android.api.JPushInterface;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.receiver.PushReceiver;
import com.tornerel.trafficpolice.ui.Parkingforensics.ListActivity;
import com.tornerel.trafficpolice.ui.home.HomeActivity;
import com.tornerel.trafficpolice.ui.home.action.ActionActivity;
import com.tornerel.trafficpolice.ui.home.arrange.ArrangeActivity;
import com.tornerel.trafficpolice.ui.home.message.MessageActivity;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.wheel.WheelView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Messages and push for a signed-in officer (张伟), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    @Rule
    public final Screens s = new Screens();
    /**
     * The message centre opened by messageCentre; it stays null until that runs, and it is reused
     * after a detail screen closes because it stays underneath.
     */
    private MessageActivity centre;
    /**
     * The centre's RecyclerView; the row checks and tapRow scroll and search it.
     */
    private RecyclerView list;

    /**
     * The stand-in pushes a message to 张伟 (stored unread); JPush's receiver hands it on as a
     * broadcast of this action (none when null). Answers the stored message.
     */
    private JsonObject push(String action, String json) throws Exception {
        // The returned extras go onto the broadcast one by one, so PushReceiver reads the message
        // from the intent just as it reads one that JPush delivers.
        Map<String, String> extras = MessageRoutes.push(s.backend, ZHANG, json);
        if (action != null) {
            Intent intent = new Intent(action).addCategory(s.app.getPackageName());
            extras.forEach(intent::putExtra);
            s.app.sendBroadcast(intent);
            // Lets the receiver, the notification and the home counters update before the caller
            // reads them.
            Screens.pump(100);
        }
        // Index 0 is taken as the message just pushed, so the store must list the newest first;
        // the tests that push two messages rely on this.
        return s.backend.store.all("messages").get(0);
    }

    /** The notification that shows this text. */
    private Notification notification(String text) {
        // Scans every notification posted so far and matches EXTRA_TEXT exactly. A miss throws
        // AssertionError, so the test fails naming the text rather than on a null.
        for (Notification n : shadowOf(s.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                return n;
            }
        }
        throw new AssertionError("no notification " + text);
    }

    @Test
    public void aPushCountsRingsNotifiesAndItsTapOpensTheScreenOfItsType() throws Exception {
        // A one-element array lets the create listener hand out the MediaPlayer that the app
        // builds.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        // Every sound source reports a 3000 ms duration and a zero preparation delay, so the
        // player can be asserted as playing at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        s.signIn(ZHANG);
        HomeActivity home = s.start(HomeActivity.class);
        // These counters are static in PushReceiver and carry over between tests, so the test
        // records their starting values and expects exactly one more.
        int others = PushReceiver.otherMsgCount, arranged = PushReceiver.type100Count;

        // A type 3 message with a sound raises the message counter, posts a notification and plays
        // R.raw.trafficpolice.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{type:3,title:'警务消息',content:'明早八点开会',sound:'police'}");
        assertEquals(String.valueOf(others + 1), ((TextView) home.findViewById(R.id.tv_message_count)).getText());
        Notification notice = notification("明早八点开会");
        assertTrue(shadowOf(player[0]).isReallyPlaying());
        assertEquals(R.raw.trafficpolice, shadowOf(player[0]).getSourceResId());
        // Sending the content intent opens HomeActivity first, and HomeActivity then starts the
        // screen for the message's type.
        notice.contentIntent.send();
        s.open(HomeActivity.class);
        s.next(MsgDetailActivity.class);

        // A type 100 push sent as a notification-received action raises the arrange counter
        // instead of the message counter.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{type:100,title:'排班',content:'明日值班'}");
        assertEquals(String.valueOf(arranged + 1), ((TextView) home.findViewById(R.id.tv_arrange_count)).getText());
        // An opened broadcast carrying no extras still starts home, but without a noticeMsg extra.
        s.app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(s.app.getPackageName()));
        assertNull(s.next(HomeActivity.class).getSerializableExtra("noticeMsg"));

        // Maps each message type to the screen its notification opens; type 3 was already covered
        // above.
        Object[][] screens = {{1, SpecialCarNoticeActivity.class}, {2, PoliceNoticeActivity.class},
            {4, IllegalCarActivity.class}, {100, ArrangeActivity.class}, {101, ActionActivity.class},
            {103, ListActivity.class}};
        for (Object[] screen : screens) {
            push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{type:" + screen[0] + ",title:'消息',content:'内容" + screen[0] + "'}");
            notification("内容" + screen[0]).contentIntent.send();
            s.open(HomeActivity.class);
            s.next((Class<? extends Activity>) screen[1]);
        }

        // The counter is read again because the pushes above have raised it. This broadcast
        // carries only EXTRA_MESSAGE, none of the extras that MessageRoutes.push adds, and it must
        // still count.
        int shown = PushReceiver.otherMsgCount;     // a plain JPush message, sent without extras
        s.app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(s.app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, "今晚有雨"));
        Screens.pump(100);
        assertEquals(String.valueOf(shown + 1), ((TextView) home.findViewById(R.id.tv_message_count)).getText());
    }

    /** The contents of the message rows that the list shows. */
    private static List<String> rows(RecyclerView list) {
        // Only rows that are attached as children are seen, so rows scrolled off screen are
        // missing. Children without alarm_site_tv are skipped.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = list.getChildAt(i).findViewById(R.id.alarm_site_tv);
            if (content != null) {
                rows.add(content.getText().toString());
            }
        }
        return rows;
    }

    /** Signs in, taps home's message icon and waits for the message centre's list. */
    private void messageCentre() throws InterruptedException {
        // The wait below ends only once a row shows, so at least one message must be stored for
        // the officer before this is called.
        s.signIn(ZHANG);
        s.start(HomeActivity.class).findViewById(R.id.iv_message).performClick();
        centre = s.open(MessageActivity.class);
        list = centre.findViewById(R.id.mRecyclerView);
        s.waitFor("the messages", () -> !rows(list).isEmpty());
    }

    /** Scrolls the message centre's list to the row of this message and taps it. */
    private void tapRow(String content) throws InterruptedException {
        // A row shows the reported_content prefix before the message text. The loop scrolls one
        // adapter position at a time until that row is attached or every position has been tried.
        String row = centre.getString(R.string.reported_content) + content;
        for (int i = 0; Screens.find(list, row) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Screens.pump(100);
        }
        Screens.tapRow(list, row);
    }

    /** Opens the message centre and taps the row of this message; answers the screen it opens. */
    private <T extends Activity> T fromCentre(String content, Class<T> screen) throws InterruptedException {
        messageCentre();
        tapRow(content);
        return s.open(screen);
    }

    @Test
    public void theMessageCentreFiltersByTypeAndARowOpensTheScreenOfItsType() throws Exception {
        // Row i of this table is the type at popup position i+1. Type 2 has no screen here because
        // no message of that type is pushed, so its filter must show the empty state.
        Object[][] types = {{1, SpecialCarNoticeActivity.class}, {2, null}, {3, MsgDetailActivity.class},
            {4, IllegalCarActivity.class}, {100, DutyTaskMsgActivity.class}, {103, ListActivity.class}};
        for (Object[] type : types) {
            if (type[1] != null) {      // no accident alarm (type 2) for 张伟
                push(null, "{type:" + type[0] + ",title:'消息',content:'内容" + type[0] + "'}");
            }
        }
        messageCentre();
        LoadingView loading = centre.findViewById(R.id.mLoadingView);
        // Popup position 0 is never tapped; positions 1 to 6 select the types in table order.
        for (int position = 1; position <= types.length; position++) {
            Object[] type = types[position - 1];
            Screens.pump(500);           // the popup opens again half a second after it closed
            centre.findViewById(R.id.btn_type).performClick();
            RecyclerView popup = shadowOf(s.app).getLatestPopupWindow().getContentView().findViewById(R.id.rv_type);
            // Scrolls so that the holder for this position gets bound before it is tapped; `at` is
            // an effectively final copy for the lambda.
            popup.scrollToPosition(position);
            int at = position;
            s.waitFor("the type", () -> popup.findViewHolderForAdapterPosition(at) != null);
            popup.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.rl_item).performClick();
            String row = centre.getString(R.string.reported_content) + "内容" + type[0];
            if (type[1] == null) {
                // With no messages of the type, the loading view stays shown with its 暂无数据 text.
                s.waitFor("no messages", () -> loading.isShown() && Screens.find(loading, "暂无数据") != null);
            } else {
                // Exactly one row proves the filter left out the five other types' messages.
                s.waitFor("its messages", () -> rows(list).equals(Collections.singletonList(row)));
                Screens.tapRow(list, row);
                s.next((Class<? extends Activity>) type[1]);
            }
        }
    }

    @Test
    public void aGeneralMessageShowsAndItsConfirmMarksItReadInTheList() throws Exception {
        // Passing a null action only stores the message, so the centre lists it unread.
        JsonObject message = push(null, "{type:3,title:'警务消息',content:'明早八点开会'}");
        MsgDetailActivity detail = fromCentre("明早八点开会", MsgDetailActivity.class);
        View confirm = detail.findViewById(R.id.tv_confirm);
        s.waitFor("the message", confirm::isShown);
        assertEquals("明早八点开会", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        confirm.performClick();
        s.waitFor("the message read", () -> !confirm.isShown());
        // The confirm tap sets flag to 1 on the stored message, which marks it read.
        assertEquals(1, message.get("flag").getAsInt());
        // The centre reloads beneath the detail screen and then shows the read label on the row.
        s.waitFor("the row read", () -> Screens.find(list, centre.getString(R.string.read)) != null);
    }

    @Test
    public void aPoliceCallIsConfirmedReadThenComplete() throws Exception {
        JsonObject call = push(null, "{type:2,title:'事故报警',content:'人民路两车追尾'}");
        // A type 2 call opens PoliceNoticeActivity, whose confirm button takes two steps.
        TextView confirm = fromCentre("人民路两车追尾", PoliceNoticeActivity.class).findViewById(R.id.tv_confirm);
        s.waitFor("the call", confirm::isShown);
        confirm.performClick();
        s.waitFor("the call read", () -> centre.getString(R.string.complete).contentEquals(confirm.getText()));
        // Joins flag and state into one check: "10" means flag 1 (read) and state 0 (not
        // complete).
        assertEquals("read, not done", "10", call.get("flag").getAsString() + call.get("state").getAsString());
        // The second tap completes the call: state becomes 1 and the button hides.
        confirm.performClick();
        s.waitFor("the call done", () -> !confirm.isShown());
        assertEquals(1, call.get("state").getAsInt());
        s.waitFor("the row done", () -> Screens.find(list, centre.getString(R.string.handled)) != null);
    }

    @Test
    public void aSpecialVehicleNoticeShowsItsPointOrTheOfficersOwnAndIsConfirmed() throws Exception {
        // This notice has no latitude or longitude, so its screen centres on the officer's own
        // position instead.
        JsonObject own = push(null, "{type:1,title:'特种车辆',content:'救护车经过'}");
        JsonObject notice = push(null, "{type:1,title:'特种车辆',content:'消防车经过',latitude:30.25,longitude:120.17}");
        SpecialCarNoticeActivity screen = fromCentre("消防车经过", SpecialCarNoticeActivity.class);
        AMap map = ((MapView) screen.findViewById(R.id.mMapView)).getMap();
        View confirm = screen.findViewById(R.id.tv_confirm);
        s.waitFor("the notice", confirm::isShown);
        // The notice's exact coordinates must appear among the map's screen markers.
        s.waitFor("its point marked", () -> map.getMapScreenMarkers().stream().anyMatch(
                m -> m.getPosition().latitude == 30.25 && m.getPosition().longitude == 120.17));
        confirm.performClick();
        s.waitFor("the notice read", () -> !confirm.isShown());
        assertEquals(1, notice.get("flag").getAsInt());

        // The position is set before the coordinate-less notice opens, so the camera can centre
        // there; the check allows 0.01 degrees either way.
        s.at(30.30, 120.10);
        tapRow("救护车经过");
        AMap ownMap = ((MapView) s.open(SpecialCarNoticeActivity.class).findViewById(R.id.mMapView)).getMap();
        s.waitFor("the map at the officer", () -> Math.abs(ownMap.getCameraPosition().target.latitude - 30.30) < 0.01
                && Math.abs(ownMap.getCameraPosition().target.longitude - 120.10) < 0.01);

        // The list still holds the row after the removal, so opening it reaches a record the
        // backend no longer has. The screen toasts 记录不存在 and keeps its controls hidden.
        s.backend.store.remove("messages", own.get("id").getAsLong());   // withdrawn since the list loaded
        tapRow("救护车经过");
        View gone = s.open(SpecialCarNoticeActivity.class).findViewById(R.id.tv_confirm);
        s.waitForToast("记录不存在");
        assertFalse(gone.isShown());
    }

    /** Handles the alarm on this screen: the choice at this index of the selection, then its confirm. */
    private void handle(IllegalCarActivity screen, int choice) {
        // btn_handle opens a wheel dialog. Index 0 supervises and index 1 exempts, as the tests'
        // handling values show. Its iv_confirm then opens a second dialog, whose tv_confirm sends
        // the choice; each getLatestDialog call must come after the click that opens that dialog.
        screen.findViewById(R.id.btn_handle).performClick();
        Dialog selection = ShadowDialog.getLatestDialog();
        ((WheelView) selection.findViewById(R.id.wv_select)).setCurrentItem(choice);
        selection.findViewById(R.id.iv_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    }

    @Test
    public void anIllegalOperationAlarmIsShownReadAndSupervisedOrExempted() throws Exception {
        // The three %s slots are the content, plate and device number; both alarms share the same
        // originalPic.
        String alarm = "{type:4,title:'非法营运',content:'%s',carno:'%s',devno:'%s',address:'人民路',originalPic:'"
                + s.photo("alarm", null) + "'}";
        JsonObject other = push(null, String.format(alarm, "延安路报警", "浙A22222", "D02"));
        JsonObject car = push(null, String.format(alarm, "人民路报警", "浙A11111", "D01"));
        IllegalCarActivity screen = fromCentre("人民路报警", IllegalCarActivity.class);
        TextView carNo = screen.findViewById(R.id.tv_carNum);
        // Opening the alarm marks it read (flag 1) with no confirm tap, and it shows the plate.
        s.waitFor("the alarm read", () -> "浙A11111".contentEquals(carNo.getText()) && car.get("flag").getAsInt() == 1);
        screen.findViewById(R.id.iv_illegal).performClick();
        // Tapping the picture previews originalPic as the first entry of "photos".
        assertEquals(car.get("originalPic").getAsString(),
                s.next(PhotoPreviewActivity.class).getStringArrayListExtra("photos").get(0));
        handle(screen, 0);
        s.waitForToast(screen.getString(R.string.carSuperviseSuccess));
        // Supervising finishes the alarm screen, so the centre is on top again for the next
        // tapRow.
        assertTrue(screen.isFinishing());
        assertEquals("supervised", car.get("handling").getAsString());

        tapRow("延安路报警");
        IllegalCarActivity exempt = s.open(IllegalCarActivity.class);
        s.waitFor("the other alarm", () -> exempt.findViewById(R.id.btn_handle).isShown());
        handle(exempt, 1);
        s.waitForToast(screen.getString(R.string.carExemptSuccess));
        assertEquals("exempted", other.get("handling").getAsString());

        // As with the special vehicle notice, a record removed after the list loaded gives a 记录不存在
        // toast and a hidden picture.
        s.backend.store.remove("messages", other.get("id").getAsLong());   // withdrawn since the list loaded
        tapRow("延安路报警");
        View picture = s.open(IllegalCarActivity.class).findViewById(R.id.iv_illegal);
        s.waitForToast("记录不存在");
        assertFalse(picture.isShown());
    }

    @Test
    public void aDutyTaskMessageShowsAndIsMarkedRead() throws Exception {
        // From the centre, type 101 opens DutyTaskMsgActivity, whereas the push test expects its
        // notification to open ActionActivity.
        JsonObject task = push(null, "{type:101,title:'勤务任务',content:'今晚九点酒驾检查'}");
        TextView content = fromCentre("今晚九点酒驾检查", DutyTaskMsgActivity.class).findViewById(R.id.tv_content);
        // Showing the content is enough to set flag 1; this screen has no confirm step.
        s.waitFor("the task read", () -> content.isShown() && task.get("flag").getAsInt() == 1);
        assertEquals("今晚九点酒驾检查", content.getText().toString());
        s.waitFor("the row read", () -> Screens.find(list, centre.getString(R.string.read)) != null);
    }
}
