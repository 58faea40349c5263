/*
 * A shared confirm dialog: it shows a title from a string resource, closes itself on cancel, and
 * on confirm only tells the listener. It spans the full width on the shared background.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

/**
 * 公用的对话框
 * 
 */
public class PublicDialog extends BaseDialog {
	
	private OnConfirmListener listener;
	/**
	 * A string resource id, not text; initView sets it on tv_title.
	 */
	private final int titleRes;

	@FieldOption(required=true)
	private View tv_cancel;
	@FieldOption(required=true)
	private View tv_confirm;
	@FieldOption
	private TextView tv_title;

	public PublicDialog(Context context, int titleRes) {
		super(context, R.layout.dialog_public);
		this.titleRes = titleRes;
	}

	@Override
	protected void applyLayoutParams(WindowManager.LayoutParams params) {
		getWindow().setBackgroundDrawable(
				getContext().getResources().getDrawable(R.drawable.public_dialog));
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}

	@Override
	protected void initView(View view) {
		tv_title.setText(this.titleRes);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_cancel:
				// cancel() closes the dialog, which also fires any cancel listener set through
				// Dialog.
				cancel();
				break;
			case R.id.tv_confirm:
				// Confirm leaves the dialog open; the listener receives it and must close it if
				// needed. With no listener, confirm does nothing.
				if (listener != null) {
					listener.onConfirm(this);
				}
				break;
		}
	}

	public static interface OnConfirmListener {
		
		void onConfirm(PublicDialog dialog);
		
	}

	public void setListener(OnConfirmListener listener) {
		this.listener = listener;
	}
	
}
