/*
 * Base for dialogs built from one layout resource. onCreate inflates the layout and injects views
 * and click handling through AppUtils.injectViews. It then calls initView and finally adjusts the
 * window attributes. Subclasses override initView for setup, onClick for clicks, and
 * applyLayoutParams to change the default full-width, content-height, bottom-anchored placement.
 */
package com.tornerel.trafficpolice.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;

public class BaseDialog extends Dialog implements View.OnClickListener {

    protected int layoutResId;

    /**
     * Uses the baseDialogStyle theme; the other constructor lets the caller choose the theme.
     */
    public BaseDialog(Context ctx, int layoutResId) {
        super(ctx, R.style.baseDialogStyle);
        this.layoutResId = layoutResId;
    }

    public BaseDialog(Context ctx, int themeResId, int layoutResId) {
        super(ctx, themeResId);
        this.layoutResId = layoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
        setContentView(rootView);
        AppUtils.injectViews(rootView, this, this);
        initView(rootView);
        // Attributes are read, adjusted and written back after setContentView, so what
        // applyLayoutParams sets is applied to this dialog's window.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        applyLayoutParams(lp);
        getWindow().setAttributes(lp);
    }

    protected void applyLayoutParams(WindowManager.LayoutParams lp) {
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
    }

    protected void initView(View rootView) {

    }

    @Override
    public void onClick(View v) {

    }
}
