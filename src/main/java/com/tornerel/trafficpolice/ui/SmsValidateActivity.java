/*
 * Drives an SMS-code login: the user types a phone number and requests a code, and typing four
 * digits into the code view triggers a phone-state permission check and then a login request.
 * requestSmsCode stores the server's SmsCode reply in smsCode, and login later reads it for the
 * base URL, acId and userId, so a successful code request must come before login for those values
 * to be sent. A successful login saves the account and, once location permission is granted, opens
 * the main page. onRequestPermissionsResult resumes whichever step was waiting on a permission. An
 * app version check also runs once the views are ready.
 */
package com.tornerel.trafficpolice.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.CommonApi;
import app.api.LoginApi;

import app.util.AppUtils;
import app.util.Logger;
import app.util.PhoneUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.AppUpdate;
import com.tornerel.trafficpolice.bean.PhoneNum;
import com.tornerel.trafficpolice.bean.SmsCode;
import com.tornerel.trafficpolice.dialog.AppUpdateDialog;
import com.tornerel.trafficpolice.dialog.PermissionDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.LoginHttpFactory;
import com.tornerel.trafficpolice.widget.IdentifyView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.functions.Action0;
import rx.functions.Func1;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 类描述 :短信登录页面
 */

@PageConfig(priority = R.layout.activity_sms_validate, order = R.layout.base_actionbar)
public class SmsValidateActivity extends BaseToolbarActivity {
    private static final String TAG = "SmsValidateActivity";

    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption
    private TextView tv_title;
    /*手机号码*/
    @FieldOption
    private EditText tv_phoneNum;
    /*请求验证码*/
    @FieldOption(required = true)
    private TextView tv_code;
    /*输入的验证码*/
    @FieldOption
    private IdentifyView iv_code;

    /**
     * Countdown length in seconds; startCountdown takes one more tick than this so that the label
     * reaches zero.
     */
    private static final int COUNTDOWN_SECOND = 60;
    /**
     * Optional phone passed by startWithPhone; it is only used to prefill the phone field.
     */
    private PhoneNum phoneNum;
    private String wxOpenId;
    /**
     * Last four-digit code entered, kept so that the READ_PHONE_STATE grant callback can call
     * login with it.
     */
    private String code;
    /**
     * Reply to the latest code request. It is reset to null at each request, so it stays null
     * until one succeeds, and login then falls back to the default URL.
     */
    private SmsCode smsCode;
    // api
    private LoginApi loginService;
    private CommonApi aboutService;
    /**
     * Holds only the version-check request, which onDestroy and a repeated checkAppUpdate cancel.
     */
    private Subscription subscription;

    /**
     * Launches with a phone number to prefill; nothing starts when either argument is null.
     */
    public static void startWithPhone(Activity activity, PhoneNum phoneNum, String openId) {
        if (phoneNum != null && openId != null) {
            Intent intent = new Intent(activity, SmsValidateActivity.class);
            intent.putExtra("phone", phoneNum);
            intent.putExtra("openId", openId);
            activity.startActivity(intent);
        }
    }


    /**
     * Sent with every SMS code request; it is null when the page was opened through
     * startWithPhone, because that intent has no such extra.
     */
    private String policeOrgCode;

    /**
     * Unlike startWithPhone, this starts even when the code is null, and it leaves the phone field
     * empty.
     */
    public static void startWithPoliceOrgCode(Activity activity, String policeOrgCode) {
        Intent intent = new Intent(activity, SmsValidateActivity.class);
        intent.putExtra("policeOrgCode", policeOrgCode);
        activity.startActivity(intent);
    }

    @Override
    protected void initData(Bundle bundle) {
        // Each extra is null when its matching start method was not used, because the two starters
        // put different keys.
        phoneNum = (PhoneNum) getIntent().getSerializableExtra("phone");
        wxOpenId = getIntent().getStringExtra("openId");
        policeOrgCode = getIntent().getStringExtra("policeOrgCode");
    }

