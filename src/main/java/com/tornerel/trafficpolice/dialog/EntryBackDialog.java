/*
 * Two-button confirmation dialog at four fifths of the display width: cancel closes it, and
 * confirm calls EntryBackListener with the dialog itself. Confirm does not close the dialog, so
 * the listener receives the instance and decides whether to dismiss it.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class EntryBackDialog extends BaseDialog {

    @FieldOption(required = true)
    private View tv_confirm;
    @FieldOption(required = true)
    private View tv_cancel;
    private EntryBackListener listener;

    public EntryBackDialog(Context context) {
        super(context, R.layout.dialog_entry_back);
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.public_dialog));
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Integer arithmetic, so a 720-pixel-wide display gives 576.
        layoutParams.width = display.getWidth() * 4/5;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                // With no listener set, confirm has no effect and the dialog stays open.
                if (listener != null){
                    listener.onConfirm(this);
                }
                break;
        }
    }

    /**
     * Passing the dialog lets the callback close or reuse it without keeping its own reference.
     */
    public interface EntryBackListener {
        void onConfirm(EntryBackDialog dialog);
    }

    public void setListener(EntryBackListener listener) {
        this.listener = listener;
    }
}
