/*
 * Shows a list of teams for one group, fetched from DutyService, and lets the user pick which
 * teams get the notice. Tapping a row toggles its flag. Confirm sends the ids of rows whose flag
 * is 0 and closes the screen when the server answers with code 0. Every list request goes through
 * loadList with a type code: 100 for the first load, 101 for pull-to-refresh and 102 for the next
 * page. That code decides which views change on a result, an error or completion. A new list
 * request cancels the one before it, and onDestroy cancels the last.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.SpecialVehicleTeamAdapter2;
import app.api.DutyService;
import app.recycler.RecyclerBaseAdapter;
import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagementTeamBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.List;

@PageConfig(priority = R.layout.activity_special_vehicle_team_notice, order = R.layout.base_actionbar)
public class SpecialVehicleTeamNoticeActivity extends RefreshRecyclerViewActivity<SpecialVehicleManagementTeamBean> {
    /**
     * Holds the list request in flight. loadList cancels it before replacing it, so results from
     * an older request never reach the adapter, and onDestroy cancels it. The save request in
     * submitSelection is not kept here.
     */
    private Subscription subscription;
    private DutyService service;
    @FieldOption(required = true)
    private TextView tv_confirm;
    @FieldOption
    private TextView tv_title;
    //标题返回
    @FieldOption(required = true)
    private ImageView iv_return;
    /**
     * Read from the launch intent, or 0 when the extra is absent. It is sent with both
     * listNoticeGroup and saveNoticeGroup.
     */
    private long groupId;

    /**
     * The id travels as the "groupId" long extra, which initData reads back under the same key.
     */
    public static void launch(Context context, long groupId) {
        Intent intent = new Intent(context, SpecialVehicleTeamNoticeActivity.class);
        intent.putExtra("groupId" ,groupId);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        groupId = getIntent().getLongExtra("groupId" ,0);
        service = HttpFactory.getInstance(app).create(DutyService.class);
        // Passed as the count argument of every listNoticeGroup call, together with the inherited
        // start offset.
        count = 50;
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.select_notice_team));
        // A retry reloads only when the network is up. Otherwise nothing happens and the error
        // view stays.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadList(100);
                }
            }
        });
        // The first load uses type 100. With no network the error view shows at once, and the
        // retry listener above can start the load later.
        if (checkNetworkAvailable()) {
            loadList(100);
        } else {
            mLoadingView.showError();
        }
    }

    /**
     * Acts as the refresh path. It resets start to 0 and reloads with type 101. While isLoading is
     * set, it only stops the spinner, so a pull never starts a second request. isLoading is
     * cleared in onCompleted and onError below.
     */
    @Override
    protected void findLastVisiblePosition() {
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        start = 0;
        loadList(101);
    }

    /**
     * Appends the next page with type 102, after the base class has handled the page arguments.
     */
    @Override
    protected void loadData(int currentPage, int totalCount) {
        super.loadData(currentPage, totalCount);
        loadList(102);
    }

    private void loadList(final int type) {
        // The user id is read on every call, so each request carries the account that is signed in
        // at that moment.
        String userId = com.tornerel.trafficpolice.base.AccountManager.getInstance().getUserIdString();
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The request runs on the io scheduler and is observed on the main thread, so the
        // callbacks below can touch views directly.
        subscription = service.listNoticeGroup(start ,count ,groupId ,userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<com.tornerel.trafficpolice.http.HttpList<SpecialVehicleManagementTeamBean>>>() {
                    @Override
                    public void onNext(HttpResult<HttpList<SpecialVehicleManagementTeamBean>> listHttpResult) {
                        handleResult(listHttpResult);
                    }

                    @Override
                    public void onCompleted() {
                        // On success only a refresh has a spinner to stop, but isLoading is
                        // cleared for every type.
                        switch (type) {
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed first load shows the error view and a failed refresh stops the
                        // spinner. A failed page load only shows the toast, which appears for
                        // every failure.
                        switch (type) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                        showShortToastRes(R.string.refreshError);
                    }

                    // A null result is ignored. Success means code 0 with non-null data, and only
                    // then is the list read.
                    public void handleResult(HttpResult<HttpList<SpecialVehicleManagementTeamBean>> result) {
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<SpecialVehicleManagementTeamBean> httpList = result.data;
                            // hasNextPage compares the server total with the rows now held. For
                            // example, with total 120 and a first page of 50, 120 > 50 gives true
                            // and footer state 0. After pages of 50, 50 and 20 the adapter holds
                            // 120, so the result is false and footer state 1.
                            if (httpList.list != null && !httpList.list.isEmpty()) {
                                switch (type) {
                                    case 100:
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.setVisibility(View.GONE);
                                        mAdapter.setData(httpList.list);
                                        hasNextPage = httpList.total > mAdapter.getData().size();
                                        mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                    case 101:
                                        mLoadingView.setVisibility(View.GONE);
                                        mAdapter.setData(httpList.list);
                                        hasNextPage = httpList.total > mAdapter.getData().size();
                                        mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                        mAdapter.notifyFooterChanged();
                                        // Start goes back to 0 after a refresh replaces the rows,
                                        // so the next page request counts from the new first page.
                                        start = 0;
                                        break;
                                    case 102:
                                        // A next page is appended to the rows already shown, while
                                        // types 100 and 101 replace them.
                                        mAdapter.addAll2(httpList.list);
                                        hasNextPage = httpList.total > mAdapter.getData().size();
                                        mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                }
                            } else {
                                // An empty list means different things per type. For a first load
                                // or a refresh it is an empty result. For a page load it is the
                                // end of paging.
                                switch (type) {
                                    case 100:
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.showEmpty();
                                        // Leftover rows are cleared only if there are any.
                                        if (mAdapter.getItemCount() > 0) {
                                            mAdapter.clear();
                                        }
                                        break;
                                    case 101:
                                        // A refresh that comes back empty drops the old rows and
                                        // shows the empty view.
                                        mAdapter.clear();
                                        mLoadingView.showEmpty();
                                        mAdapter.setFooterState(0);
                                        start = 0;
                                        break;
                                    case 102:
                                        // An empty next page ends paging, and footer state 1 marks
                                        // that no more pages follow.
                                        hasNextPage = false;
                                        mAdapter.setFooterState(1);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                }
                            }
                        } else {
                            // A non-zero code or missing data counts as a server-side failure. The
                            // server's msg is shown as the toast.
                            switch (type) {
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
                });
    }

    @Override
    protected RecyclerBaseAdapter<SpecialVehicleManagementTeamBean> createAdapter() {
        // The item click flips the row's flag: 1 becomes 0, and any other value becomes 1. For
        // example, 0 → 1, 1 → 0, 2 → 1. The row is then redrawn so the change shows.
        SpecialVehicleTeamAdapter2 adapter2 = new SpecialVehicleTeamAdapter2(this);
        adapter2.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SpecialVehicleManagementTeamBean bean = mAdapter.getItem(position);
                bean.flag = bean.flag == 1 ?0 : 1;
                mAdapter.notifyItemChangedWithHeader(position);
            }
        });
        return adapter2;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //标题返回
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_confirm:
                submitSelection();
                break;
        }
    }

    /**
     * Joins the ids of loaded rows whose flag is 0 into a comma-separated string. Only rows
     * already paged into the adapter are considered.
     */
    private void submitSelection() {
        StringBuffer buffer = new StringBuffer();
        List<SpecialVehicleManagementTeamBean> data = mAdapter.getData();
        for (SpecialVehicleManagementTeamBean bean : data){
            if (bean.flag == 0) {
                buffer.append(bean.id);
                buffer.append(",");
            }
        }
        // With no row at flag 0 the buffer stays empty, so the add_person toast is shown and
        // nothing is sent.
        if (TextUtils.isEmpty(buffer.toString())) {
            showShortToastRes(R.string.add_person);
            return;
        }
        // Cuts the trailing comma. For example, "3,7," becomes "3,7".
        String ids = buffer.toString().substring(0 ,buffer.toString().lastIndexOf(","));
        // Code 0 closes the screen, any other code shows the server's msg, and a transport error
        // is only logged.
        service.saveNoticeGroup(groupId ,ids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<SpecialVehicleManagementTeamBean>>() {
                    @Override
                    public void onNext(HttpResult<SpecialVehicleManagementTeamBean> specialVehicleManagementTeamBeanHttpResult) {
                        handleResult(specialVehicleManagementTeamBeanHttpResult);
                    }
                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }

                    public void handleResult(HttpResult<SpecialVehicleManagementTeamBean> result) {
                        if (result.code == 0 ){
                            SpecialVehicleTeamNoticeActivity.this.finish();
                        }else {
                            showShortToast(result.msg);
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Cancels the list request so its callbacks do not touch views of a destroyed screen.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
