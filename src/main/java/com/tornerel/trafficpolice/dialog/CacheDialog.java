/*
 * Asks the user to confirm or decline a cache action and reports the choice, along with the dialog
 * itself, to a CacheActionListener.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class CacheDialog extends BaseDialog {
    @FieldOption(required = true) private View tv_cancel;
    @FieldOption(required = true) private View tv_confirm;
    @FieldOption private TextView tv_title;
    /**
     * Both buttons close the dialog only after calling this listener, and only when one is set.
     */
    private CacheActionListener listener;

    public CacheDialog(Context context) {
        super(context, R.layout.dialog_cache);
    }

    @Override
    protected void initView(View view) {
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        // Full width with wrap-content height, on the public_dialog background.
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.public_dialog));
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.tv_cancel:
                if (listener != null){
                    // The listener gets the dialog before it is cancelled, so the callback can
                    // still use it.
                    listener.onCancel(this);
                    cancel();
                }
                break;
            case R.id.tv_confirm:
                if (listener != null){
                    listener.onConfirm(this);
                    cancel();
                }
                break;

        }
    }


    /**
     * Both callbacks receive the dialog instance, so one listener can serve several dialogs.
     */
    public interface CacheActionListener {
        void onConfirm(CacheDialog dialog);
        void onCancel(CacheDialog dialog);
    }

    public void setListener(CacheActionListener listener) {
        this.listener = listener;
    }
}
