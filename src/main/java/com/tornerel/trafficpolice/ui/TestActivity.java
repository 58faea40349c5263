/*
 * Screen built from the test_test layout with two buttons that must be present. start opens it
 * with a plain intent. onClick only reads the clicked view's id, and initAfterViews has no body.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;

@PageConfig(priority = R.layout.test_test)
public class TestActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    private Button bt0;
    @FieldOption(required = true)
    private Button bt1;

    /**
     * Opens the screen with a plain intent and no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TestActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
    }
}
