/*
 * Shows saved search history and forwards to PolicedistributionSearchActivity, the real search
 * screen. The keyword extra, passed in as province, is handed on as that screen's city argument.
 * The search field is made non-focusable, so tapping it, the search icon or a search key action
 * opens the search screen with an empty box. Picking a history entry opens it with that entry's
 * name filled in. refreshViews swaps between the history list with its clear button and an empty
 * hint, and runs after loading and after clearing.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.HistorySearch;
import com.tornerel.trafficpolice.widget.SearchLayout;

/**
 * 命令搜索历史
 */
@PageConfig(priority = R.layout.activity_search_history, order = R.layout.actionbar_search)
public class PoliceSearchHistoryActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private EditText et_search;
    @FieldOption(required = true)
    private View iv_search;

    @FieldOption
    private SearchLayout sl_search;
    @FieldOption(required = true)
    private View tv_clear;
    @FieldOption
    private View tv_hint;
    private String keyword;
    private int mRequestCode;

    /**
     * province is stored only when it is non-empty. Otherwise keyword reads back as null, and the
     * search screen's start turns a null city into an empty string.
     */
    public static void start(Activity activity, String province) {
        Intent intent = new Intent(activity, PoliceSearchHistoryActivity.class);
        if (!TextUtils.isEmpty(province))
            intent.putExtra("keyword", province);
        activity.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        keyword = getIntent().getStringExtra("keyword");
        mRequestCode = getIntent().getIntExtra("requestCode", 0);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The user can't type here; a tap reaches onClick as R.id.et_search and goes straight to
        // the search screen.
        et_search.setFocusable(false);
        et_search.setHint(mContext.getString(R.string.search));
        iv_search.setVisibility(View.INVISIBLE);

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    searchResult();
                }
                return false;
            }
        });

        sl_search.setOnItemClickListener(new SearchLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int requestCode, HistorySearch history) {
                // The history entry's name is passed as searchName, so the search screen pre-fills
                // its box with it. finish removes this screen, so going back skips it.
                PolicedistributionSearchActivity.start(mContext, keyword, history.getName());
                finish();
            }
        });
        // 100 matches the value PolicedistributionSearchActivity passes to HistorySearch when it
        // saves a search.
        sl_search.loadHistory(100);
        // 刷新界面数据
        refreshViews();
    }

    private void refreshViews() {
        // When the history is empty only the hint shows; otherwise the list and the clear button
        // show and the hint is hidden.
        boolean isEmpty = sl_search.isEmpty();
        tv_clear.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        tv_hint.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        sl_search.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish(); // 返回
                break;
            case R.id.iv_search:
            case R.id.et_search:
                searchResult(); // 搜索结果界面
                break;
            case R.id.tv_clear:
                // Clearing uses the same 100 as loading, and the refresh that follows then shows
                // the hint in place of the emptied list.
                sl_search.clearHistory(100); // 清除历史
                refreshViews();
                break;
        }
    }

    private void searchResult() {
        // A null searchName leaves the search box on the next screen empty.
        PolicedistributionSearchActivity.start(mContext, keyword, null);
        finish();
    }
}
