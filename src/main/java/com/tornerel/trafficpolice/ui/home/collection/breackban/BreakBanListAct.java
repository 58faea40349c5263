/*
 * Shows a paged list of IllegallList records fetched through AccidentApi.getSyleTo, on top of
 * RefreshRecyclerViewActivity. initData reads the menuCode, name and listCode extras and creates
 * the service. listCode is then checked by AccountManager before every request and before
 * searching. Every load path goes through requestBreakBanList with a state code: 100 for the first
 * load and retries, 101 for pull-down and 102 for the next page. That method hands the request to
 * the inherited requestData. The action bar opens the add and search screens, and row clicks open
 * the detail screen; search and detail both receive TAG.
 */
package com.tornerel.trafficpolice.ui.home.collection.breackban;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.IllegallListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.AccidentApi;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IllegallList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.ui.IllegallyListSearchActivity;
import com.tornerel.trafficpolice.ui.ParkedDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import java.util.HashMap;
import java.util.Map;

/**
 * 禁停列表
 */
@PageConfig(priority = R.layout.activity_illegal_list, order = R.layout.base_actionbar2)
public class BreakBanListAct extends RefreshRecyclerViewActivity<IllegallList>
        implements RecyclerBaseAdapter.OnItemClickListener {
    /**
     * Passed as the tag to both the search screen and the detail screen, so the two receive the
     * same value from this list.
     */
    private static final int TAG = 3;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private ImageView iv_add, iv_menu, iv_return;
    private AccidentApi service;

    /**
     * All three come from the launching intent; listCode is the permission key, and title,
     * listCode and menuCode are forwarded to the add screen.
     */
    private String menuCode, title, listCode;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        menuCode = getIntent().getStringExtra("menuCode");
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        // requestBreakBanList calls this service, so it must be created before the first request
        // is sent.
        service = HttpFactory.getInstance(app).create(AccidentApi.class);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        int height = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        // The title text is the "name" extra read in initData.
        tv_title.setText(title);
        iv_menu.setImageResource(R.mipmap.main_search);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Retry re-requests only when the network is up; otherwise nothing changes and the error
        // view stays.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                boolean isAvailable = AppUtils.isNetworkAvailable(mContext);
                if (isAvailable) {
                    mLoadingView.showLoading();
                    requestBreakBanList(100);
                }
            }
        });

        // 100: 首次加载
        if (AppUtils.isNetworkAvailable(mContext)) {
            // Without a network the first request is never sent and the error view is shown; the
            // retry listener above can start the load later.
            requestBreakBanList(100);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected RecyclerBaseAdapter<IllegallList> createAdapter() {
        IllegallListAdapter adapter = new IllegallListAdapter(mContext);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void loadData(int page, int state) {
        // 102: 加载下一页
        requestBreakBanList(102);
    }

    @Override
    protected void findLastVisiblePosition() {

        // A pull-down during a running request is dropped and its spinner stopped, so two loads
        // never overlap.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // Resetting start makes the refresh fetch from the first record.
        start = 0;
        // 101: 下拉刷新
        requestBreakBanList(101);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_return:
                finish();
                break;

            case R.id.iv_add://添加
                AddBreakBanAct.start(this, title, listCode, menuCode);
                break;

            case R.id.iv_menu://搜索
                // Search opens only when this two-argument check returns true.
                boolean permission = AccountManager.getInstance().checkPermission(this, listCode);
                if (!permission) {
                    return;
                } else {
                    IllegallyListSearchActivity.startWithTagAndType(this, TAG, 0);
                }
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        IllegallList item = mAdapter.getItem(position);
        ParkedDetailActivity.launchWithTagAndType(mContext, item.id, TAG, 0);
    }

    private void requestBreakBanList(final int state) {
        // When permission is denied, the refresh spinner stops and the empty view replaces the
        // list, with no request sent.
        boolean permission = AccountManager.getInstance().checkPermission(this, listCode, false);
        if (!permission) {
            mRefreshLayout.setRefreshing(false);
            mLoadingView.showEmpty();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.clear();
        // The offset and page size come from the inherited start and count, and queryType is fixed
        // at 1.
        params.put("start", start);
        params.put("length", count);
        params.put("queryType", 1);

        requestData(service.getSyleTo(params), 1, state);
    }

    @Override
    protected String[] getBroadcastActions() {
        // "COLLECTION_SUCEESS" is the one action this screen registers for.
        return new String[]{
                "COLLECTION_SUCEESS"
        };
    }

    /**
     * The null guard skips the call when the refresh layout is absent. Otherwise a finished
     * collection turns the refresh indicator on, which reloads the first page.
     */
    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if (mRefreshLayout == null) return;
        mRefreshLayout.setRefreshing(true);
    }
}
