/*
 * Shows a paged list of illegal-exposure records with first load, pull-to-refresh and load-more,
 * all sent through the private loadData(loadType) using the base class's start and count as the
 * page request. Each request first checks the user's permission for listCode, then replaces any
 * earlier subscription; its outcome is split by loadType in handleResult for the data and in the
 * subscriber's onError and onCompleted for spinner and loading flags. Tapping a row opens
 * IllegalExposureInfoActivity for that row's id, the add icon opens IllegalExposureActivity with
 * the same name, codes and type, and a received COLLECTION_SUCEESS broadcast triggers a refresh.
 */
package com.tornerel.trafficpolice.ui.illegal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.IllegalExposureAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.ViolationListApi;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IllegalExposureList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

@PageConfig(priority = R.layout.activity_illegal_list, order = R.layout.base_actionbar2)
public class IllegalExposureListActivity extends
        RefreshRecyclerViewActivity<IllegalExposureList> implements
        RecyclerBaseAdapter.OnItemClickListener {
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption(required = true)
    private ImageView iv_add;

    private ViolationListApi service;
    private Subscription subscription;
    /**
     * Read from the "subType" extra and only forwarded by the add icon.
     */
    private int type;
    private String title;
    /**
     * Permission code checked before every request.
     */
    private String listCode;

    /**
     * Passed on to IllegalExposureActivity together with title, listCode and type.
     */
    private String menuCode;

    /**
     * No type is passed, so it falls back to 1.
     */
    public static void start(Context mContext, String name, String listCode, String menuCode) {
        Intent intent = new Intent(mContext, IllegalExposureListActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("listCode", listCode);
        intent.putExtra("menuCode", menuCode);
        mContext.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(ViolationListApi.class);
        type = getIntent().getIntExtra("subType", 1);
        menuCode = getIntent().getStringExtra("menuCode");
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // Items are separated by a 0.5dp gap from SpaceItemDecoration.
        int space = getResources()
                .getDimensionPixelOffset(R.dimen.size_0_5dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(space));

        tv_title.setText(title);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Retry does nothing while the network is unavailable, leaving the error view in place;
        // otherwise it shows the spinner and repeats the first load.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    IllegalExposureListActivity.this.loadData(100);
                }
            }
        });

        // Without a network the first load is not attempted and the error view is shown directly.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadData(100);
        } else {
            mLoadingView.showError();
        }

        // The menu icon is hidden, and its click case does nothing.
        iv_menu.setVisibility(View.GONE);
    }

    @Override
    protected void loadData(int currPageNo, int pageSize) {
        loadData(102);
    }

    @Override
    protected void findLastVisiblePosition() {
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }

        start = 0;
        loadData(101);
    }

    @Override
    protected RecyclerBaseAdapter<IllegalExposureList> createAdapter() {
        IllegalExposureAdapter adapter = new IllegalExposureAdapter(mContext);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_menu:
                break;
            case R.id.iv_add:
                IllegalExposureActivity.launchExposureWithExtras(IllegalExposureListActivity.this, type, title, listCode, menuCode);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The adapter item at the tapped position supplies the record id for the detail screen.
        IllegalExposureList item = mAdapter.getItem(position);
        IllegalExposureInfoActivity.start(mContext, item.id);
    }

    /**
     * @param loadType 100 first load, 101 pull to refresh, 102 load more
     */
    private void loadData(final int loadType) {

        // Without permission for listCode the screen shows its empty state and no request is sent.
        if (!AccountManager.getInstance().checkPermission(this, listCode, false)) {
            mRefreshLayout.setRefreshing(false);
            mLoadingView.showEmpty();
            return;
        }

        // Only the newest request is kept; the earlier handle goes through unsubscribe() before it
        // is replaced.
        if (subscription != null) subscription.unsubscribe();
        // The page is fetched on the io scheduler and handled on the main thread, so handleResult
        // and the error branches can touch views.
        subscription = service.getExposurePage(start, count)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult(loadType, (HttpResult<HttpList<IllegalExposureList>>) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures show the full error view on first load, stop the spinner and
                        // toast on refresh, and stay silent on load more.
                        switch (loadType) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                showShortToastRes(R.string.refreshError);
                                break;
                            case 102:
                                break;
                            default:
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onCompleted() {
                        // Only a refresh needs its spinner stopped here; isLoading is cleared in
                        // every case, after onNext has run handleResult.
                        switch (loadType) {
                            case 100:
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                            case 102:
                                break;
                            default:
                                break;
                        }
                        isLoading = false;
                    }
                });
    }

    /**
     * A null response changes nothing here; onCompleted still clears isLoading and the refresh
     * spinner.
     */
    public void handleResult(int loadType, HttpResult<HttpList<IllegalExposureList>> data) {
        if (data != null) {
            if (data.code == 0 && data.data != null) {
                HttpList<IllegalExposureList> pos = data.data;
                if (pos.list != null && !pos.list.isEmpty()) {
                    switch (loadType) {
                        case 100:
                            mRefreshLayout.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            mAdapter.setData(pos.list);
                            // hasNextPage compares the server total with the items now held: with
                            // total 25 and 10 loaded, 25 > 10 keeps footer state 0; once 25 are
                            // held it turns false and footer state 1 is set.
                            hasNextPage = pos.total > mAdapter.getData().size();
                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                            mAdapter.notifyFooterChanged();
                            break;
                        case 101:
                            mLoadingView.setVisibility(View.GONE);
                            mAdapter.setData(pos.list);
                            hasNextPage = pos.total > mAdapter.getData()
                                    .size();
                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                            mAdapter.notifyFooterChanged();
                            // start goes back to 0 after a refresh, matching the first page just
                            // shown.
                            start = 0;
                            break;
                        case 102:
                            // Load more appends through addAll2 instead of replacing the data.
                            mAdapter.addAll2(pos.list);
                            hasNextPage = pos.total > mAdapter.getData()
                                    .size();
                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                            mAdapter.notifyFooterChanged();
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (loadType) {
                        case 100:
                            mRefreshLayout.setVisibility(View.VISIBLE);
                            mLoadingView.showEmpty();
                            // An empty first page also clears any rows the adapter already holds.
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
                            // An empty load-more page marks the end of the list regardless of
                            // total.
                            hasNextPage = false;
                            mAdapter.setFooterState(1);
                            mAdapter.notifyFooterChanged();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Non-zero code or missing data: first load shows the error view, refresh stops
                // its spinner, and the server message is toasted for every load type.
                switch (loadType) {
                    case 100:
                        mLoadingView.showError();
                        break;
                    case 101:
                        mRefreshLayout.setRefreshing(false);
                        break;
                    case 102:
                        break;
                    default:
                        break;
                }
                showShortToast(data.msg);
            }
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // The single action listed here; onBroadcastReceived refreshes without checking which
        // action arrived.
        return new String[]{"COLLECTION_SUCEESS"};
    }

    @Override
    protected void onBroadcastReceived(String actioin, Intent intent) {
        super.onBroadcastReceived(actioin, intent);

        // Reuses the refresh path, so a broadcast during a running request only stops the spinner.
        findLastVisiblePosition();
    }
}
