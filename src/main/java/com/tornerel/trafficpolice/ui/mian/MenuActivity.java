/*
 * Opens a screen that shows the categories of a MenuInfo as swipeable tabs. Callers go through
 * launch, which stores the MenuInfo as the serializable extra "info". initData reads that extra
 * back into the info field. initAfterViews hands info to a MenuPagerAdapter on the ViewPager and
 * ties the TabLayout to that pager, so tabs and pages stay in step. The view fields carry the base
 * class annotations, and a tap on the return button closes the screen.
 */
package com.tornerel.trafficpolice.ui.mian;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import app.adapter.MenuPagerAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.MenuInfo;
import com.tornerel.trafficpolice.widget.LoadingView;

/**
 * Shows all menu categories as tabs.
 */
@PageConfig(priority = R.layout.activity_accident_handle_detail, order = R.layout.base_actionbar)
public class MenuActivity extends BaseToolbarActivity {

    @FieldOption
    private LoadingView mLoadingView;

    @FieldOption
    private View ll_root;


    @FieldOption
    private TextView tv_title;

    @FieldOption
    private ViewPager vp_list;

    @FieldOption
    private TabLayout pager_tabs;

    @FieldOption(required = true)
    private View iv_return;


    private MenuInfo info;


    /**
     * The extra key "info" must match the key read in initData, or the screen starts with a null
     * info.
     */
    public static void launch(Context context,  MenuInfo data) {
        Intent intent = new Intent(context, MenuActivity.class);
        intent.putExtra("info", data);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The cast assumes the extra holds a MenuInfo; a missing extra leaves info null.
        info=(MenuInfo) getIntent().getSerializableExtra("info");
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(this.getString(R.string.all_menu));
        ll_root.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        // This uses info as read in initData, so that read must have happened first; if the intent
        // carried no extra, null reaches the adapter.
        vp_list.setAdapter(new MenuPagerAdapter(mContext,getSupportFragmentManager(),info));
        // The tabs are set up only after the pager has its adapter, so they are built from the
        // adapter's pages.
        pager_tabs.setupWithViewPager(vp_list);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_return:
                finish();
                break;
        }
    }
}
