/*
 * Shows a full-width dialog with a cancel button and a confirm button. Cancel closes the dialog.
 * Confirm only notifies the listener set through setListener, so closing is left to that listener
 * or to the user.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class AccidentFastIdentifyDialog extends BaseDialog {
    @FieldOption(required = true) private View tv_cancel;
    @FieldOption(required = true) private View tv_confirm;
    /**
     * Null until setListener is called, and confirm taps are ignored while it is null.
     */
    private OnConfirmListener listener;
    public AccidentFastIdentifyDialog(Context context) {
        super(context, R.layout.dialog_fast_accident_identify);
    }

    @Override
    public void onClick(View v) {
        // The switch handles only the two views marked required.
        switch (v.getId()){
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                if (listener != null){
                    listener.onConfirm();
                }
                break;
        }
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        // Back press and a touch outside both close the dialog, so a confirm may never arrive.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.public_dialog));
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
    /**
     * Called on every confirm tap. The dialog stays open afterwards, so nothing here stops it
     * firing more than once.
     */
    public interface OnConfirmListener{
        /**点击确定按钮*/
        void onConfirm();
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }
}
