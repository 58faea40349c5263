/*
 * Shows the privacy statement in a full-screen popup over a translucent dark backdrop. The OK and
 * cancel buttons both just close it, and a link opens the privacy page in WebActivity. The popup
 * is focusable so the back key can close it. showAtCenter places it centered over the activity's
 * decor view.
 */
package com.tornerel.trafficpolice.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.WebActivity;

public class PrivacyPopup extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener{

    private Context context;
    private View contentView;

    TextView okView;
    TextView cancelView;
    TextView webView;

    private PrivacyClickListener listener;

    public PrivacyPopup(Context context) {
        super(context);
        this.context = context;
        // Inflated without a parent, so the popup window's own width and height set below decide
        // its size.
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_window_privacy_statement, null);
        okView = (TextView) contentView.findViewById(R.id.tv_ok);
        cancelView = (TextView) contentView.findViewById(R.id.tv_no);
        webView = (TextView) contentView.findViewById(R.id.tv_web);
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
        webView.setOnClickListener(this);
        setContentView(contentView);
        // 设置弹窗的宽度
        ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // 设置弹窗的高度
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // 设置弹窗可获得焦点，响应返回键
        this.setFocusable(true);
        this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_round_white_10));
        // This call replaces the rounded white background set just above, so the visible backdrop
        // is the translucent black color.
        this.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4D000000")));
        this.setOnDismissListener(this);
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Accept and decline act the same way here: both only dismiss the popup.
            case R.id.tv_ok:
                dismiss();
                break;
            case R.id.tv_no:
                dismiss();
                break;
            case R.id.tv_web:
                // Opens the page in WebActivity without dismissing the popup.
                WebActivity.start(context, "http://app.example/app/privacy.htm");
                break;
            default:
                break;
        }
    }

    public void setListener(PrivacyClickListener listener){
        this.listener = listener;
    }

    public void showAtCenter(Activity activity){
        // Gravity.CENTER with zero offsets puts the popup in the middle of the activity window.
        this.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }


    public interface PrivacyClickListener{

        void onPrivacyClick(View view);
    }

}
