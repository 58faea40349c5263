/*
 * Drives sign-in by WeChat, the About and settings screens, feedback, and token expiry through the
 * app's screens. weChatAnswers plays the WeChat side: it packs an auth response into a bundle and
 * sends it to this app's package through the SDK, which starts WXEntryActivity. The WeChat test
 * first installs a package carrying the signature the SDK checks, because without it the app
 * refuses to send a request. The last test restarts the backend so the signed-in token becomes
 * unknown, then follows the interceptors to the login screen.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendStandIn;

import com.google.gson.JsonObject;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.bean.PhoneNum;
import com.tornerel.trafficpolice.dialog.AppUpdateDialog;
import com.tornerel.trafficpolice.ui.home.HomeActivity;
import com.tornerel.trafficpolice.wxapi.WXEntryActivity;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account and settings jobs, through the app's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final Screens s = new Screens();

    /** The WeChat app hands its auth answer to the app's WXEntryActivity, as the SDK sends it. */
    private void weChatAnswers(int errCode, String code) throws InterruptedException {
        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode decides the outcome: a cancel starts nothing, and ERR_OK with a code leads to
        // the SMS screen.
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = s.app.getPackageName();
        args.bundle = bundle;
        // The SDK delivers the answer to the target package, whose WXEntryActivity is then opened.
        MMessageActV2.send(s.app, args);
        s.open(WXEntryActivity.class);
    }

    @Test
    public void weChatSignInOpensTheSmsScreenWithTheBoundPhone() throws Exception {
        LoginActivity login = s.start(LoginActivity.class);
        login.findViewById(R.id.tv_weixin).performClick();               // no WeChat app on the device
        s.waitForToast(login.getString(R.string.installWeixinFirst));
        // Without the app installed, sign-in stops before any activity starts.
        s.assertNoneStarted();

        PackageInfo weChat = new PackageInfo();                           // the WeChat app, signed as the SDK checks
        weChat.packageName = "com.tencent.mm";
        // The SDK's expected signature is read from its private field by reflection, so the
        // installed package passes the signature check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(s.app.getPackageManager()).installPackage(weChat);
        login.findViewById(R.id.tv_weixin).performClick();
        Intent request = shadowOf(s.app).getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", request.getComponent().getClassName());
        // The request asks for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));

        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);   // the user declined in WeChat
        s.assertNoneStarted();

        weChatAnswers(BaseResp.ErrCode.ERR_OK, "oWxU-zhangwei");
        // The code comes back as openId, and the backend answers with the phone bound to it.
        Intent sms = s.next(SmsValidateActivity.class);
        assertEquals(ZHANG, ((PhoneNum) sms.getSerializableExtra("phone")).phone);
        assertEquals("oWxU-zhangwei", sms.getStringExtra("openId"));
    }

    @Test
    public void settingsOfferTheNewerVersionPrivacyAndAbout() throws Exception {
        s.signIn(ZHANG);
        AboutActivity about = s.start(AboutActivity.class);   // nothing starts it: by its intent
        // The version name is read from the app's package.
        assertEquals("版本号：3.1.6", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        about.findViewById(R.id.tv_checkUpdate).performClick();
        s.waitForToast(about.getString(R.string.currentVersionIsNewest));   // the stand-in's version is this one

        s.start(HomeActivity.class).findViewById(R.id.iv_head).performClick();
        SettingActivity settings = s.open(SettingActivity.class);
        assertEquals("个人中心", ((TextView) settings.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(settings.findViewById(R.id.tv_close).isShown());   // the shared bar shows only its controls
        // Lowering the installed versionCode to 315 makes the backend's version newer, so this
        // time the update dialog appears.
        shadowOf(s.app.getPackageManager()).getInternalMutablePackageInfo(s.app.getPackageName()).versionCode = 315;
        settings.findViewById(R.id.rl_update).performClick();
        s.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_update).performClick();   // downloaded, then installed
        Intent[] install = new Intent[1];
        s.waitFor("the installer", () -> (install[0] = shadowOf(s.app).getNextStartedActivity()) != null);
        // The downloaded file is handed to the installer with the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        settings.findViewById(R.id.tv_privacy_policy).performClick();
        WebView page = s.open(WebActivity.class).findViewById(R.id.mWebview);
        // The privacy entry opens the web screen on the portal's privacy page.
        assertEquals("http://portal.example/app/privacy.htm", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void feedbackWithPhotosIsStoredAndEmptyTextIsNotSent() throws Exception {
        s.signIn(ZHANG);
        s.gallery(s.photo("road", null), s.photo("sign", null));
        s.start(HomeActivity.class).findViewById(R.id.iv_head).performClick();
        s.open(SettingActivity.class).findViewById(R.id.tv_feedback).performClick();
        FeedbackActivity feedback = s.open(FeedbackActivity.class);
        feedback.findViewById(R.id.tv_commit).performClick();
        // Pumping for 500 ms gives any request time to arrive before the test checks that none was
        // stored.
        Screens.pump(500);
        assertTrue(s.backend.store.all("advices").isEmpty());

        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("路口信号灯故障");
        feedback.findViewById(R.id.iv_add).performClick();
        PhotoPickerActivity picker = s.open(PhotoPickerActivity.class);
        // Both gallery photos are picked. They are stored as a comma-separated list, so the split
        // yields 2.
        s.pick(picker, 0, 1);
        s.deliver(picker, feedback);
        feedback.findViewById(R.id.tv_commit).performClick();
        s.waitFor("the feedback sent", feedback::isFinishing);
        JsonObject advice = s.backend.store.all("advices").get(0);
        assertEquals("路口信号灯故障", advice.get("msg").getAsString());
        assertEquals(2, advice.get("files").getAsString().split(",").length);
    }

    @Test
    public void anUnknownTokenLeadsHomeFromSmartParkingAndToLoginFromTheService() throws Exception {
        s.signIn(ZHANG);
        HomeActivity home = s.start(HomeActivity.class);
        // The menu grid is loaded while the first backend still knows the token.
        s.menuGrid(home);
        s.backend.stop();                           // the stand-in restarts: the token is unknown
        s.backend = new BackendStandIn().start();
        s.tapMenu(home, "智慧停车");
        s.open(HomeActivity.class);                 // SmartParkingTokenInterceptor; its start-up asks the service
        s.next(LoginActivity.class);                // TokenInterceptor (code 111)
        // The token error finishes the home screen and signs the account out.
        assertTrue(home.isFinishing());
        assertNull(AccountManager.getInstance().getAccount());
    }
}
