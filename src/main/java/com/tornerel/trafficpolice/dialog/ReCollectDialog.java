/*
 * Shows the auto_collect message with cancel and confirm buttons. Each button tells an optional
 * listener which one was pressed, then closes the dialog. It spans the full width on the shared
 * background.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class ReCollectDialog  extends BaseDialog {

	@FieldOption(required=true)
	private TextView tv_cancel;
	@FieldOption(required=true)
	private TextView tv_confirm;
	@FieldOption
	private TextView tv_content;
	
	public ReCollectDialog(Context context) {
		super(context, R.layout.dialog_re_collect_record);
	}

	@Override
	protected void initView(View view) {
		getContext().getResources();
		// The text comes from a fixed string resource; nothing from the caller is shown.
		tv_content.setText(R.string.auto_collect);
	}

	@Override
	protected void applyLayoutParams(WindowManager.LayoutParams params) {
		getWindow().setBackgroundDrawable(
				getContext().getResources()
						.getDrawable(R.drawable.public_dialog));
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Both buttons call the listener before cancel(), so the callback runs while the dialog is
		// still showing. With no listener, the buttons just close the dialog.
		case R.id.tv_cancel:
			if (listener != null) {
				listener.onCancel();
			}
			cancel();
			break;

		case R.id.tv_confirm:
			if (listener != null) {
				listener.onConfirm();
			}
			cancel();
			break;
		}
	}

	public static interface OnCollectListener {

		void onConfirm();

		void onCancel();

	}

	/**
	 * Public and set by setListener; it may stay null.
	 */
	public OnCollectListener listener;

	public void setListener(OnCollectListener listener) {
		this.listener = listener;
	}
	
}
