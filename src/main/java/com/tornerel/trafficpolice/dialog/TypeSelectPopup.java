/*
 * Shows a drop-down popup that lists TypeBean items in a vertical RecyclerView through
 * TypeListAdapter. Tapping the area below the list or outside the popup closes it. One constructor
 * gives a fixed pixel width with transparent backgrounds and no selection listener. The other
 * spans the full width over a translucent color and forwards selections to the given listener. The
 * dismiss time is recorded so that a show right after a dismiss is ignored, and on API 24 and up
 * the height is recomputed on each show.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import app.adapter.TypeListAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.TypeBean;

import java.util.List;

public class TypeSelectPopup extends PopupWindow implements PopupWindow.OnDismissListener {

    private TypeListAdapter adapter;
    private int popupWidth = 0;

    public TypeSelectPopup(Context context, List<TypeBean> data, int popupWidth) {
        super(context, null, R.style.baseDialogStyle1);
        // Must be set before initView, because initView reads popupWidth to decide whether the
        // empty area gets a transparent background.
        this.popupWidth = popupWidth;
        initView(context, data, null);
        applyWidth(context, popupWidth);
    }

    public TypeSelectPopup(Context context, List<TypeBean> data, TypeListAdapter.OnTypeSelectedListener onTypeSelectedListener) {
        super(context, null, R.style.baseDialogStyle);
        initView(context, data, onTypeSelectedListener);
        applyWidth(context, 0);
    }

    private void initView(Context context, List<TypeBean> data, TypeListAdapter.OnTypeSelectedListener onTypeSelectedListener) {

        View contentView = LayoutInflater.from(context).inflate(R.layout.popu_base, null);
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_type);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TypeListAdapter(context, data);
        adapter.setOnTypeSelectedListener(onTypeSelectedListener);
        setOnDismissListener(this);
        recyclerView.setAdapter(adapter);

        View emptyView = contentView.findViewById(R.id.v_empty);
        // The second constructor leaves popupWidth at 0, so its empty area keeps the layout's
        // background.
        if (popupWidth > 0) {
            emptyView.setBackgroundColor(0);
        }
        setContentView(contentView);

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TypeSelectPopup.this.dismiss();
            }
        });
    }

    private void applyWidth(Context context, int popupWidth) {

        if (popupWidth > 0) {
            setWidth(popupWidth);
            setBackgroundDrawable(new ColorDrawable(0));
        } else {
            setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent_51)));
        }
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        setAnimationStyle(R.style.topScaleAnimStyle);
        setOutsideTouchable(true);
        setTouchable(true);

    }

    private long lastDismissTime = 0;

    @Override
    public void showAsDropDown(View anchor) {
        // A call within 500 ms of a dismiss is ignored; for example, if the popup was dismissed at
        // 1000 ms, a call at 1300 ms returns at once.
        if (System.currentTimeMillis() - lastDismissTime < 500) return;
        if (adapter != null) adapter.notifyDataSetChanged();
        if (Build.VERSION.SDK_INT >= 24) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            // Fills from the anchor's visible bottom to the bottom of the screen; for example, a
            // 1920 px screen with the anchor's bottom at 400 gives 1520.
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
            // Calls the overload with offsets, which this class does not override, so it does not
            // recurse into this method.
            showAsDropDown(anchor, 0, 0);
        } else {
            super.showAsDropDown(anchor);
        }
    }

    @Override
    public void onDismiss() {

        lastDismissTime = System.currentTimeMillis();
    }
}
