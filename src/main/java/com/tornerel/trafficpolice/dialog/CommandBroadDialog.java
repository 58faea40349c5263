/*
 * Collects a broadcast text and passes it to a ValueCallback once confirmed. A text watcher keeps
 * the confirm button enabled only while the field is non-empty. Confirming trims the text, clears
 * the field, closes the dialog and then delivers the text. Cancel only closes the dialog and keeps
 * the typed text in the field.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class CommandBroadDialog extends BaseDialog {
    @FieldOption private EditText et_broad;
    @FieldOption(required = true) private View tv_cancel;
    @FieldOption(required = true) private View tv_confirm;
    /**
     * Receives the trimmed text. While it is null, confirm does nothing.
     */
    private ValueCallback<String> listener;

    public CommandBroadDialog(Context context) {
        super(context, R.layout.dialog_command_broad);
    }

    @Override
    protected void initView(View view) {
        et_broad.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit; for example, deleting the last character disables
                // confirm. Text made only of spaces still counts as non-empty here, even though
                // trimming on confirm turns it into an empty string.
                tv_confirm.setEnabled(!TextUtils.isEmpty(s));
            }
        });
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        // Transparent window background, with a width of four fifths of the screen.
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.transparent));
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams.width = wm.getDefaultDisplay().getWidth()*4/5;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                if (listener != null){
                    // The text is read before the field is cleared, because setText("") would
                    // otherwise empty it.
                    String broad = et_broad.getText().toString().trim();
                    // Clearing the field also triggers the watcher, which disables confirm until
                    // new text is typed.
                    et_broad.setText("");
                    cancel();
                    listener.accept(broad);
                }
                break;

        }
    }

    public void setListener(ValueCallback<String> listener) {
        this.listener = listener;
    }

}
