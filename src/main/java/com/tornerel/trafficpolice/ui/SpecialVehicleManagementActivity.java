/*
 * Shows a paged list of special-vehicle records fetched through DutyService.listGroupRecords, with
 * a drop-down popup that narrows the list to one team. initData builds the service and the shared
 * collections, bindViews sets the page size, and initAfterViews requests the team list and then
 * the first page of records. Loading the first page, appending a page, pull-to-refresh and
 * choosing a team all go through loadVehicles or refreshVehicles. These reuse one query map and
 * one subscription field, so starting a request unsubscribes the one still running. A broadcast
 * with the action SPECIAL_VEHICLE_LIST reloads only the team list.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.SpecialVehicleManagementAdapter;
import app.adapter.TypeListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.DutyService;

import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagement;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagementTeamBean;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 专项车辆管理
 */
@PageConfig(priority = R.layout.activity_management_action, order = R.layout.actionbar_special_vehicle)
public class SpecialVehicleManagementActivity extends RefreshRecyclerViewActivity<SpecialVehicleManagement>
        implements TypeListAdapter.OnTypeSelectedListener {

    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption(required = true)
    private ClearEditText et_search;
    /**
     * Used as a button rather than a search icon: bindViews swaps its image, and onClick opens
     * SpecialVehicelManagementSetActivity.
     */
    @FieldOption(required = true)
    private ImageView iv_search;
    @FieldOption(required = true)
    LinearLayout btn_type;
    @FieldOption
    TextView tv_type;

    /**
     * Query parameters shared by every request in this screen; each loader clears the map before
     * filling it, so a groupId from an earlier filtered request is not carried into an unfiltered
     * one.
     */
    private HashMap<String, Object> map;
    private DutyService service;
    /**
     * The records request in flight; loadVehicles and refreshVehicles unsubscribe it before
     * replacing it, and onDestroy releases it.
     */
    private Subscription subscription;
    /**
     * The team-list request in flight; loadTeams unsubscribes it before starting another.
     */
    private Subscription teamSubscription;

    /**
     * Rows of the team popup: index 0 is the "all" row and index i stands for teamBeanList.get(i -
     * 1). The popup is given this same list object, and loadTeams clears and refills it in place.
     */
    private List<TypeBean> mTypeList;
    private List<SpecialVehicleManagementTeamBean> teamBeanList;

    private TypeSelectPopup popupWindow;
    /**
     * Selected team id, sent as groupId; -1 means no team filter, and groupId is then left out of
     * the query.
     */
    private long type = -1;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, SpecialVehicleManagementActivity.class));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(DutyService.class);
        map = new HashMap<String, Object>();
        mTypeList = new ArrayList<>();
        teamBeanList = new ArrayList<>();
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);
        // Page size sent as length on every records request: 30 rows per page.
        count = 30;
        iv_search.setImageResource(R.mipmap.ic_special_vehicle_management);
        // Not focusable, so the box works as a button: a tap reaches onClick, which opens the
        // search screen instead of taking typed text.
        et_search.setFocusable(false);
        et_search.setHint(getString(R.string.search));
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The team request finishes after this method returns; the popup is built with the
        // mTypeList reference, which the response fills later.
        loadTeams();
        popupWindow = new TypeSelectPopup(this, mTypeList, this);
        // Retry starts a request only when the network is up; otherwise the error view stays.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {

            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadVehicles(true);
                }
            }
        });

        // Without a network no first page is requested and the error view is shown, so the retry
        // listener is the way to load.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadVehicles(true);
        } else {
            mLoadingView.showError();

        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"SPECIAL_VEHICLE_LIST"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // Only the team list is reloaded; the records already shown stay as they are.
        if ("SPECIAL_VEHICLE_LIST".equals(action)) {
            loadTeams();
        }
    }

    /**
     * Acts as the pull-to-refresh handler: while a request is running it only stops the spinner
     * and starts nothing, otherwise it refetches the first page.
     */
    @Override
    protected void findLastVisiblePosition() {
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            refreshVehicles();
        }
    }

    /**
     * The start and count arguments are not used; loadVehicles reads the inherited start and count
     * fields, and false makes it append the page.
     */
    @Override
    protected void loadData(int start, int count) {
        loadVehicles(false);
    }

    @Override
    protected RecyclerBaseAdapter<SpecialVehicleManagement> createAdapter() {
        SpecialVehicleManagementAdapter adapter = new SpecialVehicleManagementAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                // The clicked record is passed on to the detail screen as an intent extra.
                SpecialVehicleManagement accident = (SpecialVehicleManagement) mAdapter.getItem(position);
                SpecialVehicleManagementDetailActivity.launch(SpecialVehicleManagementActivity.this, accident);
            }
        });

        return adapter;
    }

    /**
     * Requests teams with start 0 and length 100 in a single call and rebuilds the popup rows from
     * the result. mTypeList is emptied before the request, so the popup has no rows until the
     * response arrives. A non-zero code shows the server message and the error view; a network
     * error is only logged.
     */
    private void loadTeams() {
        mTypeList.clear();
        if (null != teamSubscription) {
            teamSubscription.unsubscribe();
        }
        map.clear();
        map.put("start", 0);
        map.put("length", 100);
        teamSubscription = service.listGroups(map)
                .subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<SpecialVehicleManagementTeamBean>>>() {

                    @Override
                    public void onNext(HttpResult<HttpList<SpecialVehicleManagementTeamBean>> result) {
                        if (null == result) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<SpecialVehicleManagementTeamBean> httpList = result.data;
                            // Kept because onTypeSelected maps a popup position back to a team id
                            // through this list.
                            teamBeanList = httpList.list;
                            fillTypeList(teamBeanList);
                        } else {
                            showShortToast(result.msg);
                            mLoadingView.showError();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Appends a selected "all" row and then one unselected row per team, in the order received, so
     * 3 teams give 4 rows. It does not clear mTypeList first; loadTeams does that before the
     * request.
     */
    private void fillTypeList(List<SpecialVehicleManagementTeamBean> list) {
        TypeBean selectBean = new TypeBean();
        selectBean.type = getString(R.string.all);
        selectBean.isShow = true;
        mTypeList.add(selectBean);
        for (SpecialVehicleManagementTeamBean bean : list) {
            TypeBean typeBean = new TypeBean();
            typeBean.isShow = false;
            typeBean.type = bean.name;
            mTypeList.add(typeBean);
        }
    }

    /**
     * With refresh true the page replaces the adapter data and drives the full-screen loading,
     * empty and error views; with false it is appended and only the footer changes. The offset is
     * the inherited start field, which onTypeSelected resets to 0 before calling.
     */
    private void loadVehicles(final boolean refresh) {
        if (null != subscription) {
            subscription.unsubscribe();
        }
        map.clear();
        map.put("start", start);
        map.put("length", count);
        if (type != -1) {
            map.put("groupId", type);
        }
        subscription = service.listGroupRecords(map)
                .subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<SpecialVehicleManagement>>>() {

                    @Override
                    public void onNext(HttpResult<HttpList<SpecialVehicleManagement>> result) {
                        if (null == result) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<SpecialVehicleManagement> httpList = result.data;
                            if (null != httpList.list && !httpList.list.isEmpty()) {
                                if (refresh) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(httpList.list);
                                } else {
                                    mAdapter.addAll2(httpList.list);
                                }
                                // More pages remain while the server total exceeds the rows held.
                                // With total 75 and 30 per page: after two pages 75 > 60, so the
                                // footer is 0 (more); after the third, 75 > 75 is false, so the
                                // footer is 1 (end).
                                hasNextPage = httpList.total > mAdapter.getData().size();

                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                if (refresh) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();
                                    // Rows are cleared only if there are any, leaving the empty
                                    // view over an empty list.
                                    if (mAdapter.getItemCount() > 0) {
                                        mAdapter.clear();
                                    }
                                } else {
                                    // An empty page while appending ends paging, whatever total
                                    // said before.
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                }
                            }
                        } else {
                            // A failed append is silent; only a refresh shows the server message
                            // and the error view.
                            if (refresh) {
                                showShortToast(result.msg);
                                mLoadingView.showError();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (refresh) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onStart() {
                        if (refresh) {
                            mRefreshLayout.setVisibility(View.GONE);
                            mLoadingView.showLoading();
                        }
                        isLoading = true;
                    }

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }
                });
    }

    /**
     * Pull-to-refresh path: it always asks for offset 0, whatever start holds, and replaces the
     * list. It has no onStart, so it shows no full-screen loading view and leaves isLoading
     * unchanged until onError or onCompleted, which also stop the refresh spinner.
     */
    private void refreshVehicles() {
        if (null != subscription) {
            subscription.unsubscribe();
        }
        map.clear();
        map.put("start", 0);
        map.put("length", count);
        if (type != -1) {
            map.put("groupId", type);
        }
        subscription = service.listGroupRecords(map)
                .subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<SpecialVehicleManagement>>>() {

                    @Override
                    public void onNext(HttpResult<HttpList<SpecialVehicleManagement>> result) {
                        if (null == result) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<SpecialVehicleManagement> httpList = result.data;
                            if (null != httpList.list && !httpList.list.isEmpty()) {
                                mLoadingView.setVisibility(View.GONE);
                                mAdapter.setData(httpList.list);
                                hasNextPage = httpList.total > mAdapter.getData().size();

                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                                mAdapter.setFooterState(0);
                            }
                            // After any successful response, empty or not, start goes back to 0 to
                            // match the list that was just replaced.
                            start = 0;
                        } else {
                            showShortToast(result.msg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        showShortToastRes(R.string.refreshError);
                    }

                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }
                });
    }

    /**
     * Builds the popup if it does not exist yet, then anchors it below the team button.
     */
    private void showTypePopup() {
        if (null == popupWindow) {
            popupWindow = new TypeSelectPopup(this, mTypeList, this);
        }
        popupWindow.showAsDropDown(btn_type);
    }

    /**
     * Dispatches by view id: the return arrow closes the screen, the team button opens the popup,
     * the search box opens the search screen, and the icon opens
     * SpecialVehicelManagementSetActivity.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_return) {
            finish();
        } else if (id == R.id.btn_type) {
            showTypePopup();
        } else if (id == R.id.et_search) {
            SpecialVehicleManagementSearchActivity.launch(this);
        }else if (id == R.id.iv_search) {
            SpecialVehicelManagementSetActivity.start(this);
        }
    }

    /**
     * Marks only the chosen row as selected. Position 0 clears the filter; position p uses
     * teamBeanList.get(p - 1), so choosing row 2 applies the team at index 1 and sends its id as
     * groupId. start is reset so the filtered list loads from its first page.
     */
    @Override
    public void onTypeSelected(final int position) {
        for (TypeBean typeBean : mTypeList) {
            typeBean.isShow = false;
        }
        mTypeList.get(position).isShow = true;
        if (position == 0) {
            tv_type.setText(getString(R.string.all));
            type = -1;
        } else {
            tv_type.setText(teamBeanList.get(position - 1).name);
            type = teamBeanList.get(position - 1).id;
        }
        start = 0;
        loadVehicles(true);
        popupWindow.dismiss();
    }

    @Override
    public void onDestroy() {
        // Cancels the records request so that its callbacks do not update views after the screen
        // is gone.
        if (null != subscription) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
