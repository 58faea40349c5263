/*
 * Shows a fixed first-parking warning with one acknowledge button.
 */
package com.tornerel.trafficpolice.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells the officer that the vehicle being collected is parked here for the first time, so the
 * collection should be checked before it is submitted.
 */
public class ParkingCheckDialog extends AlertDialog {

    public ParkingCheckDialog(Context context) {
        super(context);
        setTitle("提示");
        setMessage("该车辆为首次停放，请核实后再采集");
        // A null click listener leaves the button with AlertDialog's own behaviour of closing the
        // dialog.
        setButton(BUTTON_POSITIVE, "知道了", (DialogInterface.OnClickListener) null);
    }

    /**
     * Not shown for an activity that is finishing, whose window can no longer take a dialog.
     */
    public void show(Context context) {
        // Any other context, or an activity that is still running, shows the dialog as usual.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        show();
    }
}
