/*
 * Shows the list of patrol shifts fetched from PatrolApi and opens a patrol or stand-duty screen
 * for a tapped shift. initData must run before any request because it builds the service.
 * initAfterViews then starts the first fetch, or shows the error view when there is no network.
 * The refresh hook refetches the whole list. requestData sends every fetch, keeps one live
 * subscription, and routes each callback by a load type. That load type decides how the loading
 * view, refresh spinner, adapter data and footer change, along with the inherited flags isLoading,
 * start and hasNextPage.
 */
package com.tornerel.trafficpolice.ui.routinepatrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.RoutinePatrolListAdapter;
import app.api.PatrolApi;
import app.recycler.RecyclerBaseAdapter;
import app.util.AppUtils;
import app.util.ChineseNumberFormatter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.RoutinePatrolList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.List;

/**
 * 日常巡逻的列表
 */
@PageConfig(order = R.layout.base_actionbar2)
public class ListActivity extends RefreshRecyclerViewActivity<RoutinePatrolList> implements RecyclerBaseAdapter.OnItemClickListener {

    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption
    private TextView tv_title;


    /**
     * Created once in initData and used by every requestData call.
     */
    private PatrolApi service;
    /**
     * Holds the only in-flight request. Each requestData call replaces it, and onDestroy cancels
     * it.
     */
    private Subscription subscription;

    /**
     * Sends no extras, since the list request takes no arguments.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, ListActivity.class));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Any requestData call depends on this field, so initData has to run before a fetch can
        // start.
        service = HttpFactory.getInstance(app).create(PatrolApi.class);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        tv_title.setText(R.string.routine_patrol_list);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // A retry does nothing while the network is down, so the error view stays. When the
        // network is up, it reuses load type 100 and is handled exactly like the first load.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    requestData(100);
                }
            }
        });
        // Without a network at start, no request is sent; the retry listener above is the only way
        // to load the list.
        if (AppUtils.isNetworkAvailable(mContext)) {
            requestData(100);
        } else {
            mLoadingView.showError();
        }
        iv_menu.setVisibility(View.GONE);
    }

    @Override
    protected void loadData(int pageIndex, int pageSize) {
    }

    /**
     * Despite its name, this override restarts the list: it resets start and refetches with type
     * 101 (refresh). If isLoading is set, it only stops the spinner and returns.
     */
    @Override
    protected void findLastVisiblePosition() {
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        start = 0;
        requestData(101);
    }

    @Override
    protected RecyclerBaseAdapter<RoutinePatrolList> createAdapter() {
        // Registering the activity here is what routes row taps to onItemClick.
        RoutinePatrolListAdapter listAdapter = new RoutinePatrolListAdapter(mContext);
        listAdapter.setOnItemClickListener(this);
        return listAdapter;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_return) {
            finish();
        }
    }

    @Override
    public void onItemClick(View itemView, int position) {
        RoutinePatrolList entity = mAdapter.getItem(position);
        // Type 0 opens the patrol screen and any other type opens the stand-duty screen. Both
        // receive partrolId, id and a title made of a prefix plus shiftNum passed through
        // Long.valueOf and ChineseNumberFormatter.
        if (entity.type == 0) {
            RoutinePatrolActivity.start(mContext, entity.partrolId, "巡逻班次" + ChineseNumberFormatter.format(Long.valueOf(entity.shiftNum)), entity.id);
        } else {
            RoutineStandActivity.start(mContext, entity.partrolId, "站勤班次" + ChineseNumberFormatter.format(Long.valueOf(entity.shiftNum)), entity.id);
        }
    }

    @Override
    protected void onViewInflated(View rootView) {
        super.onViewInflated(rootView);
        rootView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.color_F0F4F5));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops any late result from reaching this activity's views after destruction.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    /**
     * loadType: 100 initial load, 101 pull-to-refresh, 102 load more
     */
    private void requestData(final int loadType) {
        // Drops the previous request so only the latest result reaches the adapter. For example, a
        // refresh started during the first load discards the first load's callbacks.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // The request runs on the io scheduler, and the callbacks run on the main thread so they
        // can touch views.
        subscription = service.getPatrolShiftList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<RoutinePatrolList>>>() {
                    @Override
                    public void onCompleted() {
                        // Only a refresh has a spinner to stop. Every load type clears isLoading
                        // on completion.
                        switch (loadType) {
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                            default:
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed first load shows the error view, whose retry listener can fetch
                        // again. A failed refresh stops the spinner and shows a toast. Type 102
                        // only resets isLoading.
                        switch (loadType) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                showShortToastRes(R.string.refreshError);
                                break;
                            default:
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(HttpResult<List<RoutinePatrolList>> result) {
                        handleResult(result);
                    }

                    private void handleResult(HttpResult<List<RoutinePatrolList>> result) {
                        // A null result is ignored, and onCompleted still runs afterwards.
                        if (result == null) {
                            return;
                        }
                        // Success needs code 0 and non-null data. Anything else falls to the
                        // branch that shows result.msg as a toast.
                        if (result.code == 0 && result.data != null) {
                            List<RoutinePatrolList> data = result.data;
                            if (data == null || data.isEmpty()) {
                                // For an empty list, type 100 shows the empty view and clears any
                                // rows. Type 101 also clears the rows and sets footer state 0.
                                // Type 102 only records that no page follows.
                                switch (loadType) {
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
                                        // hasNextPage was just set to false, so the expression
                                        // yields footer state 1.
                                        mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // For a non-empty list, types 100 and 101 replace the adapter's
                                // rows with the list and type 102 appends it. Every case sets
                                // hasNextPage to false, which yields footer state 1.
                                switch (loadType) {
                                    case 100:
                                        // The first load shows the list area and hides the loading
                                        // view.
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.setVisibility(View.GONE);
                                        mAdapter.setData(data);
                                        hasNextPage = false;
                                        mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                    case 101:
                                        mLoadingView.setVisibility(View.GONE);
                                        mAdapter.setData(data);
                                        hasNextPage = false;
                                        mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                        mAdapter.notifyFooterChanged();
                                        // Resetting start to 0 after a refresh ties the list back
                                        // to its first position.
                                        start = 0;
                                        break;
                                    case 102:
                                        mAdapter.addAll2(data);
                                        hasNextPage = false;
                                        mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            // On a non-success code, a first load shows the error view and a
                            // refresh stops its spinner. The server message is shown as a toast
                            // for every load type.
                            switch (loadType) {
                                case 100:
                                    mLoadingView.showError();
                                    break;
                                case 101:
                                    mRefreshLayout.setRefreshing(false);
                                    break;
                                default:
                                    break;
                            }
                            showShortToast(result.msg);
                        }
                    }
                });
    }
}
