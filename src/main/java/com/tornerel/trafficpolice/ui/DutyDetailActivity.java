/*
 * Shows the duty roster for one date passed in the launching Intent. initData reads the date and
 * creates the DutyService client. initAfterViews then either loads the roster or, with no network,
 * shows the error state, and the LoadingView retry button repeats the load. A successful response
 * fills three AutoLineLayout groups from the leader, police and help lists, and onDestroy
 * unsubscribes the pending request.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.api.DutyService;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.DutyDetail;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.AutoLineLayout;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

/**
 * 值班详情界面
 */
@PageConfig(priority = R.layout.activity_dutydetail)
public class DutyDetailActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    private View iv_return;

    @FieldOption
    private TextView tv_title;

    @FieldOption
    private TextView tv_time;

    @FieldOption
    private AutoLineLayout al_leader, al_police;

    @FieldOption
    private AutoLineLayout al_auxi;

    @FieldOption
    private LoadingView mLoadingView;

    @FieldOption
    private View sv_root;

    private DutyService dutyService;

    private Subscription dutySubscription;

    private String date;

    /**
     * The date string is passed on unchanged. It is used both as the shown time and as the request
     * argument, so its format must suit the server.
     */
    public static void launch(Context packageContext, String date) {
        Intent intent = new Intent(packageContext, DutyDetailActivity.class);
        intent.putExtra("date", date);
        packageContext.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        date = getIntent().getStringExtra("date");
        dutyService = HttpFactory.getInstance(app).create(DutyService.class);
    }


    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.dutyDetail);
        tv_time.setText(date);
        // Retry does nothing while the network is still unavailable, and the error view stays.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadDutyDetail();
                }
            }
        });

        if (AppUtils.isNetworkAvailable(mContext)) {
            loadDutyDetail();
        } else {
            mLoadingView.showError();
        }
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
    protected void onDestroy() {
        if (dutySubscription != null) dutySubscription.unsubscribe();
        super.onDestroy();
    }

    private void loadDutyDetail() {
        // Drops any earlier request first, so a retry cannot leave two responses updating the same
        // views.
        if (dutySubscription != null) dutySubscription.unsubscribe();
        dutySubscription = dutyService.getDutyDetailByDay(date)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<DutyDetail>>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or parse failures show the error view, whose retry listener can
                        // start loadDutyDetail again.
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(HttpResult<DutyDetail> result) {
                        handleResult(result);
                    }

                    // A null result shows the error view. Code 0 with data hides the loader and
                    // shows sv_root. Any other response shows the empty state and toasts the
                    // server's msg.
                    protected void handleResult(HttpResult<DutyDetail> result) {
                        if(result== null){
                            mLoadingView.showError();
                            return;
                        }

                        if (result.code == 0 && result.data != null) {
                            sv_root.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            al_leader.setDatas(result.data.leaderList);
                            al_police.setDatas(result.data.policeTeam);
                            al_auxi.setDatas(result.data.helpTeam);
                        } else {
                            mLoadingView.showEmpty();
                            showShortToast(result.msg);
                        }
                    }
                });
    }
}
