/*
 * Shows a message with cancel and confirm buttons. Cancel tells a listener without closing the
 * dialog; confirm just closes it. A back press or a touch outside also closes it.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class QueueDeleteialog extends BaseDialog {

	@FieldOption(required = true)
	private TextView tv_alarm;
	@FieldOption(required=true)
	private View tv_cancel;
	@FieldOption(required=true)
	private View tv_confirm;
	
	/**
	 * Shown only when it is non-empty; otherwise the layout's own text stays.
	 */
	String alarm;
	
	private OnCancelListener listener;
	
	public QueueDeleteialog(Context context, String alarm) {
		super(context, R.layout.dialog_queue_delete);
		this.alarm = alarm;
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		if(!TextUtils.isEmpty(alarm))
			tv_alarm.setText(alarm);
	}

	@Override
	public void onClick(View view) {
		// Cancel only calls the listener and keeps the dialog open. Confirm closes the dialog
		// through cancel() with no callback.
		switch (view.getId()) {
			case R.id.tv_cancel:
				if(listener != null)
					listener.onCancel();
				break;
			case R.id.tv_confirm:
				cancel();
				break;
		}
	}

	@Override
	protected void applyLayoutParams(WindowManager.LayoutParams params) {
		// Lets a back press or a touch outside close the dialog.
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		getWindow().setBackgroundDrawable(
				getContext().getResources().getDrawable(R.drawable.public_dialog));
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}
	
	public void setListener(OnCancelListener listener) {
		this.listener = listener;
	}

	public static interface OnCancelListener {
		void onCancel();
	}
		
}
