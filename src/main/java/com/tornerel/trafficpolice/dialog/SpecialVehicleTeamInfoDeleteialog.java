/*
 * Confirms a delete. Cancel closes the dialog, and confirm calls DeleteListener.onDeleteConfirmed
 * without closing it, so the listener handles both the delete and the dismissal.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class SpecialVehicleTeamInfoDeleteialog extends BaseDialog {

    @FieldOption(required = true)
    private View     tv_confirm;
    @FieldOption(required = true)
    private View     tv_cancel;

    private DeleteListener listener;

    public SpecialVehicleTeamInfoDeleteialog(Context context) {
        super(context, R.layout.dialog_special_vehicle_team_info_delete);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                if (listener != null) {
                    // The listener gets no reference to the dialog, so whoever created it must
                    // keep one to close it.
                    listener.onDeleteConfirmed();
                }
                break;
        }
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        // Touching outside or pressing back cancels the dialog, just like the cancel button.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        Window window = getWindow();
        window.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.public_dialog));
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }


    public interface DeleteListener {
        void onDeleteConfirmed();
    }

    public void setListener(DeleteListener listener) {
        this.listener = listener;
    }
}
