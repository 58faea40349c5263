/*
 * Builds a refreshable, paged list and routes every load through requestList, which takes a
 * request code: 100 for first load, search and filter clearing, 101 for pull-to-refresh,
 * broadcasts and a confirmed exception, and 102 for load-more. Before each call, requestList
 * checks permission for listCode and cancels any list request still running. handleResult then
 * updates the adapter, footer and loading views according to that code. The search dialog and the
 * close icon set searchTag and state and reset start before reloading. Row actions from
 * SyleToAdapter either call confirmException, which reloads on success, or open the report screen.
 */
package com.tornerel.trafficpolice.ui.collectionshishistreet;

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

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.IllegallList;
import com.tornerel.trafficpolice.dialog.ShiShiListSearchDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.SsHttpList;
import com.tornerel.trafficpolice.ui.ParkedDetailActivity;
import com.tornerel.trafficpolice.ui.ReportExceptionActivity;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import syleto.SyleToAdapter;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

/**
 * List screen for street parking records, loaded page by page from getStreetSyleTo and
 * filtered by searchTag and state.
 */
@PageConfig(priority = R.layout.activity_illegal_list_shishi, order = R.layout.base_actionbar2)
public class IgListShiShiStreetActivity extends RefreshRecyclerViewActivity<IllegallList> implements RecyclerBaseAdapter.OnItemClickListener {

    /**
     * iv_add only does something when illegallTag is 0; iv_menu opens the search dialog, and
     * iv_close clears the filters.
     */
    @FieldOption(required = true)
    private ImageView iv_add, iv_menu, iv_return, iv_close;

    @FieldOption
    private TextView tv_title, tv_condition_1, tv_condition_2;

    @FieldOption
    private LinearLayout ll_condition;

    /**
     * searchTag and state are passed as-is to getStreetSyleTo; null means that filter is not
     * applied, and both are null after initData and after iv_close.
     */
    private String searchTag, state, title, listCode, menuCode;
    /**
     * illegallTag decides whether iv_add opens PcShiShiStreetActivity.
     */
    private int illegallTag, type;
    /**
     * Copied from every successful list response and pushed into the adapter with setPermitted, so
     * rows follow the latest permission flag from the server.
     */
    private boolean permission;

    /**
     * Kept with its concrete SyleToAdapter type so handleResult can call setPermitted; it is the
     * same instance createAdapter returns.
     */
    SyleToAdapter adapter;

    /**
     * One subscription for list loads and one for confirmAbnormal; a new request of either kind
     * unsubscribes the previous one of the same kind.
     */
    private Subscription subscription, comfirmSubscription;

    private ViolationListApi service;

    private IllegalParkApi collectService;

    /**
     * No type is set here, so it falls back to 1 in initData.
     */
    public static void launch(Context context, int illegallTag, String name, String listCode, String menuCode) {
        Intent intent = new Intent(context, IgListShiShiStreetActivity.class);
        intent.putExtra("illegallTag", illegallTag);
        intent.putExtra("name", name);
        intent.putExtra("listCode", listCode);
        intent.putExtra("menuCode", menuCode);
        context.startActivity(intent);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        // The default is the field's current value, which is 0 on a fresh activity, so an intent
        // without this extra behaves like tag 0 and enables iv_add.
        illegallTag = getIntent().getIntExtra("illegallTag", illegallTag);
        type = getIntent().getIntExtra("type", 1);
        menuCode = getIntent().getStringExtra("menuCode");
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        // Both API services are created once here, before any request in initAfterViews can run.
        service = HttpFactory.getInstance(app).create(ViolationListApi.class);
        collectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        // Starting with both filters null makes the first load unfiltered.
        searchTag = null;
        state = null;
    }

