/*
 * Asks the user to confirm signing out: cancel closes the dialog, while confirm calls
 * SignOutListener.onSignOut with the dialog and leaves closing to the listener.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class SignOutDialog extends BaseDialog {
    @FieldOption(required = true)
    private View tv_confirm;
    @FieldOption(required = true)
    private View tv_cancel;

    private SignOutListener listener;

    public SignOutDialog(Context context) {
        super(context, R.layout.dialog_signout);
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        Window window=getWindow();
        window.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.public_dialog));
        // Full window width, with height fitted to the content.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                // Without a listener confirm does nothing; the dialog itself is passed so the
                // receiver can dismiss it.
                if(listener!=null){
                    listener.onSignOut(this);
                }
                break;
        }
    }

    public void setListener(SignOutListener listener) {
        this.listener = listener;
    }

    public interface SignOutListener {

        void onSignOut(SignOutDialog dialog);
    }
}
