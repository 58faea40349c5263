/*
 * Shows duty tasks as one list with a current-task section followed by a paged history section.
 * loadFirstPage (first display) and refreshTasks (pull to refresh) both zip the current-task
 * request with the first history page into a MineTask. buildTaskItems flattens that MineTask into
 * list rows and, as a side effect, resets the paging state. loadNextPage then appends further
 * history pages from requestStart. All three loaders share one subscription field, so starting any
 * of them cancels the request still in flight, and onRefresh uses isLoading to avoid starting one
 * mid-load.
 */
package com.tornerel.trafficpolice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.adapter.DutyTaskAdapter;

import app.recycler.ListItem;
import app.recycler.RecyclerBaseAdapter;

import app.api.DutyService;

import app.util.AppUtils;
import app.util.GsonHelper;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.ActionTaskList;
import com.tornerel.trafficpolice.bean.DutyTask;
import com.tornerel.trafficpolice.bean.MineTask;
import com.tornerel.trafficpolice.bean.NoticeMsg;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.TaskDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.functions.Func2;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class MineTaskFragment extends RefreshRecyclerViewFragment<ListItem> {

    /**
     * Created in initData, so initData must run before any loader is called.
     */
    private DutyService dutyService;
    /**
     * Holds the single in-flight request; each loader unsubscribes the previous one before
     * replacing it, and onDestroyView cancels it so no callback touches views after they are torn
     * down.
     */
    private Subscription subscription;
    /**
     * Offset of the next history page: set to the first page's size by buildTaskItems and advanced
     * by each page that loadNextPage appends.
     */
    private int requestStart;

    public static MineTaskFragment newInstance() {
        MineTaskFragment fragment = new MineTaskFragment();
        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        dutyService = HttpFactory.getInstance(app).create(DutyService.class);
    }

    @Override
    protected RecyclerBaseAdapter<ListItem> createAdapter() {
        DutyTaskAdapter adapter = new DutyTaskAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ListItem listItem = mAdapter.getItem(position);
                // Only task rows (type 2) open the detail screen; section headers and placeholder
                // rows ignore clicks.
                if (listItem.type == 2) {
                    TaskDetailActivity.start(mContext, (ActionTaskList) listItem.data);
                }
            }
        });
        return adapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Retry does nothing while offline, so the error view stays until the network returns.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadFirstPage();
                }
            }
        });
        // Without a network, no request is made and the error view is shown straight away; its
        // retry listener above restarts the load.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadFirstPage();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void loadData(int page, int count) {
        // The page and count arguments are ignored because the history offset is tracked in
        // requestStart instead.
        loadNextPage();
    }

    @Override
    protected void onRefresh() {
        // While a request runs, the pull gesture is simply dismissed, because starting
        // refreshTasks would cancel that request through the shared subscription.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            refreshTasks();
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"MSG_NOTIFICATION"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("MSG_NOTIFICATION".equals(action)) {
            if (intent != null && intent.hasExtra("noticeMsg")) {
                NoticeMsg msg = (NoticeMsg) intent.getSerializableExtra("noticeMsg");
                // Only notices of type 101 react here, and they only switch on the refresh
                // indicator; this method itself sends no request.
                if (msg != null && msg.type == 101) {
                    Logger.log("onReceive msg task");
                    mRefreshLayout.setRefreshing(true);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }

    private void refreshTasks() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // zip emits once, after both calls answer, and yields null when either result is missing
        // or has a non-zero code; history always restarts at offset 0 with the page size count.
        subscription = Observable.zip(dutyService.listCurrentTasks(), dutyService.listHistoryTasks(0, count),
                new Func2<HttpResult<HttpList<DutyTask>>, HttpResult<HttpList<DutyTask>>, MineTask>() {
                    @Override
                    public MineTask call(HttpResult<HttpList<DutyTask>> currentTasks, HttpResult<HttpList<DutyTask>> historyTasks) {
                        if (currentTasks != null && historyTasks != null
                                && currentTasks.code == 0 && historyTasks.code == 0) {
                            MineTask task = new MineTask(currentTasks.data, historyTasks.data);
                            return task;
                        }
                        return null;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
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
                        // On failure the existing rows stay on screen and only a toast and a log
                        // entry report it.
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        showToastResId(R.string.refreshError);
                        Logger.error(e);
                    }

                    @Override
                    public void onNext(Object o) {
                        showTasks((MineTask) o);
                    }

                    public void showTasks(MineTask mineTask) {
                        // A null MineTask (a server error code) leaves the list as it was and
                        // shows no message.
                        if (mineTask != null) {
                            mLoadingView.setVisibility(View.GONE);
                            // setData replaces the rows, so a refresh does not duplicate the
                            // sections.
                            mAdapter.setData(buildTaskItems(mineTask));
                        }
                    }
                });
    }

    private void loadFirstPage() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Same zipped request as refreshTasks, but for the first display: it drives the
        // full-screen loading view instead of the pull-to-refresh indicator.
        subscription = Observable.zip(dutyService.listCurrentTasks(), dutyService.listHistoryTasks(0, count),
                new Func2<HttpResult<HttpList<DutyTask>>, HttpResult<HttpList<DutyTask>>, MineTask>() {
                    @Override
                    public MineTask call(HttpResult<HttpList<DutyTask>> currentTasks, HttpResult<HttpList<DutyTask>> historyTasks) {
                        if (currentTasks != null && historyTasks != null
                                && currentTasks.code == 0 && historyTasks.code == 0) {
                            MineTask task = new MineTask(currentTasks.data, historyTasks.data);
                            return task;
                        }
                        return null;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onStart() {
                        isLoading = true;
                    }

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure swaps in the full-screen error view, whose retry listener
                        // calls this method again.
                        mLoadingView.showError();
                        isLoading = false;
                    }

                    @Override
                    public void onNext(Object o) {
                        showTasks((MineTask) o);
                    }

                    public void showTasks(MineTask mineTask) {
                        if (mineTask != null) {
                            mRefreshLayout.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            // Rows are appended with addAll2 to whatever the adapter already
                            // holds, unlike refreshTasks, which replaces them.
                            mAdapter.addAll2(buildTaskItems(mineTask));
                        } else {
                            mLoadingView.showError();
                        }
                    }
                });
    }

    /**
     * Builds the rows as type 1 section headers, type 2 task rows and type 3 placeholder text,
     * with a placeholder whenever a section has no tasks. It also sets hasNextPage, requestStart
     * and the footer state, so every first-page load must pass through here.
     */
    private List<ListItem> buildTaskItems(MineTask mineTask) {
        List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(1, getString(R.string.currentTask)));
        if (mineTask.currentTask != null && GsonHelper.isNotEmpty(mineTask.currentTask.list)) {
            for (DutyTask task : mineTask.currentTask.list) {
                items.add(new ListItem(2, task));
            }
        } else {
            items.add(new ListItem(3, getString(R.string.noCurrentTask)));
        }

        items.add(new ListItem(1, getString(R.string.historyTask)));
        if (mineTask.historyTask != null && GsonHelper.isNotEmpty(mineTask.historyTask.list)) {
            for (DutyTask task : mineTask.historyTask.list) {
                items.add(new ListItem(2, task));
            }
            // Example: with a total of 25 and 10 history rows returned, hasNextPage is true,
            // requestStart becomes 10 and the footer state is 0; with a total of 8 and 8 rows
            // returned, the footer state is 1.
            hasNextPage = mineTask.historyTask.total > mineTask.historyTask.list.size();
            requestStart = mineTask.historyTask.list.size();
            int layout = hasNextPage ? 0 : 1;
            mAdapter.setFooterState(layout);
        } else {
            // With no history at all, the footer gets state 2 and the offset resets to 0.
            mAdapter.setFooterState(2);
            requestStart = 0;
        }
        return items;
    }

    private void loadNextPage() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Fetches one history page at requestStart without the current-task call, so the current
        // section is not reloaded.
        subscription = dutyService.listHistoryTasks(requestStart, count)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onStart() {
                        isLoading = true;
                    }

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only the flag is cleared; requestStart is unchanged, so the
                        // next load-more trigger asks for the same offset again.
                        isLoading = false;
                    }

                    @Override
                    public void onNext(Object o) {
                        appendPage((HttpResult<HttpList<DutyTask>>) o);
                    }

                    public void appendPage(HttpResult<HttpList<DutyTask>> result) {
                        // Results with a non-zero code or null data are dropped without any
                        // message.
                        if (result != null && result.code == 0 && result.data != null) {
                            HttpList<DutyTask> tasks = result.data;
                            // An empty page ends paging even if the earlier total promised more
                            // rows.
                            if (tasks.list == null || tasks.list.isEmpty()) {
                                hasNextPage = false;
                                mAdapter.setFooterState(1);
                                mAdapter.notifyFooterChanged();
                            } else {
                                mAdapter.addAll2(buildItems(tasks.list));
                                // Example: requestStart 10 plus 10 new rows gives 20, and 25 > 20
                                // keeps paging on; a further page of 5 gives 25, so hasNextPage
                                // turns false and the footer state becomes 1.
                                requestStart += tasks.list.size();
                                hasNextPage = tasks.total > requestStart;
                                mAdapter.setFooterState(hasNextPage ?
                                        0 : 1);
                                mAdapter.notifyFooterChanged();
                            }
                        }
                    }
                });
    }

    /**
     * Wraps each task as a type 2 row with no section header, for pages appended below the history
     * section.
     */
    private List<ListItem> buildItems(List<DutyTask> dutyTasks) {
        List<ListItem> items = new ArrayList<>();
        for (DutyTask task : dutyTasks) {
            items.add(new ListItem(2, task));
        }
        return items;
    }
}
