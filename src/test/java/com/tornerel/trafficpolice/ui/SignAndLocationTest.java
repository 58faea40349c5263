/*
 * Tests the clock-in screen and the live location reporting tied to it. The first test clocks in
 * and out at a fixed position. Each time it checks the stored sign record, the account's work
 * state and the LocationUploadService start with its tag, and it checks that cancelling the
 * confirm dialog changes nothing. The second test drives WebSocketService with server messages
 * that set the frequency and ask for reporting. It then feeds step-counter totals to
 * LocationUploadService and reads the step count from the position messages the app sends, before
 * and after a simulated restart. The reporting field holds the running service so that the @After
 * method can destroy it.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.widget.RecyclerView;

import app.util.DbUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.service.LocationUploadService;
import com.tornerel.trafficpolice.service.WebSocketService;
import com.tornerel.trafficpolice.ui.home.HomeActivity;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import rx.schedulers.Schedulers;

/** Clocking in and out at the device's position, and the live location it then reports. */
@RunWith(RobolectricTestRunner.class)
public class SignAndLocationTest {
    @Rule
    public final Screens s = new Screens();
    /**
     * Only the second test sets this field; in the first it stays null, and the teardown's null
     * check covers that.
     */
    private LocationUploadService reporting;

    /** The reporting service and its step counter's timer outlive the test otherwise. */
    @After
    public void stopReporting() {
        if (reporting != null) {
            reporting.onDestroy();
        }
        // Restores RxJava's default schedulers so that work scheduled in one test does not reach
        // the next.
        Schedulers.reset();
    }

    @Test
    public void clockInAndOutAtThePositionTurnsReportingOnAndOff() throws Exception {
        s.signIn(ZHANG);
        // The 30.27 latitude that the later assertions allow within 0.01 comes from this position.
        s.at(30.2741, 120.1551);
        HomeActivity home = s.start(HomeActivity.class);
        home.findViewById(R.id.iv_sign).performClick();
        SignInActivity sign = s.open(SignInActivity.class);
        RecyclerView list = sign.findViewById(R.id.mRecyclerView);
        s.waitFor("the sign header", () -> list.getChildCount() > 0);
        // Drains every service start queued so far, so that assertService later reads the start
        // caused by the sign action and not an earlier one.
        while (shadowOf(s.app).getNextStartedService() != null) {
            continue; // the home screen's socket
        }

        list.getChildAt(0).findViewById(R.id.ll_sign).performClick();
        // Clocking in turns the first row's offer into sign-out, and waiting for that text is how
        // the test knows the request finished.
        s.waitFor("the sign-out offer", () -> Screens.find(list.getChildAt(0), sign.getString(R.string.signOut)) != null);
        // Index 0 is the newest record: after clocking out, the same index holds type 2.
        JsonObject in = s.backend.store.all("signs").get(0);
        assertEquals(1, in.get("type").getAsInt());
        assertEquals("张伟", in.get("name").getAsString());
        assertEquals(30.27, Double.parseDouble(in.get("latitude").getAsString()), 0.01);
        // Clocking in must leave work state 1 and start LocationUploadService with tag 0.
        assertService(1, 0);

        list.getChildAt(0).findViewById(R.id.ll_sign).performClick();      // not meant: cancelled
        // Cancelling must start no service and add no sign record, which the next two lines check.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        s.assertNoneStarted();
        assertEquals(1, s.backend.store.all("signs").size());
        list.getChildAt(0).findViewById(R.id.ll_sign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the sign-in offer", () -> Screens.find(list.getChildAt(0), sign.getString(R.string.signIn)) != null);
        assertEquals(2, s.backend.store.all("signs").get(0).get("type").getAsInt());
        // Clocking out must leave work state 0 and start the service with tag 1.
        assertService(0, 1);

        SignInActivity again = s.start(SignInActivity.class);
        RecyclerView rows = again.findViewById(R.id.mRecyclerView);
        // Three items: the header row seen as child 0 earlier, plus the sign-in and the sign-out.
        s.waitFor("both signs listed", () -> rows.getAdapter().getItemCount() == 3);
        rows.scrollToPosition(2);                                          // the oldest: the sign-in
        // Gives the RecyclerView time to lay out the scrolled-to row before find searches its
        // children.
        Screens.pump(100);
        assertNotNull(Screens.find(rows, again.getString(R.string.signIned)));
    }

    @Test
    public void onDutyThePositionAndStepsGoOverTheSocketAsTheServerSays() throws Exception {
        s.signIn(ZHANG);
        s.at(30.2741, 120.1551);
        SensorManager sensors = s.app.getSystemService(SensorManager.class);
        // The shadow sensor manager lists no step counter until one is added, and the events below
        // are sent to listeners of this sensor.
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        // The home activity is kept in a controller so that it can be paused, stopped and
        // destroyed at the end.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        s.runService(WebSocketService.class);
        s.waitFor("online", () -> sent(10001) != null);
        assertFalse(reportingStarted()); // off duty and not asked for: no reporting

        // Server messages are pushed as raw JSON, and the message field is a string even when it
        // carries a number.
        s.backend.sendToSockets("{\"msgType\":30003,\"message\":\"15\"}");
        s.waitFor("the new frequency", () -> AccountManager.getInstance().getFrequency() == 15);
        s.backend.sendToSockets("{\"msgType\":30002,\"message\":\"600\"}");
        s.waitFor("reporting asked for", this::reportingStarted);
        // The service that the app asked to start is run here and kept in reporting for the
        // teardown.
        reporting = s.runService(LocationUploadService.class);
        // The first total of 5000 serves as the baseline, and the second gives 5030 − 5000 = 30,
        // the count the next position must carry.
        for (float total : new float[] {5000, 5030}) { // the counter's total since boot: 30 steps today
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {total})
                    .setTimestamp(System.nanoTime()).build());
        }
        s.waitFor("a position sent", () -> sent(30001) != null);
        // The position travels as a JSON string inside the message field, so it is parsed a second
        // time.
        JsonObject position = JsonParser.parseString(sent(30001).get("message").getAsString()).getAsJsonObject();
        assertEquals(30.27, position.get("latitude").getAsDouble(), 0.01);
        assertEquals(30, position.get("totalStep").getAsInt());
        s.waitFor("today's steps stored", () -> DbUtils.getTodayStep() == 30); // by the counter's save timer

