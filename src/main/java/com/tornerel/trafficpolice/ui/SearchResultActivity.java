/*
 * Shows search results for one keyword as tabbed pages, one tab for each home menu entry held by
 * AccountManager, with every page built by HomeListPagerAdapter2 for that keyword. launch refuses
 * empty keywords, so a page started through it always reads a non-empty keyword in initData.
 * Tapping the search icon or the keyword text opens SearchHistoryActivity in type 200 with the
 * keyword prefilled.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.adapter.HomeListPagerAdapter2;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.HomeListPer;

import java.util.List;

@PageConfig(priority = R.layout.activity_search_result, order = R.layout.actionbar_search_result)
public class SearchResultActivity extends BaseToolbarActivity {
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private View iv_search;
    @FieldOption(required = true)
    private TextView tv_search;
    @FieldOption
    private TabLayout pager_tabs;
    @FieldOption
    private ViewPager vp_list;
    private String keyword;

    public static void launch(Context context, String keyword) {
        // A null or empty keyword starts nothing; the call simply returns.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        Intent intent = new Intent(context, SearchResultActivity.class);
        intent.putExtra("keyword", keyword);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        keyword = getIntent().getStringExtra("keyword");
    }

    private HomeListPagerAdapter2 adapter;

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_search.setText(keyword);
        List<HomeListPer> list = AccountManager.getInstance().getHomeMenus();
        // With no menu entries no adapter is set, and the pager and tabs stay empty.
        if (!list.isEmpty()) {
            adapter = new HomeListPagerAdapter2(getSupportFragmentManager(), list, keyword);
            vp_list.setAdapter(adapter);
            // setupWithViewPager must run after setAdapter so the tabs are built from the
            // adapter's pages.
            pager_tabs.setupWithViewPager(vp_list);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_search:
            case R.id.tv_search:
                // Type 200 is the value that enables searching on the history page, so the user
                // can edit and rerun the query.
                SearchHistoryActivity.launchWithKeywordAndType(mContext, keyword,
                        200);
                break;

        }
    }
}
