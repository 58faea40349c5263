/*
 * Shows one management action's name, content and task list, loaded from
 * DutyService.getActionDetail with the actionID passed through launch. findLastVisiblePosition
 * does that load at start and on retry, and bindDetail shows the publish button only to holders of
 * the ACTIONMANAGE06 privilege while the action's status is 0. publishAction sets the status to 1
 * on the server. On success it hides the button and sends the ACTION_PUBLISH broadcast that
 * ManagementActionActivity uses to update its row. Both requests share one subscription field, so
 * starting either cancels the other.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.ActionTaskAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.DutyService;

import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.ActionTaskList;
import com.tornerel.trafficpolice.bean.ManagementDetailAction;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

/**
 * 行动详情
 */
@PageConfig(priority = R.layout.activity_management_action_detail, order = R.layout.base_actionbar)
public class ManagementActionDetailActivity extends RecyclerViewActivity<ActionTaskList> {
    /**
     * Read from the "actionID" extra in initData; it is 0 when the extra is missing.
     */
    private int actionID;

    /**
     * 上一页
     */
    @FieldOption(required = true)
    private View iv_return;

    /**
     * 标题
     */
    @FieldOption
    private TextView tv_title;

    /**
     * 发布
     */
    @FieldOption(required = true)
    private TextView tv_menu;


    /**
     * Holds the action text. It is hidden whenever a request starts or fails and shown again on a
     * result.
     */
    @FieldOption
    private LinearLayout ll_content;

    /**
     * 内容标题
     */
    @FieldOption
    private TextView tv_content_title;

    /**
     * 内容
     */
    @FieldOption
    private TextView tv_content;

    private DutyService service;

    /**
     * 订阅
     */
    private Subscription subscription;

    /**
     * The extra key must match the one initData reads.
     */
    public static void launch(Context context, int actionID) {
        Intent intent = new Intent(context, ManagementActionDetailActivity.class);
        intent.putExtra("actionID", actionID);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle bundle) {
        actionID = getIntent().getIntExtra("actionID", 0);
        service = HttpFactory.getInstance(app).create(DutyService.class);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        tv_title.setText(R.string.action_detail);
        // The publish button stays hidden until bindDetail checks the privilege and the status.
        tv_menu.setVisibility(View.GONE);
        tv_menu.setText(R.string.publish);
        tv_menu.setTextColor(getResources().getColor(R.color.color_f0f0f0));
    }

    @Override
    protected void initAfterViews(Bundle bundle) {
        // Retry reruns the detail load only when the network is available.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    findLastVisiblePosition();
                }
            }
        });
        if (AppUtils.isNetworkAvailable(mContext)) {
            findLastVisiblePosition();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected RecyclerBaseAdapter<ActionTaskList> createAdapter() {
        return new ActionTaskAdapter(mContext);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_menu:
                // 发布行动
                publishAction();
                break;
            case R.id.iv_return:
                finish();
                break;
        }
    }

    /**
     * 绑定行动内容
     */
    private void bindDetail(ManagementDetailAction detailAction) {
        // An empty name or content leaves that field's current text unchanged.
        if (detailAction.action != null) {
            if (!TextUtils.isEmpty(detailAction.action.actionName)) {
                tv_content_title.setText(detailAction.action.actionName);
            }
            if (!TextUtils.isEmpty(detailAction.action.actionContent)) {
                tv_content.setText(detailAction.action.actionContent);
            }
        }

        // 有发布权限且为待发布状态时显示
        tv_menu.setVisibility(AccountManager.getInstance().hasPrivilege("ACTIONMANAGE06")
                && detailAction.action != null && detailAction.action.status == 0 ? View.VISIBLE : View.GONE);

        // The task list replaces the adapter data only when it is non-empty; a null or empty list
        // leaves the existing rows.
        if (detailAction.actionTaskList != null && detailAction.actionTaskList.size() > 0) {
            mAdapter.setData(detailAction.actionTaskList);
        }
    }

    /**
     * Public and reused both for the first load and for retry; it loads the detail, not a scroll
     * position.
     */
    public void findLastVisiblePosition() {
        // 取消订阅
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = service.getActionDetail(actionID).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {
                        // The publish button is unclickable from onStart until the load completes
                        // or fails, so publishing cannot start mid-load.
                        tv_menu.setClickable(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        tv_menu.setClickable(true);
                        ll_content.setVisibility(View.GONE);
                        mLoadingView.showError();
                        Logger.error(e);
                    }

                    @Override
                    public void onStart() {
                        tv_menu.setClickable(false);
                        ll_content.setVisibility(View.GONE);
                        mLoadingView.showLoading();
                    }

                    public void handleResult(HttpResult<ManagementDetailAction> result) {
                        // Any response without code 0, including a null one, shows the empty view
                        // instead of content.
                        if (result != null && result.code == 0) {
                            ll_content.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            bindDetail(result.data);
                        } else {
                            ll_content.setVisibility(View.GONE);
                            mLoadingView.showEmpty();
                        }
                    }
                });
    }

    /**
     * 发布行动
     */
    private void publishAction() {
        // 取消订阅
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Status 1 matches the "released" entry in the list's status filter, and status 0, which
        // shows the button, matches "to be released".
        subscription = service.changeActionStatus(actionID, 1).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ll_content.setVisibility(View.GONE);
                        mLoadingView.showError();
                    }

                    @Override
                    public void onStart() {
                        ll_content.setVisibility(View.GONE);
                        mLoadingView.showLoading();
                    }

                    public void handleResult(HttpResult<Integer> result) {
                        // The content is shown again whatever the result, because onStart hid it.
                        ll_content.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                        if (result != null && result.code == 0) {
                            showShortToast(getString(R.string.publish_success));
                            tv_menu.setVisibility(View.GONE);
                            // The broadcast carries actionID so the list page can mark the same
                            // row as published.
                            Intent intent = new Intent("ACTION_PUBLISH");
                            intent.putExtra("actionID", actionID);
                            sendBroadcast(intent);
                        } else if (result != null) {
                            // A non-zero code shows the server message; a null result shows
                            // nothing.
                            showShortToast(result.msg);
                        }
                    }
                });
    }
}
