/*
 * Drives the login screen. A consent checkbox gates a throttled login button, which opens
 * SmsValidateActivity with the selected police organisation code once storage permissions are
 * granted. A WeChat button starts an OAuth request, and its code comes back as a broadcast to
 * loginWithWxCode. That method exchanges the code for a token, asks the backend for the phone
 * number tied to the unionid, points HttpFactory at the returned interface URL and hands off to
 * SMS validation. policeOrgCode is set only by the SELECT_POLICE_ORG broadcast and is read by both
 * paths, so it stays null until that broadcast arrives.
 */
package com.tornerel.trafficpolice.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.api.LoginApi;

import app.util.AppUtils;
import app.util.Logger;
import app.util.SharedPrefsUtil;

import binding.ViewClickSource;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.PhoneNum;
import com.tornerel.trafficpolice.bean.WeixinOauth;
import com.tornerel.trafficpolice.dialog.PermissionDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.LoginHttpFactory;
import com.tornerel.trafficpolice.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func1;

import java.util.concurrent.TimeUnit;

@PageConfig(priority = R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";

    /**
     * Holds the WeChat login chain started by loginWithWxCode; each new login overwrites it, and
     * onDestroy cancels the latest one.
     */
    private Subscription subscription;
    /**
     * Subscription to the throttled tv_login click stream, cancelled in onDestroy.
     */
    private Subscription clickSubscription;
    /**
     * Consent flag mirrored by the iv_check image; the login path returns early while it is false.
     */
    private boolean isYs;
    private String policeOrgCode;
    /**
     * Number of taps on tv_logo since the last reset; see onClick.
     */
    private int count;
    /**
     * Token response saved inside flatMap so the final subscriber can read its unionid; it is set
     * only after the token call succeeds.
     */
    private WeixinOauth wxOauth;

    @FieldOption
    private View tv_login;
    @FieldOption(required = true)
    private View tv_logo;
    @FieldOption(required = true)
    private ImageView iv_check;
    @FieldOption(required = true)
    private View tv_ys;
    @FieldOption(required = true)
    private View tv_weixin;

    private LoginApi service;

    public static void start(Context mContext) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Only FLAG_ACTIVITY_NEW_TASK is set, so this can be called from a non-Activity context; it
     * does not clear existing activities.
     */
    public static void startClearTop(Context mContext) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        service = LoginHttpFactory.create(app);
        // is_first defaults to true, so a fresh install starts unchecked; onClick writes it as the
        // inverse of isYs, so after the user checks the box every later launch starts checked.
        if ((Boolean) SharedPrefsUtil.getValue(mContext, "is_first", true)) {
            setAgreeChecked(false);
            isYs = false;
        } else {
            setAgreeChecked(true);
            isYs = true;
        }
        ViewClickSource clickButton = new ViewClickSource();
        clickButton.bind(tv_login);
        // throttleFirst passes the first click and drops the rest for the next 4000 ms, so a quick
        // double tap opens the SMS screen at most once.
        clickSubscription = Observable.create(clickButton)
                .throttleFirst(4000, TimeUnit.MILLISECONDS)
                .subscribe(new rx.functions.Action1<View>() {
                    @Override
                    public void call(View view) {
                        if (view.getId() == R.id.tv_login) {
                            if (!isYs) {
                                // Login is refused until consent is given; nothing else happens on
                                // this tap.
                                Toast.makeText(mContext, "请同意服务声明与隐私协议", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            String[] mPermList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                            // A true result opens SmsValidateActivity right away; request code 0
                            // is what onRequestPermissionsResult matches when the system answers
                            // later.
                            if (AppUtils.requestPermissions(LoginActivity.this, mPermList, 0)) {
                                SmsValidateActivity.startWithPoliceOrgCode(mContext, policeOrgCode);
                            }
                        }
                    }
                });
    }

    @Override
    protected String[] getBroadcastActions() {
        // Both actions are handled in onBroadcastReceived below.
        return new String[]{"wxoauth_success", "SELECT_POLICE_ORG"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if (action.equals("wxoauth_success")) {
            String code = intent.getStringExtra("code");
            // The code extra is passed on as received, without a null check.
            loginWithWxCode(code);
        } else if (action.equals("SELECT_POLICE_ORG")) {
            policeOrgCode = intent.getStringExtra("policeOrgCode");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_logo:
                // Ten taps on the logo, counted over the activity's life with no time limit, open
                // SelectionModeActivity and reset the count to 0.
                count += 1;
                if (count >= 10) {
                    count = 0;
                    SelectionModeActivity.launch(mContext);
                }
                break;
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_check:
                if (isYs) {
                    isYs = false;
                } else {
                    isYs = true;
                }
                setAgreeChecked(isYs);
                // Stores the inverse of consent: checking writes false and unchecking writes true,
                // which initAfterViews reads on the next start.
                SharedPrefsUtil.putValue(mContext, "is_first", !isYs);
                break;
            case R.id.tv_ys:
                WebActivity.start(mContext, "http://app.example/app/privacy.htm");
                break;
            case R.id.tv_weixin:
                // This call starts the WeChat authorization request; see the method below.
                registerBroadcastReceiver();
                break;
        }
    }

    public void setAgreeChecked(boolean isChecked) {
        if (isChecked) {
            iv_check.setImageResource(R.mipmap.img_selected);
        } else {
            iv_check.setImageResource(R.mipmap.img_unselected);
        }
    }

    @Override
    protected void onDestroy() {
        // Both subscriptions are cancelled before super.onDestroy so their callbacks stop reaching
        // this activity.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (clickSubscription != null) {
            clickSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void registerBroadcastReceiver() {
        // When WeChat is not installed, only a toast is shown and no request is sent.
        if (!WXEntryActivity.isWeixinInstalled(mContext)) {
            showShortToastRes(R.string.installWeixinFirst);
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID", true);
        api.registerApp("YOUR_WX_APP_ID");

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // scope asks for user-info access, and state is a fixed tag sent with the request.
        req.state = "app_wechat";
        api.sendReq(req);
    }

    private void loginWithWxCode(String code) {
        // With no network the code is dropped and no dialog is shown.
        if (!checkNetworkAvailable()) return;
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID"
                + "&secret=YOUR_WX_APP_SECRET&grant_type=authorization_code";
        subscription = service.getWxAccessToken(url, code)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<WeixinOauth, Observable<HttpResult<PhoneNum>>>() {
                    @Override
                    public Observable<HttpResult<PhoneNum>> call(WeixinOauth response) {
                        wxOauth = response;
                        return service.getPhoneNum(response.unionid, policeOrgCode).subscribeOn(rx.schedulers.Schedulers.io());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<PhoneNum>>() {
                    @Override
                    public void onNext(HttpResult<PhoneNum> response) {
                        if (response != null) {
                            if (response.code == 0) {
                                if (wxOauth != null) {
                                    // An unexpired HttpFactory session is quit before the new
                                    // interface URL is saved, so later requests go to the server
                                    // returned for this account.
                                    if(!HttpFactory.getInstance(app).isExpired()) {
                                        HttpFactory.getInstance(app).quit();
                                    }
                                    HttpFactory.getInstance(app).saveService(response.data.interfaceUrl);
                                    Logger.d(TAG, "onNext: "+response.data.interfaceUrl);
                                    SmsValidateActivity.startWithPhone(mContext, response.data, wxOauth.unionid);
                                    finish();
                                }
                            } else {
                                // A non-zero code shows the server message and stays on this
                                // screen; a null response is ignored.
                                showShortToast(response.msg);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure in either call ends here; the dialog from onStart is closed
                        // and an auth-failed toast is shown.
                        dismissProgressDialog();
                        showShortToastRes(R.string.authFail);
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onStart() {
                        // onStart runs when subscribe is called, before either request starts.
                        showProgressDialog();
                    }
                });
    }

    /**
     * Explains why storage is needed and offers to open this app's system settings page, where the
     * user can grant it by hand.
     */
    private void showStoragePermissionDialog() {
        String name = getString(R.string.storage);
        String des = getString(R.string.storage_des);
        PermissionDialog dialog = new PermissionDialog(mContext, name, des);
        dialog.setListener(new PermissionDialog.OnPermissionListener() {
            @Override
            public void onCancel(PermissionDialog dialog) {
                dialog.cancel();
            }

            @Override
            public void onConfirm(PermissionDialog dialog) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // An empty grantResults or a denied first entry both lead to the settings dialog;
                // only index 0 is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SmsValidateActivity.startWithPoliceOrgCode(mContext, policeOrgCode);
                } else {
                    showStoragePermissionDialog();
                }
                break;
        }
    }

}
