/*
 * Lists accidents, ordinary or fast-handled depending on accidentTag, in a pull-to-refresh
 * recycler and opens the detail, search or entry page from it. Every fetch goes through
 * loadData(mode): 100 for the first load and retries, 101 for pull-down refresh, 102 for the next
 * page, and the mode decides how the subscriber updates the loading view, refresh spinner, adapter
 * and footer. Paging state such as start, count, isLoading and hasNextPage is inherited, not
 * declared here. Broadcasts from the detail page patch the last clicked row in place, while entry
 * broadcasts trigger a full refresh.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.recycler.RecyclerBaseAdapter;

import app.api.ViolationListApi;

import app.util.AppUtils;

import app.adapter.AccidentListAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.AccidentList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

@PageConfig(priority = R.layout.activity_accident_list, order = R.layout.base_actionbar2)
public class AccidentListActivity extends RefreshRecyclerViewActivity<AccidentList> implements RecyclerBaseAdapter.OnItemClickListener {
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption(required = true)
    private ImageView iv_menu;

    @FieldOption(required = true)
    private ImageView iv_add;


    @FieldOption
    private TextView tv_title;
    /**
     * Both list endpoints are reached through ViolationListApi.
     */
    private ViolationListApi service;
    /**
     * 0 selects the ordinary list and any other value the fast list; the adapter and the detail
     * page treat only 1 as fast, while the entry page treats any non-zero value as fast.
     */
    private int accidentTag;
    /**
     * Passed to both list calls; initData sets it to null and nothing in this class changes it.
     */
    private String searchTag;
    private Subscription subscription;
    private String title;

    /**
     * listCode gates loading and searching through AccountManager.checkPermission; menuCode is
     * only forwarded to the entry page.
     */
    private String menuCode;
    private String listCode;

    /**
     * Sends accidentTag with the title, listCode and menuCode that initData reads.
     */
    public static void start2(Context context, int accidentTag, String name, String listCode, String menuCode) {
        Intent i = new Intent(context, AccidentListActivity.class);
        i.putExtra("accidentTag", accidentTag);
        i.putExtra("name", name);
        i.putExtra("listCode", listCode);
        i.putExtra("menuCode", menuCode);
        context.startActivity(i);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        accidentTag = getIntent().getIntExtra("accidentTag", accidentTag);
        menuCode = getIntent().getStringExtra("menuCode");
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        service = HttpFactory.getInstance(app).create(ViolationListApi.class);
        searchTag = null;
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        AccidentListAdapter adapter = new AccidentListAdapter(mContext, accidentTag == 1);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        //给标题赋值，在menu中
        tv_title.setText(title);

        // Adds a half-dp gap between rows.
        int space = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(space));

        iv_menu.setImageResource (R.drawable.main_search);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {

            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadData(100);
                }
            }
        });

        if (AppUtils.isNetworkAvailable(mContext)) {
            loadData(100);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void findLastVisiblePosition() {
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        start = 0;//重新刷新则在第一页的数据开始查询
        loadData(101);
    }

    @Override
    protected void loadData(int pageStart, int pageSize) {
        loadData(102);
    }

    /**
     * Index of the last opened row; broadcasts from the detail page update the row at this index.
     */
    private int itemPosition = 0;

    @Override
    public void onItemClick(View view, int position) {
        itemPosition = position;
        AccidentList list = mAdapter.getItem(position);
        // isQuickEntry is true only for accidentTag 1, and the detail page's type stays 0.
        AccidentHandledDetailActivity.startById(mContext, list.id, accidentTag == 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_menu:
                // Without the list permission the search page is not opened.
                if(!  AccountManager.getInstance().checkPermission(AccidentListActivity.this,listCode)) return;
                AccidentListSearchActivity.start3(this,accidentTag);
                break;
            case R.id.iv_add:
                AccidentEntryActivity.start(this, accidentTag != 0,title,listCode,menuCode);
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{
                "ACCIDENT_FAST_HANDLER",
                "ACCIDENT_FAST_AUDIT","ACCIDENT_ENTRY","ACCIDENT_ENTRY_FAST"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);
        // ACCIDENT_FAST_HANDLER sets the row's state to 0 with the current user as operator,
        // ACCIDENT_FAST_AUDIT sets state 9 with the user as identifying officer; only that row is
        // redrawn, with no reload.
        if ("ACCIDENT_FAST_HANDLER".equals(action)) {
            //判断是否快处快赔，更新界面
            mAdapter.getItem(itemPosition).state = 0;
            mAdapter.getItem(itemPosition).operatorName = AccountManager.getInstance().getRealName();
            mAdapter.notifyItemChanged(itemPosition);
        } else if ("ACCIDENT_FAST_AUDIT".equals(action)) {
            //判断是否鉴定，更新界面
            mAdapter.getItem(itemPosition).state = 9;
            mAdapter.getItem(itemPosition).identPoliceName = AccountManager.getInstance().getRealName();
            mAdapter.notifyItemChanged(itemPosition);
        }else if("ACCIDENT_ENTRY".equals(action) || "ACCIDENT_ENTRY_FAST".equals(action)){
            // A new entry changes the list's contents, so the whole list is refreshed from offset
            // 0.
            findLastVisiblePosition();
        }
    }

    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    //加载数据
    private void loadData(final int mode) {
        // Without the list permission no request is sent; the spinner stops and the empty view is
        // shown.
        if (!AccountManager.getInstance().checkPermission(this, listCode,false)) {
            mRefreshLayout.setRefreshing(false);
            mLoadingView.showEmpty();
            return;
        }

        // Cancels the previous request so an older response cannot overwrite newer data.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        Observable<HttpResult<HttpList<AccidentList>>> observable;
        if (accidentTag == 0) {
            observable = service.getAccidentList(start, count, searchTag);
        } else {
            observable = service.getFastAccidentList(start, count, searchTag);
        }

        subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<HttpList<AccidentList>>>() {
            @Override
            public void onCompleted() {
                // Only a refresh has a spinner to stop; in every mode isLoading is cleared so a
                // later refresh or page can run.
                switch (mode) {
                    case 101:
                        mRefreshLayout.setRefreshing(false);
                        break;
                    default:
                        break;
                }
                isLoading = false;
            }

            @Override
            public void onError(Throwable e) {
                // A failed first load shows the error view, a failed refresh stops the spinner and
                // shows a toast, and a failed next page is silent.
                switch (mode) {
                    case 100:
                        mLoadingView.showError();
                        break;
                    case 101:
                        mRefreshLayout.setRefreshing(false);
                        showShortToastRes(R.string.refreshError);
                        break;
                    default:
                        break;
                }
                isLoading = false;
            }

            @Override
            public void onNext(HttpResult<HttpList<AccidentList>> result) {
                handleResult(result);
            }

            public void handleResult(HttpResult<HttpList<AccidentList>> result) {
                // A null result changes nothing here; onCompleted still clears isLoading.
                if (result != null) {
                    if (result.code == 0 && result.data != null) {
                        HttpList<AccidentList> data = result.data;
                        if (data.list != null && !data.list.isEmpty()) {
                            switch (mode) {
                                case 100:
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(data.list);
                                    // Example: total 25 after a first page of 20 gives hasNextPage
                                    // true and footer state 0; after the next 5 are appended the
                                    // size is 25, so hasNextPage turns false and the footer shows
                                    // state 1.
                                    hasNextPage = data.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                    mAdapter.notifyFooterChanged();
                                    break;
                                // A refresh replaces the rows like the first load but leaves the
                                // refresh layout as it is and keeps start at 0.
                                case 101:
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(data.list);
                                    hasNextPage = data.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                    mAdapter.notifyFooterChanged();
                                    start = 0;
                                    break;
                                case 102:
                                    // A next page is appended with addAll2 instead of replacing
                                    // the rows.
                                    mAdapter.addAll2(data.list);
                                    hasNextPage = data.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                    mAdapter.notifyFooterChanged();
                                    break;
                            }
                        } else {
                            // An empty page means different things per mode: the first load shows
                            // the empty view and drops stale rows, a refresh clears the list, and
                            // a next page marks the end with footer state 1.
                            switch (mode) {
                                case 100:
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();
                                    if (mAdapter.getItemCount() > 0) {
                                        mAdapter.clear();
                                    }
                                    break;
                                case 101:
                                    mAdapter.clear();
                                    mLoadingView.showEmpty();
                                    mAdapter.setFooterState(0);
                                    start = 0;
                                    break;
                                case 102:
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                    break;
                            }
                        }
                    } else {
                        // A non-zero code or missing data shows the server message as a toast in
                        // every mode; the first load also shows the error view and a refresh stops
                        // its spinner.
                        switch (mode) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                            default:
                                break;
                        }
                        showShortToast(result.msg);
                    }
                }
            }
        });
    }
}
