/*
 * Shows a pull-to-refresh, paged list of tasks fetched with AdviceTaskApi.getSelfTaskList, with a
 * create button that opens TaskCreateActivity. Every fetch goes through loadTasks. With
 * refresh=true it replaces the adapter contents and lets the loading view show its empty or error
 * state; with refresh=false it appends the next page and only updates the footer. The initial
 * load, retry, pull-to-refresh, paging and the "task_create" broadcast all share the isLoading
 * flag, the inherited start and count fields, and one subscription. Starting a load cancels the
 * previous one, and onDestroyView cancels any load still pending.
 */
package com.tornerel.trafficpolice.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.adapter.TaskToMeAdapter;
import app.api.AdviceTaskApi;
import app.recycler.RecyclerBaseAdapter;
import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.TaskToMeList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.task.TaskCreateActivity;
import com.tornerel.trafficpolice.ui.task.TaskDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

public class TaskFromMeFragment extends RefreshRecyclerViewFragment<TaskToMeList> {

    @FieldOption(required = true)
    private ImageView iv_create;

    public static TaskFromMeFragment newInstance() {
        return new TaskFromMeFragment();
    }

    private Subscription subscription;

    AdviceTaskApi taskService;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // loadTasks dereferences taskService, so this must run before any load, including the one
        // initView starts.
        taskService = HttpFactory.getInstance(app).create(AdviceTaskApi.class);
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);

        // TaskToMeFragment inflates the same layout and never touches this button, so it is made
        // visible only here.
        iv_create.setVisibility(View.VISIBLE);
        // Retry does nothing while the device is offline, leaving the error view in place.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(getActivity()))
                    loadTasks(true);
            }
        });
        // The first load is a refresh, so its result replaces the list and can switch the loading
        // view to content, empty or error.
        if (AppUtils.isNetworkAvailable(getActivity()))
            loadTasks(true);
        else {
            mLoadingView.showError();
        }
    }

    @Override
    protected RecyclerBaseAdapter<TaskToMeList> createAdapter() {
        // The adapter flag is false here and true in TaskToMeFragment, and taps open
        // TaskDetailActivity with 1 here versus 0 there.
        TaskToMeAdapter adapter = new TaskToMeAdapter(mContext, false);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                TaskToMeList advice = mAdapter.getItem(position);
                TaskDetailActivity.start(getContext(), 1, advice.id);
            }
        });
        return adapter;
    }

    private int requestStart = 0;

    @Override
    protected void loadData(int newStart, int limit) {
        // newStart and limit are ignored; the request uses whatever the inherited start and count
        // hold when this is called.
        loadTasks(false);
    }

    @Override
    protected void onRefresh() {
        // A pull during any load, including a page load, only dismisses the spinner, so the
        // running request is never replaced by a refresh.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        start = 0;
        loadTasks(true);
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{
                "task_create"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("task_create".equals(action)) {
            start = 0;
            loadTasks(true);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.iv_create) {
            TaskCreateActivity.start(getContext());
        }
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing stops a pending response from reaching views that are being torn down.
        if (subscription != null)
            subscription.unsubscribe();
        super.onDestroyView();
    }

    private void loadTasks(final boolean refresh) {
        // Cancelling the previous request keeps a stale page from being appended after a newer
        // refresh has replaced the list.
        if (subscription != null)
            subscription.unsubscribe();
        subscription = taskService.getSelfTaskList(start, count)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<TaskToMeList>>>() {

                    @Override
                    public void onStart() {
                        isLoading = true;
                    }

                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed page load keeps the current list; only a failed refresh swaps
                        // in the error view.
                        mRefreshLayout.setRefreshing(false);
                        if (refresh)
                            mLoadingView.showError();
                        isLoading = false;
                        Logger.error(e);
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<TaskToMeList>> result) {
                        // Only code 0 with a non-null body counts as success; anything else falls
                        // to the final branch.
                        if (result != null && result.code == 0 && result.data != null) {
                            HttpList<TaskToMeList> data = result.data;
                            if (data.list != null && !data.list.isEmpty()) {
                                if (refresh) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(data.list);
                                } else {
                                    mAdapter.addAll2(data.list);
                                }
                                // More pages remain while the server total exceeds the items held.
                                // For example, total 25 with 20 loaded gives true and footer state
                                // 0, and 25 loaded gives false and state 1.
                                hasNextPage = data.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                // An empty first page shows the empty view; an empty later page
                                // just marks the end of the list.
                                if (refresh) {
                                    mRefreshLayout.setVisibility(View.INVISIBLE);
                                    mLoadingView.showEmpty();
                                } else {
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                }
                            }
                        } else {
                            // Server failures surface only on refresh, as the error view plus the
                            // server message in a toast. A failed page response is dropped
                            // silently, and onCompleted still clears the spinner.
                            if (refresh) {
                                mLoadingView.showError();
                                if (result != null)
                                    showToast(result.msg);
                            }
                        }
                    }
                });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_task_me;
    }
}
