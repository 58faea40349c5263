/*
 * Loads and shows one courier record, identified by the "id" extra that start puts in the intent.
 * initData reads the id and builds the AccidentApi service, and initAfterViews calls loadData when
 * the network is up or shows the error view otherwise. loadData shows the loading view and fetches
 * on the io scheduler. Back on the main thread, showInfo fills the text views on success;
 * otherwise a toast and the empty view appear. setLoading switches between the content and the
 * loading view, tapping the contact row dials the shown charge phone, and a RESULT_OK result for
 * REQUEST_CODE reloads.
 */
package com.tornerel.trafficpolice.ui.home.fastmail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.api.AccidentApi;

import app.util.AppUtils;
import app.util.Logger;
import app.util.PhoneUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.FastMailInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

/**
 * 快递详情
 */
@PageConfig(priority = R.layout.activity_fast_mail_detail)
public class FastMailDetailActivity extends BaseToolbarActivity {
    private static final int REQUEST_CODE = 1001;

    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption
    private NestedScrollView nsv_content;
    @FieldOption
    private TextView tv_title, tv_name, tv_id_number, tv_company, tv_telephone, tv_car_frame_num, tv_motive_num, tv_zone, tv_zone_person, tv_zone_person_phone, tv_plate_no;
    @FieldOption(required = true)
    private View iv_return, ll_zone_person_phone;

    private AccidentApi service;
    private Subscription subscribe;
    /**
     * Taken from the "id" extra; getStringExtra gives null when the extra is missing.
     */
    private String id;

    public static void start(Context context, String id) {
        Intent intent = new Intent(context, FastMailDetailActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        id = getIntent().getStringExtra("id");
        service = HttpFactory.getInstance(app).create(AccidentApi.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.detail));

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadData();
                }
            }
        });

        if (AppUtils.isNetworkAvailable(this)) {
            loadData();
        } else {
            setLoading(false);
            mLoadingView.showError();
        }
    }

    private void loadData() {
        // Hides the content and shows the loading spinner before every request, including retries
        // and reloads after a result.
        setLoading(false);
        mLoadingView.showLoading();

        if (subscribe != null) {
            subscribe.isUnsubscribed();
        }
        subscribe = service.getCourierDetail(id)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<FastMailInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.error(throwable.getMessage());
                        setLoading(false);
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(HttpResult<FastMailInfo> fastMailInfoHttpResult) {
                        // A nonzero code or null data shows the server msg and the empty view,
                        // while a thrown error shows the error view instead.
                        if (fastMailInfoHttpResult.code == 0 && fastMailInfoHttpResult.data != null) {
                            setLoading(true);
                            showInfo(fastMailInfoHttpResult.data);
                        } else {
                            setLoading(false);
                            showShortToast(fastMailInfoHttpResult.msg);
                            mLoadingView.showEmpty();
                        }
                    }
                });
    }

    /**
     * true shows the content and hides the loading view, false does the reverse, so exactly one of
     * them is visible.
     */
    private void setLoading(boolean isSuccess) {
        nsv_content.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
        mLoadingView.setVisibility(!isSuccess ? View.VISIBLE : View.GONE);
    }

    private void showInfo(FastMailInfo fastMailInfo){
        tv_name.setText(fastMailInfo.name);
        tv_id_number.setText(fastMailInfo.licenseNo);
        tv_company.setText(fastMailInfo.companyName);
        tv_telephone.setText(fastMailInfo.telephone);
        tv_car_frame_num.setText(fastMailInfo.frameNo);
        tv_motive_num.setText(fastMailInfo.powerNo);
        tv_zone.setText(fastMailInfo.address);
        tv_zone_person.setText(fastMailInfo.chargePerson);
        tv_zone_person_phone.setText(fastMailInfo.chargePhone);
        tv_plate_no.setText(fastMailInfo.plateNo);
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.iv_return) {
            finish();
        } else if (i == R.id.ll_zone_person_phone) {
            // The number is read from the view, so it is whatever showInfo last set; empty text
            // shows a toast instead of dialing.
            String phone = tv_zone_person_phone.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                showShortToast("手机号码为空");
            } else {
                PhoneUtils.call(mContext, phone);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK together with REQUEST_CODE triggers a reload; any other result is
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE:
                    loadData();
                    break;
            }
        }
    }
}
