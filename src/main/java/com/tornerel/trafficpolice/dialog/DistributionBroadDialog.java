/*
 * Confirmation dialog that shows a given name and, on confirm, passes the name shown in
 * tv_notice_name to a ValueCallback. An empty shown name blocks confirmation with a toast;
 * otherwise the text view is cleared, the callback runs and the dialog is cancelled. The window is
 * four fifths of the display width on a transparent background.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

/**
 * 分发广播
 */

public class DistributionBroadDialog extends BaseDialog {

    @FieldOption(required = true)
    private View iv_cancel;
    @FieldOption
    private TextView tv_notice_name;
    @FieldOption(required = true)
    private View tv_confirm;
    private String name;
    private Context context;
    private ValueCallback<String> listener;

    public DistributionBroadDialog(Context context, String name) {
        super(context, R.layout.dialog_distribution_broad);
        this.name = name;
        this.context = context;
    }

    @Override
    protected void initView(View view) {
        // A null or empty name leaves the text view as the layout defines it, and that text then
        // decides whether confirm can pass.
        if (!TextUtils.isEmpty(name)){
            tv_notice_name.setText(name);
        }

    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.transparent));
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        layoutParams.width = display.getWidth() * 4/5;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.iv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                // Without a listener, confirm neither validates nor closes.
                if (listener != null){
                    String new_name = tv_notice_name.getText().toString().trim();
                    // The toast says no one is in the current range, so the broadcast cannot be
                    // edited; the dialog stays open.
                    if (TextUtils.isEmpty(new_name)){
                        Toast.makeText(context, "当前范围无人员无法编辑广播", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    tv_notice_name.setText("");
                    listener.accept(new_name);
                    cancel();
                }
                break;
        }
    }

    public void setListener(ValueCallback<String> listener){
        this.listener = listener;
    }
}
