/*
 * Settings screen with one toggle that switches automatic upload on or off for a single category
 * chosen by the caller. The integer type passed to start maps to one boolean shared-preferences
 * key, and that key sets the toggle's initial state. Each change writes the key and then starts
 * UploadService, or stops and starts it. The read switch and both write switches list the same
 * type-to-key pairs and must stay in step, or the toggle will show a value different from the one
 * it saves.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.util.SharedPrefsUtil;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.service.UploadService;

@PageConfig(priority = R.layout.activity_auto_upload, order = R.layout.base_actionbar)
public class AutoUploadActivity extends BaseToolbarActivity {
    @FieldOption(required = true)
    private ToggleButton is_auto_upload;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;

    /**
     * The accepted type values are 1, 1001, 1002, 2001, 2002, 3001, 3002, 4001 and 4002. Any other
     * value shows an unchecked toggle that saves no key.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent(context, AutoUploadActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.setting));

        Intent intent = getIntent();
        // Without the extra, type is 0 and falls to the default branches.
        int type = intent.getIntExtra("type", 0);
        boolean isChecked = false;
        switch (type) {
            case 1001:
                // The stored value must be a Boolean, because the returned Object is cast to
                // boolean. false is passed as the default.
                isChecked = (boolean) SharedPrefsUtil.getValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_DIRECTIONF", false);
                break;
            case 1002:
                isChecked = (boolean) SharedPrefsUtil.getValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_LOCK", false);
                break;
            case 1:
                isChecked = (boolean) SharedPrefsUtil.getValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_DEF", false);
                break;
            case 2001:
                isChecked = (boolean) SharedPrefsUtil.getValue(mContext, "AUTO_UPLOAD_MOTORBIKE", false);
                break;
            case 2002:
                isChecked = (boolean) SharedPrefsUtil.getValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_INFO", false);
                break;
            case 3001:
                isChecked = (boolean) SharedPrefsUtil.getValue(mContext, "AUTO_UPLOAD_BAN_BREAK_ONCE", false);
                break;
            case 3002:
                isChecked = (boolean) SharedPrefsUtil.getValue(mContext, "AUTO_UPLOAD_BAN_BREAK_TWICE", false);
                break;
            case 4001:
                isChecked = (boolean) SharedPrefsUtil.getValue(mContext, "AUTO_UPLOAD_PARKED_ACCIDENT", false);
                break;
            case 4002:
                isChecked = (boolean) SharedPrefsUtil.getValue(mContext, "AUTO_UPLOAD_PARKED_QUICE", false);
                break;
            default:
                break;
        }
        // The state is set before the listener is attached, so restoring it writes nothing and
        // leaves the service alone.
        is_auto_upload.setChecked(isChecked);
        is_auto_upload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the toggle on stores true under this type's key and starts
                // UploadService. The service is started even for an unknown type, where no key is
                // written.
                if (isChecked) {
                    switch (type) {
                        case 1001:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_DIRECTIONF", true);
                            break;
                        case 1002:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_LOCK", true);
                            break;
                        case 1:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_DEF", true);
                            break;
                        case 2001:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_MOTORBIKE", true);
                            break;
                        case 2002:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_INFO", true);
                            break;
                        case 3001:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_BAN_BREAK_ONCE", true);
                            break;
                        case 3002:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_BAN_BREAK_TWICE", true);
                            break;
                        case 4001:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_ACCIDENT", true);
                            break;
                        case 4002:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_QUICE", true);
                            break;
                        default:
                            break;
                    }
                    UploadService.start(mContext);
                } else {
                    // Turning the toggle off stores false and then stops and starts UploadService,
                    // so the service is running again afterwards instead of staying stopped.
                    switch (type) {
                        case 1001:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_DIRECTIONF", false);
                            break;
                        case 1002:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_LOCK", false);
                            break;
                        case 1:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_DEF", false);
                            break;
                        case 2001:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_MOTORBIKE", false);
                            break;
                        case 2002:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_TYPE_INFO", false);
                            break;
                        case 3001:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_BAN_BREAK_ONCE", false);
                            break;
                        case 3002:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_BAN_BREAK_TWICE", false);
                            break;
                        case 4001:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_ACCIDENT", false);
                            break;
                        case 4002:
                            SharedPrefsUtil.putValue(mContext, "AUTO_UPLOAD_PARKED_QUICE", false);
                            break;
                        default:
                            break;
                    }
                    UploadService.stop(mContext);
                    UploadService.start(mContext);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the return icon closes the screen; other clicks are ignored.
        if (v.getId() == R.id.iv_return) {
            finish();
        }
    }
}
