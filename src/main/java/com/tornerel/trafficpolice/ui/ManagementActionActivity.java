/*
 * Shows a paged list of management actions from DutyService.listActions, filtered by an optional
 * name and by a status picked from a drop-down popup. The first load starts in initAfterViews.
 * loadActions either replaces the rows (isRefresh) or appends a page, while refreshActions,
 * reached through findLastVisiblePosition, reloads from offset 0. Both rebuild the shared request
 * map and replace the single shared subscription, so only the latest request reaches the list.
 * Tapping a row opens ManagementActionDetailActivity, and its ACTION_PUBLISH broadcast sets that
 * row's status to 1 without a reload.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.ManagementActionAdapter;
import app.adapter.TypeListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.DutyService;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.ManagementAction;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 行动管理
 */
@PageConfig(priority = R.layout.activity_management_action, order = R.layout.base_actionbar2)
public class ManagementActionActivity extends RefreshRecyclerViewActivity<ManagementAction> implements TypeListAdapter.OnTypeSelectedListener {
    /**
     * Status filter sent as "status". -1 means no filter; otherwise it holds 0, 1 or 2, as mapped
     * in onTypeSelected.
     */
    private int type = -1;
    /**
     * 上一页
     */
    @FieldOption(required = true)
    private ImageView iv_return;

    /**
     * 搜索
     */
    @FieldOption(required = true)
    private ImageView iv_menu;

    /**
     * 标题
     */
    @FieldOption
    private TextView tv_title;

    /**
     * 类型
     */
    @FieldOption(required = true)
    LinearLayout btn_type;

    /**
     * 类型
     */
    @FieldOption
    TextView tv_type;

    private DutyService service;

    /**
     * Request parameters shared by both load methods. They are cleared and refilled before every
     * call, so a filter dropped since the last request is not sent again.
     */
    private HashMap<String, Object> map;

    /**
     * Name filter sent as "actionName", only when non-empty. It is null after initData, so by
     * default no name filter is sent.
     */
    private String search;

