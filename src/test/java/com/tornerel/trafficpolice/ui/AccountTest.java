package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tornerel.trafficpolice.bean.PhoneNum;
import com.tornerel.trafficpolice.wxapi.WXEntryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account and settings jobs, through the app's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final Screens s = new Screens();

    /** The WeChat app hands its auth answer to the app's WXEntryActivity, as the SDK sends it. */
    private void weChatAnswers(int errCode, String code) throws InterruptedException {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = s.app.getPackageName();
        args.bundle = bundle;
        MMessageActV2.send(s.app, args);
        s.open(WXEntryActivity.class);
    }

    @Test
    public void weChatSignInOpensTheSmsScreenWithTheBoundPhone() throws Exception {
        s.start(LoginActivity.class);
        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);   // the user declined in WeChat
        s.assertNoneStarted();

        weChatAnswers(BaseResp.ErrCode.ERR_OK, "oWxU-zhangwei");
        Intent sms = s.next(SmsValidateActivity.class);
        assertEquals(ZHANG, ((PhoneNum) sms.getSerializableExtra("phone")).phone);
        assertEquals("oWxU-zhangwei", sms.getStringExtra("openId"));
    }
}
