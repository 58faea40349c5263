/*
 * Hint dialog with a single confirm button that opens KeyCarActivity for the plate number given to
 * the constructor, passing 1 as the third argument. Confirm does not close the dialog; it is shown
 * at full width with wrapped height over the public_dialog background.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.ui.KeyCarActivity;

public class KeycarHintDialog extends BaseDialog {

    @FieldOption(required = true)
    private View tv_confirm;

    private final String plateNo;
    public KeycarHintDialog(Context context, String plateNo) {
        super(context, R.layout.dialog_keycar_hint);
        this.plateNo = plateNo;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                // Runs on every tap, so repeated taps launch again while the dialog stays up.
                KeyCarActivity.launch(getContext(),plateNo,1);
                break;
        }
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.public_dialog));
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
