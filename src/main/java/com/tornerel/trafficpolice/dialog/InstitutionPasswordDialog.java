/*
 * Password prompt that compares the trimmed input with the password given to the constructor. A
 * match calls PasswordListener.onPasswordCorrect and then cancels the dialog; a mismatch shows a
 * toast and leaves the dialog open for another try. The window is four fifths of the display width
 * with wrapped height.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

/**
 * 进入机构密码
 */

public class InstitutionPasswordDialog extends BaseDialog {

    @FieldOption
    private EditText et_password;
    @FieldOption(required = true)
    private TextView tv_next;
    private String password; //用于跟用户输入做对比
    private Context mContext;

    public InstitutionPasswordDialog(Context context, String password) {
        super(context, R.layout.dialog_institution_password);
        this.password = password;
        this.mContext = context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_next:
                String tempPwd = et_password.getText().toString().trim();
                // Only the input is trimmed, and the comparison is exact and case-sensitive, so a
                // stored password with leading or trailing spaces can never match. The
                // constructor's password must not be null, and a listener must be set before a
                // correct entry is confirmed.
                if (password.equals(tempPwd)) {
                    listener.onPasswordCorrect();
                    cancel();
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.entry_correct_password), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public interface PasswordListener {
        void onPasswordCorrect();
    }

    public PasswordListener listener;

    public void setListener(PasswordListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        layoutParams.width = display.getWidth() * 4/5;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

}
