package backend;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.SplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, written for this app (not a test: its name keeps it out of the normal
 * test run): starts the backend stand-in, launches .ui.SplashActivity under Robolectric and follows
 * the app's own navigation through welcome, login and SMS sign-in to the home screen, printing each
 * screen it reaches (the activity and its visible texts).
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final long TIMEOUT_MS = 20000;
    private final Application app = RuntimeEnvironment.getApplication();
    private String lastToast;

    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn().start();
        try {
            run(backend);
        } finally {
            backend.stop();
        }
    }

    private void run(BackendStandIn backend) throws Exception {
        // The user allows what the screens ask for; the device has an id (SmsValidateActivity sends it).
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");

        show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        show(open(nextStarted()));                 // WelcomeActivity: waits 2 s, then login (no account yet)
        Activity login = show(open(nextStarted()));

        login.findViewById(R.id.iv_check).performClick();   // agree to the service terms and privacy policy
        login.findViewById(R.id.tv_login).performClick();
        Activity sms = show(open(nextStarted()));

        String phone = backend.users().get(0).getAsJsonObject().get("phone").getAsString();
        ((EditText) sms.findViewById(R.id.tv_phoneNum)).setText(phone);
        final View requestCode = sms.findViewById(R.id.tv_code);
        requestCode.performClick();
        // The countdown (tv_code disabled) starts once the app has the stand-in's answer.
        waitFor("the SMS code answer", () -> !requestCode.isEnabled());
        show(sms);
        String code = backend.smsCode(phone);
        System.out.println("[start] entering the SMS code " + code + " for " + phone);
        firstEditText(sms.findViewById(R.id.iv_code)).setText(code);
        Activity home = show(open(nextStarted()));

        runStartedServices();                        // HomeActivity starts WebSocketService
        waitFor("the websocket", backend::socketOpen);
        pump(1000);                                  // let the tabs' requests arrive
        show(home);
    }

    /** Idles the paused main looper (advancing its clock) until an activity start is recorded. */
    private Intent nextStarted() throws InterruptedException {
        final Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private Activity open(Intent intent) throws ClassNotFoundException, InterruptedException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        pump(100);
        return activity;
    }

    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        int id = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            System.out.println("[start] service " + type.getName());
            Robolectric.buildService(type, intent).create().startCommand(0, ++id);
        }
    }

    private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " within " + TIMEOUT_MS + " ms; last toast: "
                        + ShadowToast.getTextOfLatestToast());
            }
            pump(20);
        }
    }

    /** Runs the main looper for about ms (its clock and the real one), so Rx results and timers arrive. */
    private static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private Activity show(Activity activity) {
        List<String> texts = new ArrayList<>();
        visibleTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("[start] screen " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        System.out.println("[start]   texts: " + String.join(" | ", texts));
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("[start]   toast: " + toast);
            lastToast = toast;
        }
        return activity;
    }

    private static void visibleTexts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            out.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