    @Override
    protected void bindViews(View view) {
        // Reacts only to additions, and only when exactly four characters are present, so deleting
        // digits never triggers a login.
        iv_code.setInputCompleteListener(new IdentifyView.InputCompleteListener() {
            @Override
            public void onTextAdded() {
                String code = iv_code.getTextContent();
                if (code.length() == 4) {
                    SmsValidateActivity.this.code = code;
                    checkPhonePermission(code);
                }
            }

            @Override
            public void onTextRemoved() {

            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        AppUtils.setStatusBarDarkMode(SmsValidateActivity.this);
        iv_return.setImageResource(R.mipmap.ic_login_back);
        tv_phoneNum.setText(phoneNum == null ? "" : phoneNum.phone);
        // Both clients are built here so that checkAppUpdate on the following lines can use
        // aboutService.
        loginService = LoginHttpFactory.create(app);
        aboutService = HttpFactory.getInstance(app).create(CommonApi.class);
        checkAppUpdate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                HttpFactory.getInstance(app).quit();
                finish();
                break;
            case R.id.tv_code:
                requestSmsCode();
                break;
            default:
                break;
        }
    }

    // 获取短信验证码
    private void requestSmsCode() {
        // 服务器返回的信息
        smsCode = null;
        // 手机号码
        final String phoneNum = tv_phoneNum.getText().toString();
        // The request is skipped when offline or when PhoneUtils rejects the number; this method
        // itself shows no message for either case.
        boolean canLogin = checkNetworkAvailable() && PhoneUtils.isPhoneNumber(phoneNum);
        if (canLogin) {
            // Sends the typed number plus policeOrgCode; the call runs on an io thread and the
            // callbacks run on the main thread.
            loginService.getMobileSmsCode(phoneNum, policeOrgCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<SmsCode>>() {
                            @Override
                            public void onStart() {
                                showProgressDialog();
                            }

                            @Override
                            public void onCompleted() {
                                dismissProgressDialog();
                            }

                            @Override
                            public void onError(Throwable e) {
                                dismissProgressDialog();
                                showShortToastRes(R.string.getSmsCodeFail);
                            }

                            @Override
                            public void onNext(HttpResult<SmsCode> value) {
                                if (value != null) {
                                    // Code 0 means success. Any other code shows the server's
                                    // message and leaves smsCode null, so no countdown starts.
                                    if (value.code == 0) {
                                        smsCode = value.data;
                                        // Saves the returned interfaceUrl in HttpFactory; this is
                                        // the same host that login later builds its URL from.
                                        HttpFactory.getInstance(app).saveService(value.data.interfaceUrl);
                                        Logger.d(TAG, "onNext: " + value.data.interfaceUrl);
                                        // codeType picks the tip: 0 and 1 each have a toast, and
                                        // any other value shows none but still starts the
                                        // countdown.
                                        if (smsCode.codeType == 0) {
                                            showLongToast(getString(R.string.phone_code_tip));
                                        } else if (smsCode.codeType == 1) {
                                            showLongToast(getString(R.string.wx_code_tip));
                                        }

                                        startCountdown();
                                    } else {
                                        showLongToast(value.msg);
                                    }
                                }
                            }
                        });
        }
    }

    // 60s倒计时
    private void startCountdown() {
        // Emits 0, 1, 2 and so on once per second on the main thread. take(61) stops after 61
        // values, and the map turns them into 60 down to 0, so the label reads 60 one second after
        // success and 0 after 61 seconds.
        Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                  .take(COUNTDOWN_SECOND + 1)
                  .map(new Func1<Long, Long>() {
                      @Override
                      public Long call(Long aLong) {
                          return COUNTDOWN_SECOND - aLong;
                      }
                  })
                  .doOnSubscribe(new Action0() {
                      @Override
                      public void call() {
                          // Disables the button as soon as the timer is subscribed, before the
                          // first one-second tick, so that repeated taps cannot send another
                          // request.
                          tv_code.setEnabled(false);
                      }
                  })
                  .subscribe(new Subscriber<Long>() {
                      @Override
                      public void onNext(Long value) {
                          tv_code.setText(getString(R.string.getSmsCodeS, value.toString()));
                      }

                      @Override
                      public void onCompleted() {
                          // Runs after the value 0 has been shown, and restores the button with
                          // the re-request label.
                          tv_code.setEnabled(true);
                          tv_code.setText(R.string.reGetSmsCode);
                      }

                      @Override
                      public void onError(Throwable e) { }
                  });
    }

    /**
     * When AppUtils.requestPermissions returns true, login runs at once. Otherwise the grant
     * branch for request code 1 in onRequestPermissionsResult calls login with the saved code
     * field.
     */
    private void checkPhonePermission(String code) {
        //申请获取手机状态相关权限
        if (AppUtils.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1)) {
            login(code);
        }
    }

    /**
     * 登录请求
     *
     * @param code 验证码
     */
    private void login(String code) {
        // Returns quietly when offline or when the phone field is blank.
        if (!checkNetworkAvailable()) return;
        String userName = tv_phoneNum.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            return;
        }

        String interfaceUrl = null;
        // With a code reply, login goes to the server-given host over http. Without one, the
        // default host is saved into HttpFactory, as requestSmsCode does for a returned host, and
        // is used instead.
        if (smsCode != null) {
            // 服务器返回的url
            interfaceUrl = "http://" + smsCode.interfaceUrl + "/";
        } else {
            // 默认url
            String DEFAULT_BASE_URL = "://login.example/";
            // substring(3) drops the leading "://", which leaves the host and trailing slash for
            // HttpFactory; the next line prefixes "http" to form the full base URL.
            HttpFactory.getInstance(app).saveService(DEFAULT_BASE_URL.substring(3));
            interfaceUrl = "http" + DEFAULT_BASE_URL;
        }

        Map<String, Object> params = new HashMap<>();
        // acId and userId are sent only when the code reply carried non-empty values.
        if (smsCode != null && !TextUtils.isEmpty(smsCode.acId)) {
            params.put("acId", smsCode.acId);
        }
        if (smsCode != null && !TextUtils.isEmpty(smsCode.userId)) {
            params.put("userId", smsCode.userId);
        }
        // authCode is the four-digit value passed from the code view or from the permission
        // callback.
        params.put("authCode", code);
        params.put("mobile", tv_phoneNum.getText().toString().trim());
        // equipmentId comes from AppUtils.getDeviceId2; login is reached only after the
        // READ_PHONE_STATE request has succeeded.
        params.put("equipmentId", AppUtils.getDeviceId2(mContext));
        params.put("platform", "android");

        loginService.loginWithParams(interfaceUrl + "app/loginCheck.json", params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HttpResult<Account>>() {
                        @Override
                        public void onStart() {
                            showProgressDialog();
                        }

                        @Override
                        public void onCompleted() {
                            dismissProgressDialog();
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgressDialog();
                            showShortToastRes(R.string.loginFail);
                        }

                        @Override
                        public void onNext(HttpResult<Account> value) {
                            if (value != null) {
                                // Success needs both code 0 and non-null data; a null result body
                                // shows nothing at all.
                                if (value.code == 0 && value.data != null) {
                                    AccountManager.getInstance().saveAccount(value.data);
                                    enterMainWhenPermitted();
                                } else {
                                    showShortToast(value.msg);
                                }
                            }
                        }
                    });
    }

