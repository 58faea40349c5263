/*
 * Shows the plate number of one map position in a dialog four fifths as wide as the screen.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.MapLatLong;

public class MotorInfoDialog extends BaseDialog {

	@FieldOption
	private TextView tv_plate;

	/**
	 * initView reads this directly, so it must not be null before the dialog is shown.
	 */
	private final MapLatLong mapLatLong;

	public MotorInfoDialog(Context context, MapLatLong mapLatLong) {
		super(context, R.layout.dialog_motorinfo);
		this.mapLatLong = mapLatLong;
	}

	@Override
	protected void initView(View view) {
		tv_plate.setText(this.mapLatLong.plateNo);
	}

	@Override
	protected void applyLayoutParams(WindowManager.LayoutParams params) {
		getWindow().setBackgroundDrawable(
				getContext().getResources().getDrawable(R.drawable.public_dialog));
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Uses integer maths on the display width; for example, 1080 pixels gives 864. Multiplying
		// before dividing keeps the fraction from being cut off.
		params.width = wm.getDefaultDisplay().getWidth() * 4 / 5;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}

}
