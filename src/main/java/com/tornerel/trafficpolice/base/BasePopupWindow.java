/*
 * Wraps a PopupWindow whose content is inflated from a layout in the constructor, with views
 * injected and initView run before the window is created. configureWindow then makes the window
 * focusable, full width and content height. The show methods do nothing while the popup is already
 * showing, and dismiss does nothing while it is hidden, so repeated calls have no effect.
 * Subclasses override initView, onClick and configureWindow.
 */
package com.tornerel.trafficpolice.base;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.util.AppUtils;

/**
 * PopupWindow封装实体
 */
public class BasePopupWindow implements View.OnClickListener {
    protected Activity mContext;
    protected PopupWindow mPopupWindow;

    /**
     * initView and configureWindow are called from this constructor, so in a subclass they run
     * before that subclass's own field initializers and constructor body.
     */
    public BasePopupWindow(Activity context, int resId) {
        super();
        this.mContext = context;
        View contentView = LayoutInflater.from(context).inflate(resId, null);
        AppUtils.injectViews(contentView, this, this);
        initView(contentView);
        mPopupWindow = new PopupWindow(contentView);
        configureWindow(mPopupWindow);
    }

    protected void configureWindow(PopupWindow popupWindow) {
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 显示在位置
     */
    public void showAtLocation(Activity context, int gravity) {
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            // Anchors to the activity's decor view with zero offsets, so gravity places the popup
            // relative to the whole window.
            mPopupWindow.showAtLocation(context.getWindow().getDecorView(), gravity, 0, 0);
        }
    }

    /**
     * 显示在位置
     * @param x 偏离坐标
     * @param y 偏离坐标
     */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            mPopupWindow.showAtLocation(parent, gravity, x, y);
        }
    }

    /**
     * 显示在下面
     */
    public void showDropDown(View anchor) {
        // Same as showAsDropDown with zero offsets, placing the popup directly under the anchor.
        showAsDropDown(anchor, 0, 0);
    }

    /**
     * 显示在下面
     */
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            mPopupWindow.showAsDropDown(anchor, xoff, yoff);
        }
    }

    public void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * 获取是否显示
     */
    public boolean isShowing() {
        // Reports false rather than failing when no window exists.
        if (mPopupWindow != null) {
            return mPopupWindow.isShowing();
        }
        return false;
    }

    protected void initView(View contentView) {

    }

    @Override
    public void onClick(View v) {

    }
}
