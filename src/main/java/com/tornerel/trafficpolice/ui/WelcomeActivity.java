/*
 * Splash screen that records that it has been shown, waits two seconds on the main thread, then
 * sends a logged-in user with an unexpired session towards the home screen and anyone else to
 * login. Reaching home requires the location permissions. A refusal shows a dialog that can open
 * the app's system settings, and dismissing that dialog closes this screen. The back key is
 * swallowed throughout.
 */
package com.tornerel.trafficpolice.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import app.util.AppUtils;
import app.util.SharedPrefsUtil;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.dialog.PermissionDialog;
import com.tornerel.trafficpolice.http.HttpFactory;

import rx.Observable;

import rx.functions.Action1;

import rx.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class WelcomeActivity extends Activity {
    /**
     * Delay in seconds before routing.
     */
    private static final int STARTACTIVITY_DELAY = 2;
    private Context context;
    private App app;

    public static void launch(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weclome);
        context = this;
        app = (App) getApplication();
        // Written before the delay, so it is set even if the user leaves during the wait.
        SharedPrefsUtil.putValue(context, "has_splash", true);
        Observable.timer(STARTACTIVITY_DELAY, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long delay) {
                        onDelayFinished(delay);
                    }
                    public void onDelayFinished(Long delay) {
                        // Both a stored token and an unexpired session are needed; otherwise login
                        // opens and this screen finishes.
                        if (AccountManager.getInstance().getToken() != null && !HttpFactory.getInstance(app).isExpired()) {
                            goToMainIfPermitted();
                        } else {
                            LoginActivity.start(context);
                            finish();
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes back, so the splash cannot be skipped.
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void goToMainIfPermitted() {
        // Request code 0 here is the one onRequestPermissionsResult checks; if the permissions are
        // already granted, home opens at once.
        boolean grant = AppUtils.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        }, 0);
        if (grant) {
            MainActivity.startHome(this);
            finish();
        }
    }

    private void showPermissionDialog() {
        PermissionDialog dialog = new PermissionDialog(this,
                getString(R.string.locationPer),
                getString(R.string.locationPerDes));
        dialog.setListener(new PermissionDialog.OnPermissionListener() {
            @Override
            public void onCancel(PermissionDialog dialog) {
                dialog.cancel();
            }
            @Override
            public void onConfirm(PermissionDialog dialog) {
                Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                localIntent.setData(uri);
                startActivity(localIntent);
                dialog.cancel();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any dismissal, after cancel or after opening settings, finishes the splash
                // unless it is already finishing.
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            // Only the first result, coarse location, is checked; an empty array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MainActivity.startHome(this);
                finish();
            } else {
                showPermissionDialog();
            }
        }
    }

}
