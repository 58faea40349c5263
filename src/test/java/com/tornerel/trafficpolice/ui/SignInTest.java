/*
 * Covers launch routing and the two login paths. From Splash and Welcome, the app goes to Login
 * when no one is signed in and to Home when someone is. The SMS test checks that consent is
 * required, that a wrong code toasts and keeps the screen open, and that the code the backend
 * issued signs the phone in. The hidden path is opened by ten taps on the logo and needs the right
 * password. An organisation is then picked, and the SMS code must only be issued for a phone that
 * belongs to it.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.LI;
import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.ui.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start and sign-in jobs, through the app's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void launchGoesToLoginWhenNoOneIsSignedIn() throws Exception {
        s.start(SplashActivity.class);
        s.open(WelcomeActivity.class);
        s.next(LoginActivity.class);
    }

    @Test
    public void launchGoesHomeWhenSignedIn() throws Exception {
        s.signIn(ZHANG);
        s.start(SplashActivity.class);
        s.open(WelcomeActivity.class);
        s.next(HomeActivity.class);
    }

    @Test
    public void smsLoginNeedsConsentAndTheIssuedCode() throws Exception {
        LoginActivity login = s.start(LoginActivity.class);
        // With the consent box unticked, login only toasts and starts nothing.
        login.findViewById(R.id.tv_login).performClick();
        s.waitForToast("请同意服务声明与隐私协议");
        s.assertNoneStarted();

        login.findViewById(R.id.iv_check).performClick();
        SmsValidateActivity sms = s.tapUntilOpened(login.findViewById(R.id.tv_login), SmsValidateActivity.class);
        ((EditText) sms.findViewById(R.id.tv_phoneNum)).setText(ZHANG);
        View requestCode = sms.findViewById(R.id.tv_code);
        requestCode.performClick();
        // The request button disables for the countdown, which shows the code request has gone
        // out.
        s.waitFor("the code countdown", () -> !requestCode.isEnabled());
        String code = s.backend.smsCode(ZHANG);
        EditText codeField = Screens.field(sms.findViewById(R.id.iv_code));

        // The wrong code is chosen to differ from the issued one: if the backend issued "0000",
        // "1111" is typed, otherwise "0000".
        codeField.setText(code.equals("0000") ? "1111" : "0000");
        // Setting the text alone starts the check: a wrong code toasts, starts nothing and leaves
        // the screen open.
        s.waitForToast("验证码错误");
        s.assertNoneStarted();
        assertFalse(sms.isFinishing());

        // The field is cleared first so that the right code arrives as a new full entry rather
        // than an edit of the wrong one.
        codeField.setText("");
        codeField.setText(code);
        s.next(HomeActivity.class);
        assertEquals(ZHANG, AccountManager.getInstance().getAccount().phone);
    }

    @Test
    public void hiddenSelectionSetsTheOrgTheCodeIsAskedFor() throws Exception {
        LoginActivity login = s.start(LoginActivity.class);
        // Ten taps on the logo open the mode selection screen.
        for (int i = 0; i < 10; i++) {
            login.findViewById(R.id.tv_logo).performClick();
        }
        SelectionModeActivity mode = s.open(SelectionModeActivity.class);
        View institution = mode.findViewById(R.id.btn_institution);
        View passwordForm = mode.findViewById(R.id.ll_eng);
        // The button does nothing until the stand-in's organisations have arrived.
        s.waitFor("the password form", () -> {
            institution.performClick();
            return passwordForm.getVisibility() == View.VISIBLE;
        });
        EditText password = mode.findViewById(R.id.et_password);
        // "000000" must be refused with a toast and start nothing, while "880101" below leads on
        // to the organisation list.
        password.setText("000000");
        mode.findViewById(R.id.tv_next).performClick();
        s.waitForToast(mode.getString(R.string.entry_correct_password));
        s.assertNoneStarted();
        password.setText("880101");
        mode.findViewById(R.id.tv_next).performClick();

        PoliceOrgActivity orgs = s.open(PoliceOrgActivity.class);
        // The organisation row is found by its visible name anywhere in the window.
        Screens.tapRow(orgs.getWindow().getDecorView(), "高速交警大队");
        orgs.findViewById(R.id.tv_next).performClick();
        s.next(LoginActivity.class);
        // A single-task screen: the login screen brought back is the one that heard SELECT_POLICE_ORG.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, s.app.getPackageManager()
                .getActivityInfo(new ComponentName(s.app, LoginActivity.class), 0).launchMode);

        // The same login screen instance from the start of the test is used again, so consent has
        // to be ticked on it.
        login.findViewById(R.id.iv_check).performClick();
        SmsValidateActivity sms = s.tapUntilOpened(login.findViewById(R.id.tv_login), SmsValidateActivity.class);
        EditText phone = sms.findViewById(R.id.tv_phoneNum);
        phone.setText(ZHANG);
        sms.findViewById(R.id.tv_code).performClick();
        // The first phone does not belong to the chosen organisation, so it gets a toast and no
        // code is issued; the second one gets a code.
        s.waitForToast("该手机号不属于所选单位");
        assertNull(s.backend.smsCode(ZHANG));
        phone.setText(LI);
        sms.findViewById(R.id.tv_code).performClick();
        s.waitFor("an SMS code for the chosen org's officer", () -> s.backend.smsCode(LI) != null);
    }
}
