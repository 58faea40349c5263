/*
 * Builds a centred dialog whose grid gets one menu entry for each item in the given list. For each
 * item, initView takes a view from the grid's cache and reuses it if it is a ScaleImageView.
 * Otherwise it builds a TextView with fixed text and a top icon. Either way the view is appended
 * to the grid.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.MenuInfo;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.ScaleImageView;

import java.util.List;

public class MenuDialog extends BaseDialog {
	
	@FieldOption
	public GridLayout gl_meanu;

	/**
	 * The list must not be null when initView runs; its size sets how many entries are added.
	 */
	private List<MenuInfo> infoList;
	private Context mContext;
	
	public MenuDialog(Context context, List<MenuInfo> infoList) {
		super(context, R.layout.dialog_home_menu);
		this.mContext = context;
		this.infoList = infoList;
	}

	@Override
	protected void initView(View view) {
		for(MenuInfo info : infoList) {
			View menuView = gl_meanu.getCacheView();
			TextView tv_menu = null;
			// A cached ScaleImageView is cast to TextView and reused as it is. Any other result,
			// including null, leads to a new TextView.
			if(menuView instanceof ScaleImageView) {
				tv_menu = (TextView) menuView;
			} else {
				tv_menu = new TextView(mContext);
				tv_menu.setGravity(4);
				tv_menu.setCompoundDrawablePadding(20);
				// New entries are drawn at 20% opacity with the same label and icon, whatever the
				// item.
				tv_menu.setAlpha(0.2f);
				tv_menu.setTextColor(mContext.getResources().getColor(R.color.color_333333));
				tv_menu.setText("移动采集");
				tv_menu.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources()
						.getDrawable(R.drawable.main_illegally), null, null);
			}
			gl_meanu.addViewAtEnd(tv_menu);
		}
	}

	@Override
	protected void applyLayoutParams(WindowManager.LayoutParams params) {
		// The window wraps its content and sits in the centre of the screen.
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height =  WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
	}
}
