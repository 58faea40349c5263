/*
 * Shows a paged, pull-to-refresh list of action tasks fetched through DutyService.listActionTasks,
 * optionally filtered by a status picked from a drop-down popup. Three request paths exist.
 * requestList(true) handles the first load, retry and filter changes, and requestList(false)
 * handles next-page loads from loadData. loadFirstPage handles pull-to-refresh. Each path
 * unsubscribes the previous request first, so at most one subscription is held. They share the
 * reused query map, the requestStart offset and the type filter, along with the base class's
 * isLoading, hasNextPage, count, adapter and refresh and loading views. Tapping a row opens
 * TaskDetailActivity with that task.
 */
package com.tornerel.trafficpolice.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.ScheduleActionAdapter;
import app.adapter.TypeListAdapter;
import app.api.DutyService;
import app.recycler.RecyclerBaseAdapter;
import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.ActionTaskList;
import com.tornerel.trafficpolice.bean.NoticeMsg;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.TaskDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionFragment extends
        RefreshRecyclerViewFragment<ActionTaskList> implements TypeListAdapter.OnTypeSelectedListener {

    @FieldOption(required = true)
    RelativeLayout btn_type;
    @FieldOption
    TextView tv_type;

    /**
     * Offset sent as "start": the current item count when appending a page, and 0 for refresh or a
     * filter change.
     */
    private int requestStart;
    private DutyService dutyService;
    private Subscription subscription;
    /**
     * A single query map reused by both request paths; it is cleared before each request so a
     * stale actionStatus cannot leak into an unfiltered query.
     */
    private HashMap<String, Object> map;
    private List<TypeBean> mTypeList;
    private TypeSelectPopup popupWindow;

    /**
     * -1 means no actionStatus parameter is sent; otherwise it holds the status value mapped in
     * onTypeSelected (1 or 2).
     */
    private int type = -1;

    public static ActionFragment newInstance() {
        return new ActionFragment();
    }

    @Override
    protected void initData(Bundle args) {
        super.initData(args);
        dutyService = HttpFactory.getInstance(app).create(DutyService.class);
        map = new HashMap<>();
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        // The type list is filled, and tv_type set to "all", before the popup is built with that
        // list.
        mTypeList = new ArrayList<>();
        initTypes();
        popupWindow = new TypeSelectPopup(getActivity(), mTypeList, this);

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry only re-requests when the network is up; otherwise the error view stays as
                // it is.
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    requestList(true);
                }
            }
        });

        if (AppUtils.isNetworkAvailable(getActivity())) {
            // The first load goes through the refresh branch, so an empty or failed result is
            // shown in the loading view rather than in the footer.
            requestList(true);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_action;
    }

    @Override
    protected RecyclerBaseAdapter<ActionTaskList> createAdapter() {
        ScheduleActionAdapter adapter = new ScheduleActionAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ActionTaskList repo = (ActionTaskList) mAdapter.getItem(position);
                TaskDetailActivity.start(mContext, repo);
            }
        });
        return adapter;
    }

    @Override
    protected void loadData(int page, int count) {
        // The next page starts after the rows already shown; with 20 rows loaded, the request asks
        // for start 20 and length count.
        requestStart = mAdapter.getData().size();
        requestList(false);
    }

    @Override
    protected void onRefresh() {
        // A pull during an in-flight request is dropped and its indicator hidden, so the offset
        // and list are not reset under a running request.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            requestStart = 0;
            loadFirstPage();
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"MSG_NOTIFICATION"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent extra) {
        if ("MSG_NOTIFICATION".equals(action)) {
            if (extra != null && extra.hasExtra("noticeMsg")) {
                NoticeMsg msg = (NoticeMsg) extra.getSerializableExtra("noticeMsg");
                if (msg == null) {
                    return;
                }
                // Type 101 notices only turn the refresh indicator on; this method issues no
                // request itself.
                if (msg.type == 101) {
                    Logger.log("onReceive msg task");
                    mRefreshLayout.setRefreshing(true);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling the pending request stops its callbacks from reaching views that are being
        // torn down.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * With refresh true, the result replaces the list and failures or empty results go to the
     * loading view; with refresh false, the result is appended and only the footer changes.
     */
    private void requestList(final boolean refresh) {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        map.clear();
        map.put("start", requestStart);
        map.put("length", count);
        if (type != -1)
            map.put("actionStatus", type);
        subscription = dutyService.listActionTasks(map)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<ActionTaskList>>>() {
                    @Override
                    public void onStart() {
                        // isLoading is true from onStart() until onCompleted() or
                        // onError(Throwable). onRefresh reads it to skip overlapping requests.
                        isLoading = true;
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<ActionTaskList>> result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures while appending a page only get logged; the list already shown
                        // stays in place.
                        if (refresh) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                        Logger.error(e);
                    }

                    public void handleResult(HttpResult<HttpList<ActionTaskList>> result) {
                        // A null result, a non-zero code or missing data is treated as a failure;
                        // the server message is toasted only on refresh, and only when a result
                        // exists.
                        if (result == null || result.code != 0 || result.data == null) {
                            if (refresh) {
                                mLoadingView.showError();
                                if (result != null) {
                                    showToast(result.msg);
                                }
                            }
                            return;
                        }

                        HttpList<ActionTaskList> dataList = result.data;
                        if (dataList.list == null || dataList.list.isEmpty()) {
                            // An empty first page hides the list and shows the empty view, while
                            // an empty later page just ends paging with footer state 1.
                            if (refresh) {
                                mRefreshLayout.setVisibility(View.INVISIBLE);
                                mLoadingView.showEmpty();
                            } else {
                                hasNextPage = false;
                                mAdapter.setFooterState(1);
                                mAdapter.notifyFooterChanged();
                            }
                            return;
                        }

                        if (refresh) {
                            mRefreshLayout.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            mAdapter.setData(dataList.list);
                        } else {
                            mAdapter.addAll2(dataList.list);
                        }
                        // More pages remain while the server total exceeds the rows held: total 25
                        // with 20 rows gives footer 0, and after 5 more are appended 25 is not
                        // greater than 25, so footer 1.
                        hasNextPage = dataList.total > mAdapter.getData().size();
                        mAdapter.setFooterState(hasNextPage ? 0 : 1);
                        mAdapter.notifyFooterChanged();
                    }
                });
    }

    /**
     * Unlike requestList, this path always replaces the list, stops the refresh indicator when it
     * finishes, and reports errors with a toast instead of the error view.
     */
    private void loadFirstPage() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        map.clear();
        map.put("start", requestStart);
        map.put("length", count);
        if (type != -1)
            map.put("actionStatus", type);
        subscription = dutyService.listActionTasks(map)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<ActionTaskList>>>() {
                    @Override
                    public void onStart() {
                        isLoading = true;
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<ActionTaskList>> result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        showToastResId(R.string.refreshError);
                        Logger.error(e);
                    }

                    public void handleResult(HttpResult<HttpList<ActionTaskList>> result) {
                        if (result != null && result.code == 0 && result.data != null) {
                            HttpList<ActionTaskList> dataList = result.data;
                            if (dataList.list == null || dataList.list.isEmpty()) {
                                // An empty refresh empties the adapter and shows the empty view,
                                // leaving the footer at state 0.
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                                mAdapter.setFooterState(0);
                            } else {
                                mLoadingView.setVisibility(View.GONE);

                                mAdapter.setData(dataList.list);
                                hasNextPage = dataList.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            }
                        }
                        // The offset is reset after every delivered result, success or not.
                        requestStart = 0;
                    }
                });
    }

    /**
     * Builds three entries whose positions 0, 1 and 2 are the values onTypeSelected maps into the
     * filter; only the first starts marked as shown.
     */
    private void initTypes() {
        mTypeList.clear();
        TypeBean allType = new TypeBean();
        allType.type = getString(R.string.all);
        allType.isShow = true;
        mTypeList.add(allType);

        TypeBean onGoingType = new TypeBean();
        onGoingType.type = getString(R.string.ongoing);
        onGoingType.isShow = false;
        mTypeList.add(onGoingType);

        TypeBean completedType = new TypeBean();
        completedType.type = getString(R.string.completed);
        completedType.isShow = false;
        mTypeList.add(completedType);

        tv_type.setText(allType.type);
    }

    private void showPopupWindow() {
        // Recreates the popup if none exists, reusing the same type list.
        if (popupWindow == null) {
            popupWindow = new TypeSelectPopup(getActivity(), mTypeList, this);
        }
        popupWindow.showAsDropDown(btn_type);
    }

    @Override
    public void onTypeSelected(int position) {
        // type briefly holds the raw position; the switch below turns it into the filter value.
        type = position;
        // Single selection: every flag is cleared before the chosen entry is marked.
        for (TypeBean bean : mTypeList) {
            bean.isShow = false;
        }
        mTypeList.get(position).isShow = true;
        tv_type.setText(mTypeList.get(position).type);
        // the "all" entry sends no actionStatus filter
        switch (type) {
            case 0: type = -1;
                break;
            case 1: type = 1;
                break;
            case 2: type = 2;
                break;
        }
        // A filter change restarts from offset 0 and goes through the refresh branch, so the new
        // list replaces the old one.
        requestStart = 0;
        popupWindow.dismiss();
        requestList(true);
    }

    @Override
    public void onClick(View view) {
        // After the base handler runs, any click delivered here opens the popup below btn_type.
        super.onClick(view);
        showPopupWindow();
    }
}
