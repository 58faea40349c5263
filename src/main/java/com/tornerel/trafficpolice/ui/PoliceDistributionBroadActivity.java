/*
 * Lets the user type a broadcast text and hands it back to the activity that opened this screen.
 * start opens it with startActivityForResult, so the caller receives the text in its
 * onActivityResult. Publishing non-blank text sets RESULT_OK with the trimmed text under the extra
 * "broadCotent" and finishes. The return arrow and the menu item finish without calling setResult,
 * so the caller gets Android's default RESULT_CANCELED.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;

@PageConfig(priority = R.layout.activity_police_distribution_broad)
public class PoliceDistributionBroadActivity extends BaseToolbarActivity {
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private TextView tv_menu;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View tv_publish;
    @FieldOption
    private EditText et_broad;

    /**
     * requestCode is handed back to the caller's onActivityResult, so the caller can tell this
     * result apart from its other requests.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PoliceDistributionBroadActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
    }

    @Override
    protected void bindViews(View rootView) {
        super.bindViews(rootView);
        // The menu item is relabelled as a white "cancel" action, and onClick treats it the same
        // as the return arrow.
        tv_title.setText(getString(R.string.broadContent));
        tv_menu.setTextColor(getResources().getColor(R.color.white));
        tv_menu.setText(getString(R.string.cancel));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
            case R.id.tv_menu:
                finish();
                break;
            case R.id.tv_publish:
                // Because of trim(), text made only of spaces counts as empty: it gets the hint
                // toast and is never returned.
                String broad = et_broad.getText().toString().trim();
                if (TextUtils.isEmpty(broad)) {
                    showShortToast(getString(R.string.commandBroadHint));
                } else {
                    Intent intent = new Intent();
                    // The caller must read the result with exactly this key string.
                    intent.putExtra("broadCotent", broad);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }

    }
}