    @Override
    protected RecyclerBaseAdapter<IllegallList> createAdapter() {
        // The primary and secondary actions do nothing; only the confirm and report actions reach
        // this activity.
        adapter = new SyleToAdapter(mContext, new SyleToAdapter.ActionListener() {
            @Override
            public void onPrimaryAction() {
            }

            @Override
            public void onSecondaryAction() {
            }

            @Override
            public void onConfirmExcept(long id) {
                confirmException(id);
            }

            @Override
            public void onReportExcept(long id) {
                // Without STREETPARK_REPORT the report screen is not opened.
                if(!AccountManager.getInstance().checkPermission(IgListShiShiStreetActivity.this, "STREETPARK_REPORT")) {
                    return;
                }
                ReportExceptionActivity.start(IgListShiShiStreetActivity.this,id);
            }
        });
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // Adds 0.5dp of spacing between list rows.
        int spaceSize = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(spaceSize));
        tv_title.setText(title);
        iv_menu.setImageResource(R.drawable.main_search);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry only reloads when a network is available; otherwise the error view stays
                // as it is.
                if (AppUtils.isNetworkAvailable((Context) mContext)) {
                    mLoadingView.showLoading();
                    requestList(100);
                }
            }
        });

        // With no network, no request is sent and the error view is shown instead of the loading
        // view.
        if (AppUtils.isNetworkAvailable((Context) mContext)) {
            requestList(100);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void loadData(int start, int count) {
        // The start and count parameters are not used; requestList reads the start and count
        // fields when it builds the call.
        requestList(102);
    }

    @Override
    protected void findLastVisiblePosition() {
        // While a load is running, the refresh indicator is stopped and no second request is sent;
        // otherwise start goes back to 0 so the refresh fetches the first page.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        start = 0;
        requestList(101);
    }

    @Override
    public void onItemClick(View view, int position) {
        IllegallList list = mAdapter.getItem(position);

        // Tapping a row whose action panel is open only closes the panel; tapping a closed row
        // opens its detail screen with tag 4.
        if (list.actionOpen) {
            list.actionOpen = false;
            mAdapter.notifyDataSetChanged();
        } else {
            ParkedDetailActivity.launchWithTag(mContext,list.id, 4);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_menu:
                // Opening search needs the permission named by listCode; if the check fails, no
                // dialog is shown.
                if(!AccountManager.getInstance().checkPermission(this, listCode)) {
                    return;
                }
                final ShiShiListSearchDialog dialog = new ShiShiListSearchDialog(mContext);
                dialog.setListener(new ShiShiListSearchDialog.SearchListener() {
                    @Override
                    public void onSearch(ShiShiListSearchDialog dialog, String tag, String code, String name) {
                        dialog.cancel();
                        searchTag = tag;
                        state = code;
                        // The condition bar is shown when either value is non-null, even if both
                        // chips end up hidden. For example, tag "" with code null shows the bar
                        // with both chips GONE. The second chip shows name, not code.
                        if (tag != null || code != null) {
                            ll_condition.setVisibility(View.VISIBLE);
                            if (TextUtils.isEmpty(tag)) {
                                tv_condition_1.setVisibility(View.GONE);
                            } else {
                                tv_condition_1.setVisibility(View.VISIBLE);
                                tv_condition_1.setText(tag);
                            }
                            if (TextUtils.isEmpty(code)) {
                                tv_condition_2.setVisibility(View.GONE);
                            } else {
                                tv_condition_2.setVisibility(View.VISIBLE);
                                tv_condition_2.setText(name);
                            }
                        } else {
                            ll_condition.setVisibility(View.GONE);
                        }
                        // A new filter must start from the first page, so start is reset and the
                        // full first-load path (100) runs.
                        start = 0;
                        requestList(100);
                    }
                });
                dialog.show();
                break;
            case R.id.iv_close:
                searchTag = null;
                state = null;
                ll_condition.setVisibility(View.GONE);
                start = 0;
                requestList(100);
                break;
            case R.id.iv_add:
                // For any other illegallTag the add icon is ignored.
                if (illegallTag == 0) {
                    PcShiShiStreetActivity.start(this, title,listCode,menuCode);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops callbacks from reaching views after the activity is destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (comfirmSubscription != null) {
            comfirmSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    // requestCode: 100 first load, 101 pull to refresh, 102 load more
    private void requestList(int requestCode) {
        // If the check fails, no request is sent and the empty view is shown, which also ends any
        // refresh in progress.
        if (!AccountManager.getInstance().checkPermission(this, listCode, false)) {
            mRefreshLayout.setRefreshing(false);
            mLoadingView.showEmpty();
            return;
        }
        // The old list subscription gets unsubscribe() before the field is overwritten, so
        // onDestroy only has to handle the latest one.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The call runs on the IO scheduler and delivers results on the main thread, using the
        // start, count and filter fields as they are now.
        subscription = service.getStreetSyleTo(start, count, searchTag, state )
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<SsHttpList<IllegallList>>>() {
                    @Override
                    public void onNext(HttpResult<SsHttpList<IllegallList>> result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {
                        // Only a pull-to-refresh needs its indicator stopped here; isLoading is
                        // cleared for every code, including when result was null and handleResult
                        // did nothing.
                        switch (requestCode) {
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load-more (102) shows nothing and only clears isLoading.
                        switch (requestCode) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                showShortToastRes(R.string.refreshError);
                                break;
                        }
                        isLoading = false;
                    }

                    public void handleResult(HttpResult<SsHttpList<IllegallList>> result) {
                        if (result != null) {
                            // Success means code 0 with non-null data; any other response goes to
                            // the branch that shows result.msg.
                            if (result.code == 0 && result.data != null) {
                                permission = result.data.permission;
                                adapter.setPermitted(permission);
                                SsHttpList<IllegallList> data = result.data;

                                if (data.list != null && !data.list.isEmpty()) {
                                    switch (requestCode) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(data.list);
                                            // Example: total 45 with 20 rows loaded gives
                                            // hasNextPage true and footer state 0; once 45 rows
                                            // are held it becomes false and the footer state is 1.
                                            hasNextPage = data.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                        case 101:
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(data.list);
                                            hasNextPage = data.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            start = 0;
                                            break;
                                        case 102:
                                            // Load-more appends the page to the rows already shown
                                            // instead of replacing them.
                                            mAdapter.addAll2(data.list);
                                            hasNextPage = data.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                } else {
                                    switch (requestCode) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.showEmpty();
                                            // An empty first page, such as a search with no
                                            // matches, clears rows left over from the previous
                                            // list.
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
                                            // An empty load-more page marks the end of the list
                                            // even if total claimed there were more rows.
                                            hasNextPage = false;
                                            mAdapter.setFooterState(1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                }
                            } else {
                                switch (requestCode) {
                                    case 100:
                                        mLoadingView.showError();
                                        break;
                                    case 101:
                                        mRefreshLayout.setRefreshing(false);
                                        break;
                                }
                                // The server message is shown for every non-success response,
                                // whatever the request code.
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }

    @Override
    protected String[] getBroadcastActions() {
        // Both actions are handled the same way in onBroadcastReceived.
        return new String[]{"report_error", "COLLECTION_SUCEESS"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent data) {
        super.onBroadcastReceived(action, data);
        // Any of these broadcasts reloads the list from the first page through the pull-to-refresh
        // path.
        start = 0;
        requestList(101);
    }

    public void confirmException(long id) {
        // Only one confirmation runs at a time; the progress dialog stays up until the request
        // completes or fails.
        if (comfirmSubscription != null)
            comfirmSubscription.unsubscribe();
        showProgressDialog();
        comfirmSubscription = collectService.confirmAbnormal(id)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        handleConfirmResult(result);
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        showShortToast("确认异常失败");
                    }

                    public void handleConfirmResult(HttpResult<String> result) {
                        if (result == null) return;
                        // On success the list is reloaded through the refresh path (101) so the
                        // confirmed row shows its new state.
                        if (result.code == 0) {
                            requestList(101);
                        } else if (result.code == 123) {
                            showShortToast("当日确认异常数已达次数上限");
                        } else {
                            showShortToast(result.msg);
                        }
                    }
                });
    }
}
