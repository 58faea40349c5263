/*
 * Shows a dialog with one text field and cancel/confirm buttons, and hands the trimmed text to a
 * ValueCallback when confirmed. initView adds a watcher that enables confirm only while the field
 * has text. applyLayoutParams sizes the window to four fifths of the display width on a
 * transparent background, and onClick routes the two button ids.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class CommandPersonDialog extends BaseDialog{

    @FieldOption
    private EditText et_person;
    @FieldOption(required = true)
    private View tv_cancel;
    @FieldOption(required = true)
    private View tv_confirm;
    private ValueCallback<String> listener;

    public CommandPersonDialog(Context context){
        super(context, R.layout.dialog_command_person);

    }

    @Override
    protected void initView(View view) {
        et_person.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so clearing the field disables confirm again; before the
                // first edit the button keeps its initial state.
                if (TextUtils.isEmpty(s)){
                    tv_confirm.setEnabled(false);
                }else{
                    tv_confirm.setEnabled(true);
                }
            }
        });
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.transparent));
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Integer arithmetic multiplies before dividing, so a 1080-pixel-wide display gives 864.
        layoutParams.width = display.getWidth() * 4/5;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                // Without a listener, confirm does nothing and the dialog stays open; with one,
                // the dialog is cancelled before the value is delivered.
                if (listener != null){
                    cancel();
                    listener.accept(et_person.getText().toString().trim());
                }
                break;
        }
    }

    public void setListener(ValueCallback<String> listener){
        this.listener = listener;
    }
}
