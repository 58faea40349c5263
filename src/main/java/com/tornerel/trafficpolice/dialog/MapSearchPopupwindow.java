/*
 * Opens a small popup window with three search radius options and tells a listener which one was
 * tapped. configureWindow sets the window's size, focus, background and animation. onClick turns
 * the tapped option into a radius in metres and a display label.
 */
package com.tornerel.trafficpolice.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BasePopupWindow;
import com.tornerel.trafficpolice.base.FieldOption;

public class MapSearchPopupwindow extends BasePopupWindow {

	/**
	 * The three radius options; onClick acts only on their ids.
	 */
	@FieldOption(required = true)
	private View rb_1;
	@FieldOption(required = true)
	private View rb_3;
	@FieldOption(required = true)
	private View rb_5;
	
    private OnRadiusSelectedListener listener;
    

	public MapSearchPopupwindow(Activity activity) {
		super(activity, R.layout.activity_mapsearch_select);
	}

	@Override
	protected void configureWindow(PopupWindow window) {
		// A touch outside does not close the window; being focusable lets it take key input.
		window.setOutsideTouchable(false);
		window.setFocusable(true);
		window.setWidth(LayoutParams.WRAP_CONTENT);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.map_search_bg));
		window.setAnimationStyle(R.style.topScaleAnimStyle); 
	
	}

	@Override
	public void onClick(View v) {
		// With no listener set, taps do nothing.
		if(listener == null) {
			return;
		}
		
		switch(v.getId()) {
		// Each option pairs metres with its label; for example, rb_3 gives 3000 and "3km". Other
		// ids are ignored.
		case R.id.rb_1:
			listener.onRadiusSelected(this, 1000, "1km");
			break;
		case R.id.rb_3:
			listener.onRadiusSelected(this, 3000, "3km");
			break;
		case R.id.rb_5:
			listener.onRadiusSelected(this, 5000, "5km");
			break;
		}
	}

	/**
	 * 选择搜索范围的监听
	 * 
	 */
	public interface OnRadiusSelectedListener {

		/**
		 * 点击某个范围选项时回调此方法
		 * 
		 * @param popup 当前弹窗
		 * @param radius 选中的半径（米）
		 * @param name 选中范围的显示名称
		 */
		void onRadiusSelected(MapSearchPopupwindow popup, int radius, String name);

	}

	public void setListener(OnRadiusSelectedListener listener) {
		this.listener = listener;
	}
}