    /**
     * 订阅
     */
    private Subscription subscription;
    /**
     * 类型集合
     */
    private List<TypeBean> mTypeList;
    /**
     * 类型弹框
     */
    private TypeSelectPopup popupWindow;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, ManagementActionActivity.class));
    }

    @Override
    protected void initData(Bundle bundle) {
        service = HttpFactory.getInstance(app).create(DutyService.class);
        search = null;
        map = new HashMap<>();
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // mTypeList must be filled before the popup is built, because the popup is given this list
        // and onTypeSelected later changes its isShow flags in place.
        tv_title.setText(R.string.managementAction);
        iv_menu.setImageResource(R.drawable.main_search);
        mTypeList = new ArrayList<>();
        initTypeList();
        popupWindow = new TypeSelectPopup(this, mTypeList, this);
    }

    @Override
    protected void initAfterViews(Bundle bundle) {
        // Retry does nothing while the network is unavailable, so the error view stays in place.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadActions(true);
                }
            }
        });
        // The first load uses isRefresh true, so the loading view covers the list and the results
        // replace the adapter data.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadActions(true);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void findLastVisiblePosition() {
        // While any request is in flight, the refresh indicator is stopped and no second request
        // is started, because isLoading is set in onStart and cleared in onCompleted or onError.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        refreshActions();
    }

    @Override
    protected void loadData(int lastVisibleItem, int totalItemCount) {
        // Ignores both positions and appends the page at the current start offset.
        loadActions(false);
    }

    @Override
    protected RecyclerBaseAdapter<ManagementAction> createAdapter() {
        ManagementActionAdapter adapter = new ManagementActionAdapter(mContext);
        // A tap opens the detail page for the tapped row's id; that page later broadcasts
        // ACTION_PUBLISH back to this list.
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // 事项详情
                ManagementActionDetailActivity.launch(mContext, mAdapter.getItem(position).id);
            }
        });
        return adapter;
    }

    /**
     * 行动列表
     */
    private void loadActions(final boolean isRefresh) {

        // 取消订阅
        if (subscription != null) {
            // Cancelling the earlier request keeps a slow older response from overwriting the
            // result of this one.
            subscription.unsubscribe();
        }
        map.clear();
        // The paging offset and page size come from the base class fields start and count, and
        // this method does not change them.
        map.put("start", start);
        map.put("length", count);
        if (!TextUtils.isEmpty(search)) {
            map.put("actionName", search);
        }
        // Only added when a specific status is chosen; "all" leaves type at -1 and the key is
        // omitted.
        if (type != -1) {
            map.put("status", type);
        }
        // The request runs on the IO scheduler, and its callbacks are moved to the main thread so
        // they can update views.
        subscription = service.listActions(map).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {
                        // Clearing isLoading here and in onError lets findLastVisiblePosition
                        // start a refresh again.
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed append keeps the rows already shown; only a failed refresh
                        // replaces them with the error view.
                        if (isRefresh) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onStart() {
                        // On refresh the list is hidden behind the loading view until handleResult
                        // makes it visible again.
                        if (isRefresh) {
                            mRefreshLayout.setVisibility(View.GONE);
                            mLoadingView.showLoading();
                        }
                        isLoading = true;
                    }

                    public void handleResult(HttpResult<HttpList<ManagementAction>> result) {
                        if (result != null) {
                            // Success needs both code 0 and non-null data; a null result is
                            // ignored entirely.
                            if (result.code == 0 && result.data != null) {
                                HttpList list = result.data;
                                if (list.list != null && !list.list.isEmpty()) {
                                    // A refresh replaces the rows; a page load appends them with
                                    // addAll2.
                                    if (isRefresh) {
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.setVisibility(View.GONE);
                                        mAdapter.setData(list.list);
                                    } else {
                                        mAdapter.addAll2(list.list);
                                    }
                                    // Example: with total 25 and 20 rows held, hasNextPage is true
                                    // and the footer gets state 0. Once 25 rows are held, it is
                                    // false and the footer gets state 1.
                                    hasNextPage = list.total > mAdapter.getData().size();
                                    // 设置底部状态
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                } else {
                                    // An empty refresh shows the empty view and drops any stale
                                    // rows. An empty appended page means no further pages, so the
                                    // footer gets state 1.
                                    if (isRefresh) {
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.showEmpty();
                                        if (mAdapter.getItemCount() > 0) {
                                            mAdapter.clear();
                                        }
                                    } else {
                                        hasNextPage = false;
                                        // 设置底部状态
                                        mAdapter.setFooterState(1);
                                        mAdapter.notifyFooterChanged();
                                    }
                                }
                            } else {
                                // A non-zero code shows the server message and the error view only
                                // for a refresh; a failed append stays silent.
                                if (isRefresh) {
                                    showShortToast(result.msg);
                                    mLoadingView.showError();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 刷新
     */
    private void refreshActions() {
        // 取消订阅
        if (subscription != null) {
            subscription.unsubscribe();
        }
        map.clear();
        // A refresh always asks for the first page, whatever start currently holds.
        map.put("start", 0);
        map.put("length", count);
        if (!TextUtils.isEmpty(search)) {
            map.put("actionName", search);
        }
        if (type != -1) {
            map.put("status", type);
        }
        subscription = service.listActions(map).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {
                        // The refresh indicator is stopped on both completion and error, so it
                        // never stays spinning.
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        showShortToastRes(R.string.refreshError);
                    }

                    public void handleResult(HttpResult<HttpList<ManagementAction>> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                HttpList list = result.data;
                                if (list.list != null && !list.list.isEmpty()) {
                                    // Unlike loadActions, refreshActions does not toggle
                                    // mRefreshLayout visibility; the list is assumed to be on
                                    // screen already.
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(list.list);
                                    hasNextPage = list.total > mAdapter.getData().size();
                                    // 设置底部状态
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                } else {
                                    // An empty result clears the current rows and shows the empty
                                    // view.
                                    mAdapter.clear();
                                    mLoadingView.showEmpty();
                                    mAdapter.setFooterState(0);
                                }
                                // start is reset to 0 after any code-0 response, whether or not
                                // rows came back.
                                start = 0;
                            } else {
                                // A non-zero code only shows the server message and leaves the
                                // current rows as they are.
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }

    /**
     * 初始化行动状态列表
     */
    private void initTypeList() {
        // Entry order matters: onTypeSelected maps positions 0 "all", 1 "to be released", 2
        // "released" and 3 "finished" to status values. Only "all" starts marked as shown.
        mTypeList.clear();
        TypeBean typeBean = new TypeBean();
        typeBean.type = getString(R.string.all);
        typeBean.isShow = true;
        mTypeList.add(typeBean);

        TypeBean toBeReleased = new TypeBean();
        toBeReleased.type = getString(R.string.toBeReleased);
        toBeReleased.isShow = false;
        mTypeList.add(toBeReleased);

        TypeBean released = new TypeBean();
        released.type = getString(R.string.released);
        released.isShow = false;
        mTypeList.add(released);

        TypeBean finished = new TypeBean();
        finished.type = getString(R.string.finished);
        finished.isShow = false;
        mTypeList.add(finished);
    }

    /**
     * 显示类型窗口
     */
    private void showTypePopup() {
        // The popup is normally built in bindViews; this null check covers a click that arrives
        // before that.
        if (popupWindow == null) {
            popupWindow = new TypeSelectPopup(this, mTypeList, this);
        }
        popupWindow.showAsDropDown(btn_type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_menu:
                // 搜索行动
                ManagementActionSearchActivity.launch(this);
                break;
            case R.id.btn_type:
                // 类型
                showTypePopup();
                break;
        }
    }

    @Override
    public void onTypeSelected(int pos) {
        // The tapped position is kept first, to mark the chosen entry and set the label, and is
        // then mapped to a status value.
        type = pos;
        for (TypeBean typeBean : mTypeList) {
            typeBean.isShow = false;
        }
        mTypeList.get(pos).isShow = true;
        tv_type.setText(mTypeList.get(pos).type);

        // Example: position 2 "released" becomes type 1, so "status"=1 is sent; position 0 becomes
        // -1, so no status is sent.
        switch (type) {
            case 0:
                type = -1;
                break;
            case 1:
                type = 0;
                break;
            case 2:
                type = 1;
                break;
            case 3:
                type = 2;
                break;
        }
        //请求服务器
        start = 0;
        // start is cleared and isRefresh is true, so the filtered list begins again from its first
        // page and replaces the current rows.
        loadActions(true);
        popupWindow.dismiss();
    }

    /**
     * Must equal the action string that ManagementActionDetailActivity broadcasts after a
     * successful publish.
     */
    private static final String ACTION_PUBLISH = "ACTION_PUBLISH";

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{ACTION_PUBLISH};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // 发布成功后的通知
        if (ACTION_PUBLISH.equals(action)) {
            // An id of 0 means the extra was missing, so the broadcast is ignored.
            int actionID = intent.getIntExtra("actionID", 0);
            if (mAdapter == null || actionID == 0) {
                return;
            }
            // A linear scan that updates only the first row with a matching id to status 1 and
            // redraws just that row.
            for (int i = 0; i < mAdapter.getData().size(); i++) {
                ManagementAction action2 = mAdapter.getItem(i);
                if (action2.id == actionID) {
                    action2.status = 1;
                    mAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unsubscribing before super.onDestroy stops pending callbacks from touching views after
        // the activity is gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