    /**
     * 当获取地址定位权限时进入主页
     */
    private void enterMainWhenPermitted() {
        //申请获取地址定位相关权限
        if (AppUtils.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, 0)) {
            // Both location permissions are requested under code 0. If AppUtils reports them
            // granted, the main page opens at once; otherwise onRequestPermissionsResult either
            // opens it or shows the location dialog.
            MainActivity.startHome(mContext);
            finish();
        }
    }


    //当定位权限没有被授予时，展示权限弹窗
    private void showLocationPermissionDialog() {
        // Shown when location is denied after login. Both buttons finish this page, and confirm
        // first opens this app's system settings page.
        PermissionDialog permissionDialog = new PermissionDialog(mContext, getString(R.string.locationPer), getString(R.string.locationPerDes));
        permissionDialog.setListener(new PermissionDialog.OnPermissionListener() {
            @Override
            public void onCancel(PermissionDialog dialog) {
                dialog.cancel();
                finish();
            }

            @Override
            public void onConfirm(PermissionDialog dialog) {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
                finish();
            }
        });
        permissionDialog.show();
    }

    /**
     * 当获取手机状态权限被拒绝时提示用户打开权限
     */
    private void showPhoneStatePermissionDialog() {
        // Unlike the location dialog, neither button finishes the page, so the user can come back
        // from settings and retype the code.
        PermissionDialog permissionDialog = new PermissionDialog(mContext, getString(R.string.phone_state), getString(R.string.phone_state_des));
        permissionDialog.setListener(new PermissionDialog.OnPermissionListener() {
            @Override
            public void onCancel(PermissionDialog dialog) {
                dialog.cancel();
            }

            @Override
            public void onConfirm(PermissionDialog dialog) {
                //跳转系统设置权限设置页面
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
            }
        });
        permissionDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is checked, so for code 0 the coarse-location result alone decides.
        // An empty array, which a cancelled request gives, counts as denied.
        if (requestCode == 0) {
            //判断是进入主页还是提示用户打开权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MainActivity.startHome(mContext);
                finish();
            } else {
                showLocationPermissionDialog();
            }
        } else if (requestCode == 1) {
            //判断是否打开登录请求或提示用户打开权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the code field that was stored when four digits were typed.
                login(code);
            } else {
                showPhoneStatePermissionDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * 进页面检测app版本更新
     */
    private void checkAppUpdate() {

        // Cancels a previous check so that only one is pending at a time.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // observeOn is placed before subscribeOn; the work still runs on io and the callbacks on
        // the main thread, because subscribeOn acts on the source wherever it sits.
        subscription = aboutService.getAppVersion()
                                   .observeOn(AndroidSchedulers.mainThread())
                                   .subscribeOn(Schedulers.io())
                                   .subscribe(new Subscriber<HttpResult<AppUpdate>>() {
                                       @Override
                                       public void onCompleted() {
                                       }

                                       // Failures are ignored, so the check stays silent when it
                                       // fails.
                                       @Override
                                       public void onError(Throwable e) {
                                       }

                                       @Override
                                       public void onNext(HttpResult<AppUpdate> value) {
                                           if (value != null && value.code == 0 && value.data != null) {
                                               AppUpdate appUpdate = value.data;
                                               int versionCode = AppUtils.getAppVersionCode(mContext);
                                               // The dialog shows only when the server version code
                                               // is strictly greater; for example, server 12
                                               // against installed 11 shows it, and equal versions
                                               // show nothing.
                                               if (appUpdate.versionCode > versionCode) {
                                                   new AppUpdateDialog(mContext, appUpdate).show();
                                               }
                                           }

                                       }
                                   });
    }

}
