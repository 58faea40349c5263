/*
 * Shows one accident record in tabbed pages and, for fast-handled accidents, offers a handle or
 * identify action in the toolbar menu. The record either arrives whole through the intent or is
 * fetched by id: loadDetail zips the detail, remark list and handler-permission requests into one
 * AccidentDetailRemark, and handleResult then fills the pager and chooses the menu from canHandle
 * and canIdentify. Those two checks read state written by initData and by the loaders: type,
 * isQuickEntry, accidentDetail and hasPemission. Identifying calls the audit service, reloads on
 * success and broadcasts ACCIDENT_FAST_AUDIT, while an incoming ACCIDENT_FAST_HANDLER broadcast
 * triggers a reload; onDestroy cancels both subscriptions.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import app.adapter.AccidentDetailPagerAdapter2;

import app.api.AccidentService;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.bean.AccidentDetailRemark;
import com.tornerel.trafficpolice.bean.AccidentHandlerPermission;
import com.tornerel.trafficpolice.bean.AccidentRemark;
import com.tornerel.trafficpolice.dialog.AccidentFastIdentifyDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func3;

import rx.schedulers.Schedulers;

import java.util.List;

/**
 * 事故处理记录详情
 */
@PageConfig(priority = R.layout.activity_accident_handle_detail, order = R.layout.base_actionbar)
public class AccidentHandledDetailActivity extends BaseToolbarActivity {
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private TextView tv_menu;
    @FieldOption
    private ViewPager vp_list;
    @FieldOption
    private TabLayout pager_tabs;
    @FieldOption
    private View ll_root;

    /**
     * Read only from the intent; it stays 0 when the page was opened with startWithDetail, which
     * sends no id.
     */
    private long accidentId;
    private boolean isQuickEntry;

    /**
     * Either the object passed in the intent or the detail part of the last successful load;
     * canHandle and canIdentify read its accident state.
     */
    private AccidentDetail accidentDetail;

    /**
     * Holds the running detail load so that a new load or onDestroy can cancel it.
     */
    private Subscription subscription;
    private Subscription identifySubscription;
    private AccidentService service;
    /**
     * Copied from the permission response on each successful load and false until then, so a page
     * shown from a passed detail keeps the menu hidden unless a load runs.
     */
    private boolean hasPemission = false;
    /**
     * A value of -1 turns off both menu actions in canHandle and canIdentify; startById and
     * startWithDetail leave it at 0.
     */
    private int type = 0;


    /**
     * Sends only an id, so initAfterViews finds no accidentDetail extra and fetches the record
     * over the network.
     */
    public static void start(Context context, long accidentId, boolean isQuickEntry, int type) {
        Intent i = new Intent(context, AccidentHandledDetailActivity.class);
        i.putExtra("accidentId", accidentId);
        i.putExtra("isQuickEntry", isQuickEntry);
        i.putExtra("type",type);
        context.startActivity(i);
    }

    public static void startById(Context context, long accidentId, boolean isQuickEntry) {
        start(context, accidentId, isQuickEntry,0);
    }

