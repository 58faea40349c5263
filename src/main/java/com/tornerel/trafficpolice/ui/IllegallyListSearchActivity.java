/*
 * Searches the same violation records by a typed term. A search key press or the tv_search button
 * stores the trimmed text in searchTag, runs a load and hides the keyboard. The private
 * loadData(mode) chooses the request from illegallTag: the parking list, the through list, or an
 * AccidentApi query keyed by carNo for tag 3. It hands that request to the inherited requestData
 * with the mode. Tapping a result opens the same detail screen as the list.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.adapter.IllegallListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.AccidentApi;
import app.api.ViolationListApi;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.IllegallList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscription;

import java.util.HashMap;
import java.util.Map;

@PageConfig(order = R.layout.actionbar_illegal_search)
public class IllegallyListSearchActivity extends RefreshRecyclerViewActivity<IllegallList> implements RecyclerBaseAdapter.OnItemClickListener {

    private ViolationListApi service;
    private AccidentApi apiService;
    /**
     * Read from the "illegallTag" extra, which is a different key from the one the list screen
     * uses for its tag.
     */
    private int illegallTag;
    /**
     * Sub-type from the "type" extra, default 1; it is used only for the parking-list request and
     * the detail screen.
     */
    private int type;
    /**
     * Null until the first search; afterwards it holds the trimmed text of et_search.
     */
    private String searchTag;

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private View tv_search;
    @FieldOption
    private ClearEditText et_search;

    public static void startWithTag(Context context, int illegallTag_) {
        Intent intent = new Intent(context, IllegallyListSearchActivity.class);
        intent.putExtra("illegallTag", illegallTag_);
        context.startActivity(intent);
    }

    /**
     * Here "type" carries the sub-type, unlike the list screen's intents, where it carries the
     * tag.
     */
    public static void startWithTagAndType(Context context, int illegallTag_, int type) {
        Intent intent = new Intent(context, IllegallyListSearchActivity.class);
        intent.putExtra("illegallTag", illegallTag_);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // A missing extra leaves the field at 0, which selects the parking list.
        illegallTag = getIntent().getIntExtra("illegallTag", illegallTag);
        type = getIntent().getIntExtra("type", 1);
        service = HttpFactory.getInstance(app).create(ViolationListApi.class);
        apiService = HttpFactory.getInstance(app).create(AccidentApi.class);
        searchTag = null;
    }

    @Override
    protected RecyclerBaseAdapter<IllegallList> createAdapter() {
        IllegallListAdapter adapter = new IllegallListAdapter(mContext);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void bindViews(View decorView) {
        super.bindViews(decorView);
        final int size_0_5 = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action runs a search. Returning false leaves the event
                // marked as not consumed.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    searchTag = et_search.getText().toString().trim();
                    loadData(100);
                    hideKeyboard();
                }
                return false;
            }
        });
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadData(100);
                }
            }
        });
        // The loading view starts hidden, so the screen stays blank until the first search.
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    protected void loadData(int pageIndex, int pageSize) {
        loadData(102);
    }

    @Override
    protected void findLastVisiblePosition() {
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // Re-reads the box so that text edited but not yet submitted applies to the reload.
        searchTag = et_search.getText().toString().trim();
        loadData(101);
    }

    @Override
    public void onItemClick(View v, int position) {
        IllegallList item = mAdapter.getItem(position);
        ParkedDetailActivity.launchWithTagAndType(mContext, item.id, illegallTag, type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_search:
                searchTag = et_search.getText().toString().trim();
                loadData(100);
                hideKeyboard();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    private Subscription subscription;

    /**
     * 加载列表数据
     */
    private void loadData(final int mode) {
        // Tags other than 0, 1 and 3 send no request.
        switch (illegallTag) {
            case 0:
                requestData(service.getIllegalParkList(start, count, type, searchTag), 1, mode);
                break;
            case 1:
                requestData(service.getIllegalThroughList(start, count, searchTag), 1, mode);
                break;
            case 3:
                // For example, with start 0, count 10 and the term in searchTag, the map holds
                // start=0, length=10, carNo=the term and queryType=1.
                Map<String, Object> options = new HashMap<>();
                options.clear();
                options.put("start", start);
                options.put("length", count);
                options.put("carNo", searchTag);
                options.put("queryType", 1);
                requestData(apiService.getSyleTo(options), 1, mode);
                break;
            default:
                break;
        }
    }

    /**
     * 隐藏软键盘
     */
    public void hideKeyboard() {
        // 得到InputMethodManager的实例
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search box's window token; the HIDE_NOT_ALWAYS flag keeps a keyboard the user
        // opened explicitly.
        imm.hideSoftInputFromWindow(et_search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
