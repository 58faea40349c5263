/*
 * Shows a paged, pull-to-refresh list of parking violation records from ViolationListApi,
 * optionally filtered by a search tag and a state picked in ShiShiListSearchDialog. initData reads
 * the launch extras and builds both API services. bindViews picks the title, and initAfterViews
 * starts the first load. Every list request goes through loadList, whose mode (100 initial, 101
 * refresh, 102 load more) decides how the adapter, footer, loading view and refresh spinner
 * change; the paging offset start and the filters searchTag and state are shared fields reset
 * before reloads. Row actions either open the exception report screen or call confirmIllegal,
 * which refreshes the list on success, as do the two registered broadcasts.
 */
package com.tornerel.trafficpolice.ui.collectionshishi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.recycler.RecyclerBaseAdapter;

import app.api.IllegalParkApi;
import app.api.ViolationListApi;

import app.util.AppUtils;

import syleto.SyleToAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IllegallList;
import com.tornerel.trafficpolice.dialog.ShiShiListSearchDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.SsHttpList;
import com.tornerel.trafficpolice.ui.ParkedDetailActivity;
import com.tornerel.trafficpolice.ui.ReportExceptionActivity;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Subscriber;
import rx.Subscription;

@PageConfig(priority = R.layout.activity_illegal_list_shishi, order = R.layout.base_actionbar2)
public class IllegallyListShiShiActivity
        extends RefreshRecyclerViewActivity<IllegallList>
        implements RecyclerBaseAdapter.OnItemClickListener {

    @FieldOption(required = true)
    private ImageView iv_return;

    @FieldOption(required = true)
    private ImageView iv_add;

    @FieldOption(required = true)
    private ImageView iv_menu;

    @FieldOption(required = true)
    private ImageView iv_close;

    @FieldOption
    private TextView tv_condition_1;

    @FieldOption
    private TextView tv_condition_2;

    @FieldOption
    private TextView tv_title; // 标题

    @FieldOption
    private LinearLayout ll_condition;

    /**
     * The filters searchTag and state are the last two arguments of every list request; they are
     * null after initData and after iv_close, and are set from the dialog's onSearch.
     */
    private String state; // 状态

    private String searchTag;

    private ViolationListApi service;
    private IllegalParkApi collectService;
    /**
     * Zero picks the title from type and enables iv_add; any other value shows the banBreakList
     * title and makes iv_add do nothing.
     */
    private int illegallTag;
    /**
     * The permission code is checked before each list load and before the search dialog opens; it
     * stays null when the activity is started through the type-only launch().
     */
    private String listCode; // 权限码
    private String menuCode;
    private String title;
    /**
     * Defaults to 1 when no extra is given, which matches no case in bindViews and so falls to the
     * illegallyList title.
     */
    private int type;

    /**
     * This overload puts no "type" extra, so type becomes 1; a non-empty name then overrides
     * whatever title the switch chose.
     */
    public static void launch(Context context, int illegallTag, String name, String listCode, String menuCode) {
        Intent intent = new Intent(context, IllegallyListShiShiActivity.class);
        intent.putExtra("illegallTag", illegallTag);
        intent.putExtra("name", name);
        intent.putExtra("listCode", listCode);
        intent.putExtra("menuCode", menuCode);
        context.startActivity(intent);
    }

    /**
     * This overload puts only the tag and type, so the title comes solely from the switch in
     * bindViews.
     */
    public static void launch(Context context, int illegallTag, int type) {
        Intent intent = new Intent(context, IllegallyListShiShiActivity.class);
        intent.putExtra("illegallTag", illegallTag);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The fallback is the field's current value, which is 0 on a fresh instance.
        illegallTag = getIntent().getIntExtra("illegallTag", illegallTag);
        type = getIntent().getIntExtra("type", 1);
        // menuCode, name and listCode are only read from extras; the launch() that takes a type
        // puts none of them.
        menuCode = getIntent().getStringExtra("menuCode");
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        this.service = HttpFactory.getInstance(app).create(ViolationListApi.class);
        this.collectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        // Clearing both filters here makes the first load unfiltered.
        searchTag = null;
        state = null;
    }

    @Override
    protected RecyclerBaseAdapter<IllegallList> createAdapter() {
        // The SyleToAdapter is kept in the adapter field as well as returned, because loadList
        // needs that concrete type to call setPermitted.
        adapter = new SyleToAdapter(mContext,
                new SyleToAdapter.ActionListener() {
                    @Override
                    public void onPrimaryAction() {

                    }

                    @Override
                    public void onSecondaryAction() {

                    }

                    @Override
                    public void onConfirmExcept(long id) {
                        // Confirming a row's exception goes straight to confirmIllegal with the
                        // row id, without a permission check here.
                        confirmIllegal(id);
                    }

                    @Override
                    public void onReportExcept(long id) {
                        // Reporting needs the PARKING_REPORT permission; when checkPermission
                        // returns false, nothing is opened.
                        if (!AccountManager.getInstance().checkPermission(IllegallyListShiShiActivity.this, "PARKING_REPORT")) {
                            return;
                        }
                        ReportExceptionActivity.start(IllegallyListShiShiActivity.this, id);
                    }
                });
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    SyleToAdapter adapter;

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // Half-dp spacing between rows, converted to whole pixels for the decoration.
        int decorationSize = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(decorationSize));
        // For example, tag 0 with type 1002 gives illegallyLockList, tag 0 with the default type 1
        // gives illegallyList, and tag 5 gives banBreakList whatever the type.
        if (illegallTag == 0) {
            switch (type) {
                case 1001:
                    tv_title.setText(R.string.illegallyDirectionList);
                    break;
                case 1002:
                    tv_title.setText(R.string.illegallyLockList);
                    break;
                case 1003:
                    tv_title.setText(R.string.lineBallList);
                    break;
                case 2001:
                    tv_title.setText(R.string.motoList);
                    break;
                case 2002:
                    tv_title.setText(R.string.illegallyVehicleList);
                    break;
                default:
                    tv_title.setText(R.string.illegallyList);
            }
        } else {
            tv_title.setText(R.string.banBreakList);
        }
        // Applied after the switch, so the "name" extra, when supplied, is the title that ends up shown.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        // The menu button becomes the search icon; onClick opens the search dialog from it.
        iv_menu.setImageResource(R.drawable.main_search);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Retry reloads only when the network is available; otherwise the error view stays as it
        // is.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadList(100);
                }
            }
        });
        // Without a network, no request is made and the error view is shown until a retry
        // succeeds.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadList(100);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void loadData(int loadMode, int start) {
        loadList(102);
    }

    @Override
    protected void findLastVisiblePosition() {
        // While a load is in flight, the spinner is just stopped. Otherwise the offset is reset to
        // 0 and a refresh (mode 101) is run.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            this.start = 0;
            loadList(101);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        IllegallList data = mAdapter.getItem(position);
        if (data.actionOpen) {
            data.actionOpen = false;
            mAdapter.notifyDataSetChanged();
            return;
        }
        ParkedDetailActivity.launchWithTag(mContext, data.id,2);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_add:
                // Adding a record is offered only for tag 0, passing the title, listCode and
                // menuCode from the launch extras.
                if (illegallTag == 0) {
                    ParkedCollectShiShiActivity.start(this, title, listCode, menuCode);
                }
                break;
            case R.id.iv_close:
                // Closing the condition bar drops both filters, hides the bar and reloads from
                // offset 0 as an initial load, so the empty or error view can appear again.
                searchTag = null;
                state = null;
                ll_condition.setVisibility(View.GONE);
                start = 0;
                loadList(100);
                break;
            case R.id.iv_menu:
                // Searching needs the listCode permission; without it, the dialog never opens.
                if (!AccountManager.getInstance().checkPermission(this, listCode)) {
                    return;
                }
                final ShiShiListSearchDialog shiShiListSearchDialog = new ShiShiListSearchDialog(mContext);
                shiShiListSearchDialog.setListener(new ShiShiListSearchDialog.SearchListener() {
                    @Override
                    public void onSearch(ShiShiListSearchDialog dialog, String searchTag_, String state_, String stateTxt){
                        // The dialog is cancelled before the filters are stored and the list is
                        // reloaded.
                        dialog.cancel();
                        searchTag = searchTag_;
                        state = state_;
                        // The bar is hidden only when both values are null. With searchTag "" and
                        // state null, the bar shows but both chips are hidden, because
                        // TextUtils.isEmpty treats "" like null.
                        if (searchTag== null && state == null) {
                            ll_condition.setVisibility(View.GONE);
                        } else {
                            ll_condition.setVisibility(View.VISIBLE);
                            if (TextUtils.isEmpty(searchTag)) {
                                tv_condition_1.setVisibility(View.GONE);
                            } else {
                                tv_condition_1.setVisibility(View.VISIBLE);
                                tv_condition_1.setText(searchTag);
                            }
                            if (TextUtils.isEmpty(state)) {
                                tv_condition_2.setVisibility(View.GONE);
                            } else {
                                tv_condition_2.setVisibility(View.VISIBLE);
                                // The chip shows the readable stateTxt, while the state value
                                // itself is what goes into the request.
                                tv_condition_2.setText(stateTxt);
                            }
                        }
                        start = 0;
                        loadList(100);
                    }
                });
                shiShiListSearchDialog.show();
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // Either broadcast runs a refresh from offset 0, so the list reflects a reported exception
        // or a new collection.
        return new String[]{"report_error", "COLLECTION_SUCEESS"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);
        start = 0;
        loadList(101);
    }

    @Override
    public void onDestroy() {
        // Both tracked requests are passed to unsubscribe() before the superclass teardown runs.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (comfirmSubscription != null) {
            comfirmSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private Subscription subscription;
    /**
     * Holds the permission flag from the latest successful response; it is pushed to the adapter
     * through setPermitted.
     */
    private boolean permission;

    // mode: 100 = initial load, 101 = refresh, 102 = load more
    private void loadList(final int mode) {
        // Without list permission, no request is sent; the spinner stops and the empty view is
        // shown.
        if (!AccountManager.getInstance().checkPermission(this, listCode, false)) {
            mRefreshLayout.setRefreshing(false);
            mLoadingView.showEmpty();
            return;
        }
        // Any earlier list request is passed to unsubscribe() first, so only the newest one is
        // tracked in subscription.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The page is requested at offset start with size count, together with the current
        // filters.
        subscription = service.getParkIllegalInfoList(
                start,
                count,
                searchTag,
                state
        )
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<SsHttpList<IllegallList>>>() {
                    @Override
                    public void onNext(HttpResult<SsHttpList<IllegallList>> result) {
                        if (result != null) {
                            // Success needs code 0 and non-null data. The permission flag is
                            // applied even when the returned page is empty.
                            if (result.code == 0 && result.data != null) { // 请求成功
                                // 要显示的数据
                                permission = result.data.permission;
                                adapter.setPermitted(permission);
                                SsHttpList<IllegallList> list = result.data;
                                if (list.list != null && !list.list.isEmpty()) { // 数据不为空
                                    switch (mode) {
                                        case 100: // 加载完成
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(list.list);
                                            // With total 45 and 20 rows now held, hasNextPage is
                                            // true and the footer state is 0. Once the held rows
                                            // reach 45, it turns false and the footer state is 1.
                                            hasNextPage = list.total > mAdapter.getData().size() ? true : false;
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                        case 101: // 刷新完成
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(list.list);
                                            hasNextPage = list.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            // A refresh replaces all rows, so the offset is reset
                                            // so the next load-more starts over.
                                            start = 0;
                                            break;
                                        case 102: // 加载更多
                                            // Load more appends the page, and hasNextPage is
                                            // recomputed from the new row count.
                                            mAdapter.addAll2(list.list);
                                            hasNextPage = list.total > mAdapter.getData().size() ? true : false;
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                } else { // 数据为空
                                    switch (mode) {
                                        case 100: // 加载
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.showEmpty();
                                            // 清除旧数据
                                            if (mAdapter.getItemCount() > 0) {
                                                mAdapter.clear();
                                            }
                                            break;
                                        case 101: // 刷新
                                            mAdapter.clear();
                                            mLoadingView.showEmpty();
                                            // An empty refresh clears the rows and sets the footer
                                            // state to 0 without calling notifyFooterChanged.
                                            mAdapter.setFooterState(0);
                                            start = 0;
                                            break;
                                        case 102: // 加载更多
                                            // An empty page during load more ends paging, even if
                                            // the earlier total suggested more rows.
                                            hasNextPage = false;
                                            mAdapter.setFooterState(1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                }
                            } else { // 请求失败
                                // On a server failure, only the initial load and refresh change
                                // the UI. A failed load more keeps its rows and footer, and every
                                // mode shows the server message.
                                switch (mode) {
                                    case 100: // 加载
                                        mLoadingView.showError();
                                        break;
                                    case 101: // 刷新
                                        mRefreshLayout.setRefreshing(false);
                                        break;
                                }
                                showShortToast(result.msg);
                            }
                        }
                    }

                    @Override
                    public void onCompleted() {
                        // Only a refresh owns the spinner, so it is the only mode stopped here.
                        switch (mode) {
                            case 101: // 刷新
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        // isLoading is reset both here and in onError(), so either path frees the
                        // next load.
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A failed load more changes no view; only the initial load shows the
                        // error view, and only a refresh toasts.
                        switch (mode) {
                            case 100: // 加载
                                mLoadingView.showError();
                                break;
                            case 101: // 刷新
                                mRefreshLayout.setRefreshing(false);
                                showShortToastRes(R.string.refreshError);
                                break;
                        }
                        isLoading = false;
                    }
                });
    }

    private Subscription comfirmSubscription;

    /**
     * The id comes from the adapter's onConfirmExcept callback for the tapped row.
     */
    public void confirmIllegal(long id) {
        // An earlier confirm request is passed to unsubscribe() before a new one is stored.
        if (comfirmSubscription != null) {
            comfirmSubscription.unsubscribe();
        }
        // The progress dialog is dismissed in both onCompleted() and onError(), so every path that
        // ends the request closes it.
        showProgressDialog();
        comfirmSubscription = collectService.confirmAbnormal(id)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        if (result != null) {
                            // Code 0 refreshes the list from offset 0, code 123 shows a fixed
                            // daily-limit message, and any other code shows the server's own
                            // message.
                            if (result.code == 0) {
                                loadList(101);
                            } else if (result.code == 123) {
                                showShortToast("当日确认异常数已达次数上限");
                            } else {
                                showShortToast(result.msg);
                            }
                        }
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dismissProgressDialog();
                        // A transport or parse failure shows a fixed failure toast; the list is
                        // left unchanged.
                        showShortToast("确认异常失败");
                    }
                });
    }
}