        reporting.onDestroy(); // the phone restarts: the service comes anew and the counter's total from 0
        // A fresh service with no intent extras, started with flags 0 and start id 1.
        reporting = Robolectric.buildService(LocationUploadService.class).create().startCommand(0, 1).get();
        for (float total : new float[] {20, 50}) { // 30 more steps after the restart
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {total})
                    .setTimestamp(System.nanoTime()).build());
        }
        // The test waits for any count other than the earlier 30, then expects the 30 stored
        // before the restart plus 50 − 20 = 30 after it, which makes 60.
        s.waitFor("a position with new steps", () -> totalStep() != 30);
        assertEquals("today's 30 before the restart and 30 after", 60, totalStep());

        // With home destroyed, the next socket service run is expected to send the message the
        // test waits for as offline.
        home.pause().stop().destroy();
        s.runService(WebSocketService.class);
        s.waitFor("offline", () -> sent(10002) != null);
    }

    /**
     * True once any recorded service start targets LocationUploadService, whatever its extras.
     */
    private boolean reportingStarted() {
        for (Intent started : shadowOf(s.app).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(LocationUploadService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The newest socket message of this type that the app sent to the stand-in, or null. */
    private JsonObject sent(int type) {
        // Returns the first match, which the method's comment treats as the newest, so the store
        // must list socket messages newest first.
        for (JsonObject message : s.backend.store.all("socketMessages")) {
            if (message.get("msgType").getAsInt() == type) {
                return message;
            }
        }
        return null;
    }

    /** The step count that the newest position sent carries. */
    private int totalStep() {
        // Requires that a position has already been sent, because sent returns null otherwise;
        // both callers wait for one first.
        return JsonParser.parseString(sent(30001).get("message").getAsString()).getAsJsonObject().get("totalStep").getAsInt();
    }

    /**
     * Checks the account's work state and takes the next queued service start, so each call must
     * match exactly one sign action.
     */
    private void assertService(int workState, int tag) {
        assertEquals(workState, AccountManager.getInstance().getWorkState());
        Intent started = shadowOf(s.app).getNextStartedService();
        assertEquals(LocationUploadService.class.getName(), started.getComponent().getClassName());
        assertEquals(tag, started.getIntExtra("tag", -1));
    }
}
