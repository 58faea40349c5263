/*
 * Asks the user to confirm, with a cancel button and a sign button, and calls back only on sign.
 * Both buttons close the dialog, and the base class's onClick runs first.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class PatrolInfoDialog extends BaseDialog {

	@FieldOption(required = true)
	private TextView tv_cancel;
	@FieldOption(required = true)
	private TextView tv_sign;
	
	private Context mContext;
	
	/**
	 * Optional; when it is null, sign still closes the dialog.
	 */
	OnConfirmListener confirm;
	
	public PatrolInfoDialog(Context context,OnConfirmListener confirm) {
		super(context, R.layout.dialog_patrolinfo);
		mContext = context;
		this.confirm = confirm;
	}

	@Override
	protected void initView(View view) {
	}

	@Override
	protected void applyLayoutParams(WindowManager.LayoutParams params) {
		// getDimension returns the size in pixels for the current screen density; the cast drops
		// the fraction.
		int weight = (int) mContext.getResources().getDimension(R.dimen.size_223dp);
		params.width = weight;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		if(view.getId() == R.id.tv_cancel) {
			dismiss();
		} else if(view.getId() == R.id.tv_sign) {
			// The callback runs before dismiss, so the listener sees the dialog still open.
			if(this.confirm != null){
				confirm.onConfirm();
			}
			dismiss();
		}
	}
	
	public interface OnConfirmListener {
		void onConfirm();
	}
}
