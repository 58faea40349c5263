/*
 * Shows a paged, refreshable list of analysis records filtered by a group and a work date, and
 * opens a detail screen for a tapped row. Setup reads the current account to fill in the
 * department and a default date, then fetches the group list for that department. The first group
 * returned becomes the filter and triggers a list load. The department and group pickers, the date
 * dialog, refresh and paging all go through loadList, whose mode argument decides how a reply
 * touches the loading view, the refresh spinner and the adapter. The fields start, parentId and
 * workDateStr hold the query state that every load reads.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.AnalysisListAdapter;

import app.api.DepartmentApi;

import app.util.Logger;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import app.util.DateUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.AnalsisInfo;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.dialog.DateDialog;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@PageConfig(priority = R.layout.activity_analysis, order = R.layout.base_actionbar)
public class AnalysisActivity extends RefreshRecyclerViewActivity<AnalsisInfo> {
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private TextView tv_department;
    @FieldOption(required = true)
    private TextView tv_grouping;
    @FieldOption(required = true)
    private TextView tv_date;
    /**
     * Query date sent as workDateStr. It starts as yesterday's date and is replaced by each date
     * picked in the dialog.
     */
    private String workDateStr;
    /**
     * Created on first use and then reused, so each later open shows the same dialog with a
     * freshly set listener.
     */
    private DateDialog dateDialog;
    private DepartmentApi service;
    private Subscription subscription;
    /**
     * Reusable request parameters. loadList clears and refills the map on every call, so no key
     * from an earlier query survives into the next one.
     */
    private HashMap<String, Object> map;
    /**
     * Filled only for accounts allowed to pick departments. While it is null or empty, the
     * department picker does not open.
     */
    private ArrayList<CommonBean> departmentList;
    /**
     * Groups of the current department. It is set to null when the last group fetch returned none,
     * which keeps the group picker from opening.
     */
    private ArrayList<CommonBean> groupList;

    private long departmentId;
    /**
     * Current department and group selections, handed to the pickers to mark the chosen entry.
     * Both stay null until the user picks something.
     */
    private CommonBean department = null;
    private CommonBean group = null;
    /**
     * Id of the selected group, sent to the server as parentId. It stays 0 until a group is picked
     * or the first group of a fetched list is applied.
     */
    private long parentId;

    public static void start(Context context) {
        Intent intent = new Intent(context, AnalysisActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(DepartmentApi.class);
        map = new HashMap<>();

        // Page size: each request asks for 30 rows through the length parameter.
        this.count = 30;
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);
        tv_title.setText(R.string.analysis);
        // The current account decides the starting department and whether it may be changed. It is
        // dereferenced directly, so getAccount must not return null here.
        Account account = AccountManager.getInstance().getAccount();
        departmentId = account.departmentId;
        tv_department.setText(account.departmentName);

        workDateStr = DateUtils.getYesterdayDate();
        tv_date.setText(workDateStr);

        // Only the BIG_LEADER duty code gets an enabled department field and a department list,
        // fetched with id 0. For all other accounts the field stays disabled and only their own
        // department's groups are loaded.
        if ("BIG_LEADER".equals(account.dutyCode)) {
            tv_department.setEnabled(true);

            loadCommonList("app/common/getDepartment.json", 0);
        } else {
            tv_department.setEnabled(false);
        }

        // The group fetch runs for every account. Its reply selects the first group and reloads
        // the list with that group's id.
        loadCommonList("app/common/getGroupByDepartmentId.json", departmentId);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Retry acts only when the network is up. It resets to row 0 and uses mode 100, so the
        // loading view receives the result or the error.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    start = 0;
                    loadList(100);
                }
            }
        });

        // This first load uses whatever parentId holds at this point, which is 0 unless the group
        // reply has already been applied. When the group reply arrives, its loadList call
        // unsubscribes this request if it is still pending.
        if (AppUtils.isNetworkAvailable(mContext)) {
            start = 0;
            loadList(100);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_department:
                showDepartmentDialog();
                break;
            case R.id.tv_grouping:
                showGroupDialog();
                break;
            case R.id.tv_date:
                showDateDialog();
                break;
        }
    }

    private void showDateDialog() {
        if (dateDialog == null) {
            dateDialog = new DateDialog(this);
        }

        // The listener is set again on every open. A picked date replaces workDateStr and reloads
        // from the first row.
        dateDialog.setListener(new DateDialog.DateSelectListener() {
            @Override
            public void onDateSelected(DateDialog dialog, String dateStr) {
                workDateStr = dateStr;
                tv_date.setText(workDateStr);
                start = 0;
                loadList(100);
            }
        });

        dateDialog.show();
    }

    private void showDepartmentDialog() {
        // With no department list, as for non-leader accounts or after a failed fetch, the tap
        // does nothing.
        if (departmentList == null || departmentList.size() <= 0) return;
        EntrySelectDialog dialog = new EntrySelectDialog<CommonBean>(this, departmentList, "选择中队", department);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean be) {
                // Picking a department does not reload the analysis list directly. It refetches
                // groups, and only a non-empty group reply changes parentId and reloads. With no
                // groups, the group text shows the no-group string and the rows already shown
                // stay.
                department = be;
                tv_department.setText(department.name);
                departmentId = department.id;
                // 加载数据
                loadCommonList("app/common/getGroupByDepartmentId.json", department.id);
            }
        });

        dialog.show();
    }

    private void showGroupDialog() {
        if (groupList == null || groupList.size() <= 0) return;
        EntrySelectDialog dialog = new EntrySelectDialog<CommonBean>(this, groupList, "选择分组", group);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean be) {
                // The chosen group's id becomes parentId, and the list restarts from the first
                // row.
                group = be;
                tv_grouping.setText(group.name);
                // 加载数据
                parentId = group.id;
                start = 0;
                loadList(100);
            }
        });

        dialog.show();
    }

    @Override
    protected void findLastVisiblePosition() {
        // While isLoading is set, this only switches off mRefreshLayout's refreshing state and
        // sends nothing. Otherwise it reloads from row 0 in mode 101, whose callbacks switch that
        // state off.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }

        start = 0;
        loadList(101);
    }

    @Override
    protected void loadData(int loadCount, int total) {
        // Mode 102 appends the returned rows to the adapter instead of replacing them. The base
        // call handles the paging values passed in first.
        super.loadData(loadCount, total);
        loadList(102);
    }

    @Override
    protected RecyclerBaseAdapter<AnalsisInfo> createAdapter() {
        AnalysisListAdapter adapter = new AnalysisListAdapter(this);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                // The row's AnalsisInfo goes to the detail screen, which does not open for a
                // record with an empty workDateStr.
                AnalsisInfo info = mAdapter.getItem(index);
                AnalysisDetailActivity.launch(mContext, info);
            }
        });
        return adapter;
    }

    /**
     * Fetches either departments or groups from the given url. The url string itself decides below
     * how the reply is used, so callers must pass one of the two exact paths. Errors are only
     * logged and leave the current lists and text unchanged.
     */
    private void loadCommonList(final String url, long id) {
        service.getDepartments(url, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        onResult((HttpResult<List<CommonBean>>) o);
                    }

                    public void onResult(HttpResult<List<CommonBean>> result) {
                        // A null reply or a non-zero code is dropped silently, keeping the
                        // previous lists.
                        if (result == null || result.code != 0) return;

                        if (url.equals("app/common/getDepartment.json")) {
                            departmentList = (ArrayList<CommonBean>) result.data;
                        } else {
                            // Example: a reply with groups A (id 7) and B (id 9) shows A, sets
                            // parentId to 7 and reloads the first page. An empty or null list
                            // clears groupList and shows the no-group text without reloading.
                            if (result.data != null && result.data.size() > 0) {
                                groupList = (ArrayList<CommonBean>) result.data;
                                tv_grouping.setText(groupList.get(0).name);
                                start = 0;
                                parentId = groupList.get(0).id;
                                loadList(100);
                            } else {
                                groupList = null;
                                tv_grouping.setText(getString(R.string.no_group));
                            }
                        }
                    }
                });
    }

    /**
     * Sends one page request built from start, count, parentId and workDateStr. The type argument
     * selects the handling: 100 drives the loading view and replaces the data, 101 replaces the
     * data and stops the refresh spinner, and 102 appends a further page.
     */
    private void loadList(final int type) {
        // Any earlier request is unsubscribed first, so only the newest query's callbacks update
        // the screen.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        map.clear();
        map.put("start", start);
        map.put("length", count);
        map.put("parentId", parentId);
        map.put("workDateStr", workDateStr);
        subscription = service.getAnalysisList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        // On normal completion isLoading is cleared here; only mode 101 has extra
                        // work.
                        switch (type) {
                            case 100:
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                            case 102:
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures also clear isLoading and always show the refresh-error toast.
                        // Only mode 100 switches the loading view to its error state.
                        switch (type) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                            case 102:
                                break;
                        }
                        isLoading = false;
                        showShortToastRes(R.string.refreshError);
                    }

                    @Override
                    public void onNext(Object o) {
                        onResult((HttpResult<HttpList<AnalsisInfo>>) o);
                    }

                    public void onResult(HttpResult<HttpList<AnalsisInfo>> result) {
                        // A null reply returns early; onCompleted still clears isLoading.
                        if (result == null) return;

                        // A server-side failure gets the same per-mode handling as onError, but
                        // the toast shows the server's msg.
                        if (result.code != 0 || result.data == null) {
                            switch (type) {
                                case 100:
                                    mLoadingView.showError();
                                    break;
                                case 101:
                                    mRefreshLayout.setRefreshing(false);
                                    break;
                                case 102:
                                    break;
                            }
                            showShortToast(result.msg);
                            return;
                        }

                        HttpList<AnalsisInfo> list = result.data;
                        if (list.list != null && !list.list.isEmpty()) {
                            switch (type) {
                                case 100:
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(list.list);
                                    // hasNextPage compares the server total with the rows now
                                    // held. With total 75 and one page of 30, 75 > 30 gives footer
                                    // state 0. After 30+30+15 rows, 75 > 75 is false and the
                                    // footer state becomes 1.
                                    hasNextPage = (list.total > mAdapter.getData().size());
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                    break;
                                case 101:
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(list.list);
                                    hasNextPage = (list.total > mAdapter.getData().size());
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                    start = 0;
                                    break;
                                case 102:
                                    // addAll2 adds the new page after the existing rows, and the
                                    // same total check then decides whether more pages remain.
                                    mAdapter.addAll2(list.list);
                                    hasNextPage = (list.total > mAdapter.getData().size());
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                    break;
                            }
                        } else {
                            // For an empty page, modes 100 and 101 show the empty view and drop
                            // old rows, while mode 102 only marks that no next page exists.
                            switch (type) {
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
                    }
                });
    }
}
