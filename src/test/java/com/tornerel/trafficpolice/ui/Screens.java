package com.tornerel.trafficpolice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.api.LoginApi;

import backend.BackendStandIn;

import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.SmsCode;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.LoginHttpFactory;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: starts the backend stand-in around each test and drives the app's screens under
 * Robolectric, whose main looper is paused: it is idled, with small real sleeps, until a condition
 * holds or a deadline passes.
 */
public class Screens extends ExternalResource {
    /** data.json's users: 张伟 of 城区交警大队 (A01) and 李强 of 高速交警大队 (B02). */
    public static final String ZHANG = "13800000001", LI = "13900000002";
    private static final long TIMEOUT_MS = 20000;
    public App app;
    public BackendStandIn backend;

    @Override
    protected void before() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // HttpFactory is one per process; each test has a new Application, so it is made anew.
        Field instance = HttpFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The user allows what the screens ask for; the device has an id (sent with the login).
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        backend = new BackendStandIn().start();
    }

    @Override
    protected void after() {
        backend.stop();
    }

    /** Signs in as SmsValidateActivity does, with the stand-in's answers: service and account saved. */
    public Account signIn(String phone) {
        LoginApi api = LoginHttpFactory.create(app);
        SmsCode sms = api.getMobileSmsCode(phone, null).toBlocking().first().data;
        HttpFactory.getInstance(app).saveService(sms.interfaceUrl);
        Map<String, Object> params = new HashMap<>();
        params.put("acId", sms.acId);
        params.put("userId", sms.userId);
        params.put("authCode", backend.smsCode(phone));
        params.put("mobile", phone);
        Account account = api.loginWithParams("http://" + sms.interfaceUrl + "/app/loginCheck.json", params)
                .toBlocking().first().data;
        AccountManager.getInstance().saveAccount(account);
        return account;
    }

    public <T extends Activity> T start(Class<T> type) throws InterruptedException {
        T activity = Robolectric.buildActivity(type).setup().get();
        pump(100);
        return activity;
    }

    /** Waits for the next activity start and checks that it is of the expected type. */
    public Intent next(Class<? extends Activity> expected) throws InterruptedException {
        final Intent[] next = new Intent[1];
        waitFor("a screen started", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Builds the next started activity, which must be of the expected type. */
    public <T extends Activity> T open(Class<T> expected) throws InterruptedException {
        T activity = Robolectric.buildActivity(expected, next(expected)).setup().get();
        pump(100);
        return activity;
    }

    /** Taps a view until it starts a screen (the login button takes one tap per 4 s). */
    public <T extends Activity> T tapUntilOpened(View view, Class<T> expected) throws InterruptedException {
        waitFor("a screen started by a tap", () -> {
            view.performClick();
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        return open(expected);
    }

    public void assertNoneStarted() throws InterruptedException {
        pump(100);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    public void waitForToast(String text) throws InterruptedException {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        shadowOf(Looper.getMainLooper()).idle(); // what is already posted (a broadcast) comes first
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " within " + TIMEOUT_MS + " ms; last toast: "
                        + ShadowToast.getTextOfLatestToast());
            }
            pump(20);
        }
    }

    /** Runs the main looper for about ms (its clock and the real one), so Rx results and timers arrive. */
    public static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The text view under root that shows text, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the list row that shows text. */
    public static void tapRow(View root, String text) {
        View view = find(root, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The first text field under view (the SMS code boxes keep theirs inside). */
    public static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