    /**
     * Passes a ready AccidentDetail as a Serializable extra, so the page shows it without a
     * network call; no id or type is sent.
     */
    public static void startWithDetail(Context context, AccidentDetail accidentDetail, boolean isQuickEntry) {
        Intent i = new Intent(context, AccidentHandledDetailActivity.class);
        i.putExtra("accidentDetail", accidentDetail);
        i.putExtra("isQuickEntry", isQuickEntry);
        context.startActivity(i);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        // Falls back to the field's current value, 0, when the extra is missing.
        accidentId = getIntent().getLongExtra("accidentId", accidentId);
        isQuickEntry = getIntent().getBooleanExtra("isQuickEntry", isQuickEntry);
        accidentDetail = (AccidentDetail) getIntent().getSerializableExtra("accidentDetail");
        type = getIntent().getIntExtra("type",0);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(isQuickEntry ? R.string.fastAccidentDetail : R.string.accidentDetail);

        // A retry starts a new load only when the network is up; otherwise the error view stays as
        // it is.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {

            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadDetail();
                }
            }
        });

        // A passed detail is shown at once; only an id-based start needs the network, and without
        // it the error view with its retry is shown.
        if (accidentDetail == null) {
            if (checkNetworkAvailable()) {
                loadDetail();
            } else {
                mLoadingView.showError();
            }
        } else {
            showDetail();
        }
        // The menu starts hidden and disabled; only handleResult, after a load, can show it.
        tv_menu.setVisibility(View.GONE);
        tv_menu.setEnabled(false);
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{
                "ACCIDENT_FAST_HANDLER"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);
        if ("ACCIDENT_FAST_HANDLER".equals(action)) {
            //判断是否快处快赔，更新界面
            // A page opened with a passed detail has no id to reload by, so it keeps what it shows.
            if (getIntent().hasExtra("accidentId") && checkNetworkAvailable()) {
                loadDetail();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_menu:
                // Handle is checked before identify; the two need accident states 11 and 0, so at
                // most one of them applies at a time.
                if (canHandle()) {
                    AccidentDetailHandlerActivity.start(mContext, accidentId);
                } else if (canIdentify()) {
                    // Final so the confirm callback can cancel this same dialog before starting
                    // the audit.
                    final AccidentFastIdentifyDialog dialog = new AccidentFastIdentifyDialog(mContext);
                    dialog.setListener(new AccidentFastIdentifyDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            dialog.cancel();
                            identify(accidentId);
                        }
                    });
                    dialog.show();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling both requests keeps their callbacks from touching views after the page is
        // gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        if (identifySubscription != null) {
            identifySubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Used for a detail passed through the intent: copies its accident, picture list and accident
     * list into a fresh AccidentDetail and wraps it with a null remark list for the pager adapter.
     */
    private void showDetail() {
        ll_root.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);

        AccidentDetail remark = new AccidentDetail();
        remark.accident = accidentDetail.getAccidentb();
        remark.picList = accidentDetail.getPics();
        remark.accidentList = accidentDetail.getAccidents();
        AccidentDetailRemark detail = new AccidentDetailRemark(remark, null);
        vp_list.setAdapter(new AccidentDetailPagerAdapter2(mContext, getSupportFragmentManager(), detail,isQuickEntry));
        pager_tabs.setupWithViewPager(vp_list);
    }

    /**
     * Cancels any earlier load first so two responses cannot both fill the pager.
     */
    private void loadDetail() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        Observable<HttpResult<AccidentDetail>> detail = null;
        // Fast-handled and ordinary accidents come from different detail endpoints; the remark and
        // permission calls are the same in both cases.
        if (isQuickEntry) {
            detail = service.getFastAccidentDetail(accidentId);
        } else {
            detail = service.getAccidentDetail(accidentId);
        }
        // zip emits once, after all three requests have answered; an error in any one of them goes
        // to onError and nothing is shown.
        subscription = Observable.zip(
                detail,
                service.listRemarks(accidentId),service.getHandlerPermission(), new Func3<HttpResult<AccidentDetail>,
                        HttpResult<List<AccidentRemark>>, HttpResult<AccidentHandlerPermission>, AccidentDetailRemark>() {
                    @Override
                    public AccidentDetailRemark call(HttpResult<AccidentDetail> httpResult,
                                                        HttpResult<List<AccidentRemark>> remarkHttpResult, HttpResult<AccidentHandlerPermission> permission) {
                        AccidentDetailRemark result= null;
                        // The combined result is null unless both the detail and remark responses
                        // are present with code 0; a missing or failed permission response does
                        // not block the page, it only leaves isPermission unassigned here.
                        if (httpResult != null && remarkHttpResult != null && httpResult.code == 0 && remarkHttpResult.code == 0) {
                            result = new AccidentDetailRemark(httpResult.data, remarkHttpResult.data);
                            if(permission != null && permission.code == 0){
                                result.isPermission = permission.data.isHasPermiss();
                            }

                        }
                        return result;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<AccidentDetailRemark>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Logger.error(e);
                mLoadingView.showError();
            }

            @Override
            public void onNext(AccidentDetailRemark result) {
                handleResult(result);
            }

            // A null result shows the error view, and the menu below is still recomputed from
            // whatever accidentDetail and hasPemission held before.
            public void handleResult(AccidentDetailRemark detail) {
                if (detail != null) {
                    ll_root.setVisibility(View.VISIBLE);
                    mLoadingView.setVisibility(View.GONE);
                    // Replaces the stored detail so canHandle and canIdentify check the freshly
                    // loaded accident state.
                    accidentDetail = detail.detail;
                    vp_list.setAdapter(new AccidentDetailPagerAdapter2(mContext, getSupportFragmentManager(), detail, isQuickEntry));
                    pager_tabs.setupWithViewPager(vp_list);

                    hasPemission = detail.isPermission;
                } else {
                    mLoadingView.showError();
                }

                // Example: a quick entry whose accident state is 11 with permission granted shows
                // the handle label; state 0 with permission shows identify; any other state hides
                // and disables the menu.
                if(canHandle()){
                    tv_menu.setVisibility(View.VISIBLE);
                    tv_menu.setEnabled(true);
                    tv_menu.setText(R.string.handle);
                    tv_menu.setTextColor(getResources().getColor(R.color.white));
                }else if(canIdentify()){
                    tv_menu.setVisibility(View.VISIBLE);
                    tv_menu.setEnabled(true);
                    tv_menu.setText(R.string.identify);
                    tv_menu.setTextColor(getResources().getColor(R.color.white));
                } else {
                    tv_menu.setVisibility(View.GONE);
                    tv_menu.setEnabled(false);
                }
            }
        });
    }
    //鉴定
    public void identify(long id) {
        // A still-running audit is cancelled before a new one starts.
        if (identifySubscription != null && !identifySubscription.isUnsubscribed()) {
            identifySubscription.unsubscribe();
        }

        identifySubscription = service.auditFastAccident(id)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        showShortToast(e.getMessage());
                    }

                    @Override
                    public void onNext(Object object) {
                        handleAudit((HttpResult<Object>) object);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    // On code 0 the detail is reloaded so the menu follows the new state, and
                    // ACCIDENT_FAST_AUDIT lets the accident list update its row; any other code
                    // shows the server message.
                    public void handleAudit(HttpResult<Object> result) {
                        dismissProgressDialog();
                        if (result.code == 0) {
                            loadDetail();
                            Intent intent = new Intent("ACCIDENT_FAST_AUDIT");
                            mContext.sendBroadcast(intent);
                        } else {
                            showShortToast(result.msg);
                        }
                    }
                });
    }


    public AccidentDetail getAccidentDetail() {
        return accidentDetail;
    }

    /**
     * True only for a quick entry whose accident state is 11 and whose user holds the handler
     * permission; type -1 vetoes it first.
     */
    private boolean canHandle() {
        if(type == -1) return false;
        return isQuickEntry && accidentDetail != null && accidentDetail.accident.state == 11 && hasPemission;
    }

    /**
     * Same gate as canHandle but for accident state 0, which offers the identify action instead.
     */
    private boolean canIdentify() {
        if(type == -1) return false;

        return isQuickEntry && accidentDetail != null && accidentDetail.accident.state == 0 && hasPemission;
    }
}
