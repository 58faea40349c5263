/*
 * Shows the saved search history for one type and, only when that type is 200, lets the user run a
 * new search from the text field, the search icon or a tapped history entry. Callers start it
 * through the static launch methods, which put an optional keyword and a positive type into the
 * intent. initData reads both back before initAfterViews wires the field and the SearchLayout.
 * Each search adds the trimmed text to the history for the current type, opens
 * SearchResultActivity and refreshes which of the clear button, hint and history list are visible.
 * onNewIntent reuses the running instance by rereading both extras and refilling the field.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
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

@PageConfig(priority = R.layout.activity_search_history, order = R.layout.actionbar_search)
public class SearchHistoryActivity extends BaseToolbarActivity {
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private View iv_search, tv_clear;
    @FieldOption
    private View tv_hint;
    @FieldOption
    private EditText et_search;
    @FieldOption
    private SearchLayout sl_search;
    /**
     * Text prefilled into the search field; null when the page was launched without one.
     */
    private String keyword;
    /**
     * History category passed to SearchLayout for loading, adding and clearing; 0 when the intent
     * carries none, and only the value 200 enables searching.
     */
    private int type;

    public static void launch(Context context) {
        launchWithKeyword(context, null);
    }

    public static void launchWithType(Context context, int type) {
        launchWithKeywordAndType(context, null, type);
    }

    /**
     * Passes type 0, which the positive-type check below drops, so the page reads the default 0.
     */
    public static void launchWithKeyword(Context context, String keyword) {
        launchWithKeywordAndType(context, keyword, 0);
    }

    public static void launchWithKeywordAndType(Context context, String
            keyword, int type) {
        Intent intent = new Intent(context, SearchHistoryActivity.class);
        // A null or empty keyword is not stored, so initData later gets null and fillKeyword
        // leaves the field untouched.
        if (!TextUtils.isEmpty(keyword)) {
            intent.putExtra("keyword", keyword);
        }
        // Zero or negative types are left out; getIntExtra then returns the default 0 in either
        // case.
        if (type > 0) {
            intent.putExtra("type", type);
        }
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        keyword = getIntent().getStringExtra("keyword");
        type = getIntent().getIntExtra("type", 0);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // only type 200 allows searching from this page
        if (type != 200) {
            // With the field unfocusable the user cannot type into it, so the editor search action
            // has no input to act on for other types.
            et_search.setFocusable(false);
        }
        fillKeyword();

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    searchIfHistoryMode();
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });
        sl_search.setOnItemClickListener(new SearchLayout.OnItemClickListener() {

            @Override
            public void onItemClick(int position, HistorySearch historyItem) {
                if (type == 200) {
                    SearchResultActivity.launch(mContext, historyItem.getName());
                }
            }
        });
        // History must be loaded before updateViewVisibility, because that method decides what to
        // show from sl_search.isEmpty().
        sl_search.loadHistory(type);
        updateViewVisibility();
    }

    private void updateViewVisibility() {
        // With entries, the clear button and list are shown and the hint is hidden; with none,
        // only the hint is shown.
        boolean visible = !sl_search.isEmpty();
        tv_clear.setVisibility(visible ? View.VISIBLE : View.GONE);
        tv_hint.setVisibility(visible ? View.GONE : View.VISIBLE);
        sl_search.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            keyword = intent.getStringExtra("keyword");
            // The type is reread too, so a new intent without a type resets it to 0 and turns
            // searching off.
            type = intent.getIntExtra("type", 0);
            fillKeyword();
        }
    }

    private void fillKeyword() {
        // Skips when there is no keyword or the field is absent; setSelection puts the cursor
        // after the text, e.g. at index 5 for "hello".
        if (!TextUtils.isEmpty(keyword) && et_search != null) {
            et_search.setText(keyword);
            et_search.setSelection(et_search.getText().length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_search:
                searchIfHistoryMode();
                break;
            case R.id.tv_clear:
                // After the history is cleared, the visibility refresh hides the list and the
                // clear button and shows the hint.
                sl_search.clearHistory(type);
                updateViewVisibility();
                break;
        }
    }

    private void searchIfHistoryMode() {
        if (type == 200) {
            searchKeyword();
        }
    }

    private void searchKeyword() {
        // This local shadows the field; trimming makes whitespace-only input count as empty, so "
        // " only shows the toast.
        String keyword = et_search.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            showShortToastRes(R.string.notEmptySearch);
            return;
        }
        // History is added before the result page opens and before the visibility refresh, so an
        // empty list becomes visible with the new entry.
        sl_search.addHistory(keyword, type);
        SearchResultActivity.launch(mContext, keyword);
        updateViewVisibility();
    }
}
