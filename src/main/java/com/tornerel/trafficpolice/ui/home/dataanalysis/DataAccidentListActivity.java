/*
 * Lists accident records from AccidentApi.getAccidentPage, filtered by the timeType and
 * accidentState extras, with a first load, pull-down refresh and next-page loading.
 * launchAccidentList packs the title and both filters into the intent, and initData reads them
 * back and creates the service. Every load goes through requestAccidentList with a state code
 * (100, 101 or 102), which decides how the RxJava callbacks update the adapter, refresh layout and
 * loading view. A row click stores its position, so a later fast-handle or audit broadcast can
 * patch that one row in place, while an entry broadcast reloads the list from the top.
 */
package com.tornerel.trafficpolice.ui.home.dataanalysis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.recycler.RecyclerBaseAdapter;

import app.adapter.AccidentListAdapter;

import app.api.AccidentApi;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.AccidentList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.AccidentHandledDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Subscriber;
import rx.Subscription;

@PageConfig(priority = R.layout.activity_accident_list, order = R.layout.base_actionbar2)
public class DataAccidentListActivity extends RefreshRecyclerViewActivity<AccidentList>
        implements RecyclerBaseAdapter.OnItemClickListener {
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private ImageView iv_return, iv_menu, iv_add;
    private AccidentApi service;
    /**
     * Holds the one running request, so it can be cancelled when a new one starts or when the
     * screen is destroyed.
     */
    private Subscription subscription;
    /**
     * Index of the last clicked row; the handle and audit broadcasts edit the item at this index,
     * so it must still point at the same row when they arrive.
     */
    private int itemPosition = 0;
    String timeType;
    String title = "";
    int accidentState;

    public static void launchAccidentList(Context context, String titleName,String timeType,int accidentState) {
        Intent intent = new Intent(context, DataAccidentListActivity.class);
        intent.putExtra("title",titleName);
        intent.putExtra("timeType",timeType);
        // accidentState travels as an int and is read back with a default of 0 when missing.
        intent.putExtra("accidentState",accidentState);
        context.startActivity(intent);
    }
    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(AccidentApi.class);
        title=getIntent().getStringExtra("title");
        timeType=getIntent().getStringExtra("timeType");
        accidentState=getIntent().getIntExtra("accidentState",0);
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        AccidentListAdapter mAdapter = new AccidentListAdapter(mContext,false);
        mAdapter.setOnItemClickListener(this);
        return mAdapter;
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        tv_title.setText(title);
        int height = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        // Each row gets spacing equal to the size_0_5dp dimension in pixels.
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(height));
        // Search and add are hidden, which leaves return as the only clickable action bar button.
        iv_menu .setVisibility(View.GONE);
        iv_add.setVisibility(View.GONE);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Retry re-requests only when the network is up; otherwise the error view stays.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                boolean isAvailable = AppUtils.isNetworkAvailable(mContext);
                if (isAvailable) {
                    mLoadingView.showLoading();
                    requestAccidentList(100);
                }
            }
        });

        if (AppUtils.isNetworkAvailable(mContext)) {
            // Without a network the first request is skipped and the error view is shown, so the
            // user can start it through retry.
            requestAccidentList(100);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void findLastVisiblePosition() {
        // A pull-down during a running request is dropped and its spinner stopped, so two loads
        // never overlap.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // Refresh starts again from the first record.
        start = 0;
        requestAccidentList(101);
    }

    @Override
    protected void loadData(int page, int state) {
        // The arguments are ignored; the next page depends on the current value of the inherited
        // start field.
        requestAccidentList(102);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Stored so that onBroadcastReceived knows which row to update after the detail screen
        // acts on it.
        itemPosition = position;
        AccidentList item = mAdapter.getItem(position);
        AccidentHandledDetailActivity.start(mContext, item.id, false, -1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{
                "ACCIDENT_FAST_HANDLER",
                "ACCIDENT_FAST_AUDIT",
                "ACCIDENT_ENTRY"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);

        if ("ACCIDENT_FAST_HANDLER".equals(action)) {
            // The clicked row gets state 0 and the current user's real name, and only that row is
            // redrawn; for example, clicking row 4 and then handling the accident updates item 4
            // alone.
            mAdapter.getItem(itemPosition).state = 0;
            mAdapter.getItem(itemPosition).operatorName = AccountManager.getInstance().getRealName();
            mAdapter.notifyItemChanged(itemPosition);

        } else if ("ACCIDENT_FAST_AUDIT".equals(action)) {
            // Same in-place update as above, but with state 9.
            mAdapter.getItem(itemPosition).state = 9;
            mAdapter.getItem(itemPosition).operatorName = AccountManager.getInstance().getRealName();
            mAdapter.notifyItemChanged(itemPosition);

        } else if ("ACCIDENT_ENTRY".equals(action)) {
            // An entry broadcast reuses the pull-down path: it is ignored while a load runs, and
            // otherwise it reloads from start 0 with state 101.
            findLastVisiblePosition();
        }
    }

    @Override
    public void onDestroy() {
        if (subscription != null) {
            // Cancelling here keeps the callbacks from touching views after the screen is gone.
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * 请求事故查询列表
     *
     * @param state 100 首次加载，101 下拉刷新，102 加载下一页
     */
    private void requestAccidentList(final int state) {
        // Only one request is kept in subscription. The old one goes through unsubscribe() before
        // the field is overwritten.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // accidentState is sent as text, so 0 becomes "0". The network work runs on the io
        // scheduler, and the callbacks run on the main thread, which lets them change views
        // directly.
        subscription = service.getAccidentPage(start, count,timeType, "" + accidentState).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        // The subscriber is untyped, so each emission is cast to the expected
                        // HttpResult of HttpList of AccidentList.
                        handleResult((HttpResult<HttpList<AccidentList>>) o);
                    }

                    @Override
                    public void onCompleted() {
                        // Only a refresh has a spinner to stop here; isLoading is cleared for
                        // every state so later loads are not blocked.
                        switch (state) {
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // A failed first load shows the error view and a failed refresh stops its
                        // spinner with a toast, while a failed next page only clears isLoading.
                        switch (state) {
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

                    public void handleResult(HttpResult<HttpList<AccidentList>> result) {
                        // A null result changes nothing in the list; onCompleted still clears
                        // isLoading.
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                HttpList<AccidentList> list = result.data;
                                if (list.list != null && !list.list.isEmpty()) {// 列表不为空
                                    switch (state) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.setVisibility(View.GONE);

                                            mAdapter.setData(list.list);
                                            // If total is 25 and 20 rows are held, hasNextPage is
                                            // true and the footer state is 0. Once all 25 are
                                            // held, it becomes false and the footer state is 1.
                                            hasNextPage = list.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();

                                            break;
                                        // The refresh spinner for this case is stopped in
                                        // onCompleted, not here.
                                        case 101:
                                            mLoadingView.setVisibility(View.GONE);

                                            mAdapter.setData(list.list);
                                            hasNextPage = list.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();

                                            // The offset goes back to 0 after the new first page
                                            // replaces the list.
                                            start = 0;
                                            break;
                                        case 102:
                                            // The page is appended, so the check uses the combined
                                            // size: 20 held plus 5 new against a total of 25 gives
                                            // no next page.
                                            mAdapter.addAll2(list.list);
                                            hasNextPage = list.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                } else {// 列表为空
                                    switch (state) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.showEmpty();
                                            // An empty first load shows the empty view and clears
                                            // only a non-empty adapter.
                                            if (mAdapter.getItemCount() > 0) {
                                                mAdapter.clear();
                                            }
                                            break;
                                        case 101:
                                            // An empty refresh clears the old rows, shows the
                                            // empty view and resets the offset.
                                            mAdapter.clear();
                                            mLoadingView.showEmpty();
                                            mAdapter.setFooterState(0);
                                            start = 0;
                                            break;
                                        case 102:
                                            // An empty next page ends paging, so the footer
                                            // switches to state 1.
                                            hasNextPage = false;
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                }
                            } else {
                                // A nonzero code or missing data shows the error view on a first
                                // load and stops the spinner on a refresh; every state toasts the
                                // server's msg.
                                switch (state) {
                                    case 100:
                                        mLoadingView.showError();
                                        break;

                                    case 101:
                                        mRefreshLayout.setRefreshing(false);
                                        break;
                                }
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }
}
