/*
 * Shows a pull-to-refresh, paged list of tasks from AdviceTaskApi.getTaskList, and a tap opens
 * TaskDetailActivity with mode 0. Loading mirrors TaskFromMeFragment: loadTasks(true) replaces the
 * list and drives the loading view, and loadTasks(false) appends a page. One subscription and the
 * isLoading flag are shared by the initial load, retry, refresh, paging and broadcasts. There is
 * no create button, and a "task_reply" or "task_handle" broadcast reloads the list from the first
 * item.
 */
package com.tornerel.trafficpolice.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.adapter.TaskToMeAdapter;
import app.api.AdviceTaskApi;
import app.recycler.RecyclerBaseAdapter;
import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.TaskToMeList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.task.TaskDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

public class TaskToMeFragment extends RefreshRecyclerViewFragment<TaskToMeList> {

    public static TaskToMeFragment newInstance() {
        return new TaskToMeFragment();
    }

    private Subscription subscription;

    AdviceTaskApi taskService;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Every loadTasks call reads this service, so it has to exist before the first load.
        taskService = HttpFactory.getInstance(app).create(AdviceTaskApi.class);
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(getActivity()))
                    loadTasks(true);
            }
        });
        // Being offline at creation shows the error view straight away; the retry listener above
        // repeats the network check before loading.
        if (AppUtils.isNetworkAvailable(getActivity()))
            loadTasks(true);
        else {
            mLoadingView.showError();
        }
    }

    @Override
    protected RecyclerBaseAdapter<TaskToMeList> createAdapter() {
        // Passing true selects this list's variant of the shared TaskToMeAdapter;
        // TaskFromMeFragment passes false.
        TaskToMeAdapter adapter = new TaskToMeAdapter(mContext, true);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The item is read from mAdapter at click time, so the tapped row's current data
                // supplies the id.
                TaskToMeList advice = mAdapter.getItem(position);
                TaskDetailActivity.start(getContext(), 0, advice.id);
            }
        });
        return adapter;
    }

    private int requestStart = 0;

    @Override
    protected void loadData(int newStart, int limit) {
        // Paging ignores its arguments, because loadTasks sends the current start and count
        // fields.
        loadTasks(false);
    }

    @Override
    protected void onRefresh() {
        // While a request runs, a pull only hides the spinner, and the running load finishes
        // instead of being replaced.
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
                "task_reply",
                "task_handle"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // Either action resets start to the first item and reloads with refresh=true, so the whole
        // list is fetched again and replaces the adapter contents.
        if ("task_reply".equals(action) || "task_handle".equals(action)) {
            start = 0;
            loadTasks(true);
        }
    }

    @Override
    public void onDestroyView() {
        if (subscription != null)
            subscription.unsubscribe();
        super.onDestroyView();
    }

    private void loadTasks(final boolean refresh) {
        // Only the latest request may deliver results; without this, a slow earlier page could
        // land after a refresh.
        if (subscription != null)
            subscription.unsubscribe();

        subscription = taskService.getTaskList(start, count)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<TaskToMeList>>>() {

                    @Override
                    public void onStart() {
                        // isLoading stays true until onCompleted or onError clears it, and
                        // onRefresh checks it.
                        isLoading = true;
                    }

                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setRefreshing(false);
                        if (refresh)
                            mLoadingView.showError();
                        isLoading = false;
                        Logger.error(e);
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<TaskToMeList>> result) {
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
                                // For example, with total 12 and 10 items held, hasNextPage is
                                // true and the footer shows state 0; once 12 are held it flips to
                                // false and state 1.
                                hasNextPage = data.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                if (refresh) {
                                    mRefreshLayout.setVisibility(View.INVISIBLE);
                                    mLoadingView.showEmpty();
                                } else {
                                    // An empty later page ends paging even if the total claimed
                                    // more items.
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                }
                            }
                        } else {
                            // Non-success responses are reported only on refresh; during paging
                            // the list and footer stay as they were.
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
