/*
 * Bottom sheet offering two scan options. The ID card row reports 0 and the driving licence row
 * reports 1 to ScanOptionListener, and either choice then closes the dialog.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class UserIdScanDialog extends BaseDialog {
    @FieldOption(required = true)
    private TextView tv_userID;//用户身份证
    @FieldOption(required = true)
    private TextView tv_drives;//驾驶证

    private ScanOptionListener listener;

    public UserIdScanDialog(Context context) {
        super(context, R.style.bottomDialogStyle2, R.layout.dialog_userid_scan);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_userID:
                if (listener != null)
                    listener.onScanOption(0);
                // The dialog closes after a choice even when no listener is set.
                cancel();
                break;
            case R.id.tv_drives:
                if (listener != null)
                    listener.onScanOption(1);
                cancel();
                break;
        }
    }


    public interface ScanOptionListener {

        void onScanOption(int action);
    }

    public void setListener(ScanOptionListener listener) {
        this.listener = listener;
    }
}
