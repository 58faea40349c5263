/*
 * Shows a title and a message given by the caller, with cancel and confirm buttons, and passes
 * each tap to a listener. Neither button closes the dialog; the listener receives the dialog and
 * decides what to do with it. The window spans the full width on the shared public background.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class PermissionDialog extends BaseDialog {

    @FieldOption(required=true)
	private TextView tv_cancel;
    @FieldOption(required=true)
	private TextView tv_confirm;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_content;
    
    /**
     * Set in the constructor and applied in initView. There is no setter, so showing other text
     * needs a new dialog.
     */
    private String title;
    private String content;
    
    private OnPermissionListener listener;
    
	public PermissionDialog(Context context, String title, String content) {
		super(context, R.layout.dialog_permission);

		this.title = title;
		this.content = content;
	}

	@Override
	protected void initView(View view) {
		tv_title.setText(title);
		tv_content.setText(content);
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
	public void onClick(View v) {
		// With no listener set, both buttons do nothing and the dialog stays open.
		if(listener == null) {
			return;
		}
		switch(v.getId()) {
			case R.id.tv_cancel:
				listener.onCancel(this);
				break;
			case R.id.tv_confirm:
				listener.onConfirm(this);
				break;
		}
	}
	
	 public void setListener(OnPermissionListener listener) {
        this.listener = listener;
    }
	 
	/**
	 * The caller implements this to react to a tap; the dialog passed in is the one that was
	 * tapped.
	 */
	public interface OnPermissionListener {

		void onCancel(PermissionDialog dialog);
		
		void onConfirm(PermissionDialog dialog);
	}
	
}
