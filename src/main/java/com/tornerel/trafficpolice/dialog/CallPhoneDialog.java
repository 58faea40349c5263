/*
 * Shows a person's name with a call button, and dials the given number when that button is tapped.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.PhoneUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class CallPhoneDialog extends BaseDialog {
    @FieldOption private TextView tv_name;
    @FieldOption(required = true) private ImageView btn_call_phone;
    /**
     * Shown only when non-empty; otherwise the layout's own text stays in tv_name.
     */
    private String name;
    /**
     * Dialled through PhoneUtils.call. When it is null or empty, the call button does nothing.
     */
    private String phone;
    /**
     * The context from the constructor, handed to PhoneUtils.call.
     */
    private Context context;
    public CallPhoneDialog(Context context,String name,String phone) {
        super(context, R.layout.dialog_duty_callphone);
        this.context = context;
        this.name = name;
        this.phone = phone;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        if(!TextUtils.isEmpty(name)){
            tv_name.setText(name);
        }
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        // Back press and outside touches both close the dialog, so placing the call is optional.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Wraps its content in both directions instead of spanning the screen.
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View v) {
        // The base handling runs first, and then the call button is checked.
        super.onClick(v);
        if(v.getId() == R.id.btn_call_phone) {
            if(!TextUtils.isEmpty(phone)) {
                PhoneUtils.call(context,phone);
            }
        }
    }
}
