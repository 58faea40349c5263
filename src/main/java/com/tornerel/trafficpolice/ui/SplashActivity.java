/*
 * Launch screen. It closes at once when its task is only being brought to the front. Otherwise it
 * reads the "has_splash" preference and always hands off to WelcomeActivity, then finishes.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.SharedPrefsUtil;

/**
 * 启动界面
 */
public class SplashActivity extends Activity {

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the existing task is reopened through this entry, finishing here returns the user
        // to the screen already on top.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        context = this;
        // 读取引导页标记，结果未使用
        ((Boolean) SharedPrefsUtil.getValue(context, "has_splash", false)).booleanValue();
        WelcomeActivity.launch(context);
        finish();
    }
}
