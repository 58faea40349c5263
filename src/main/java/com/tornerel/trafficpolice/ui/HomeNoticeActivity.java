/*
 * Shows the police announcement fetched from HomeMenuService, with a LoadingView for the loading,
 * error and empty states. bindViews sets the title, creates the service and loads at once when the
 * network is available. The retry callback reloads through loadNotice, which first cancels any
 * request still running. The announcement text appears only when the response's switch field is 1
 * and the content is non-empty.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.api.HomeMenuService;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.PoliceAnnouncement;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

@PageConfig(priority = R.layout.activity_home_notice, order = R.layout.base_actionbar)
public class HomeNoticeActivity extends BaseToolbarActivity {

    @FieldOption
    private TextView tv_title;

    @FieldOption
    private LoadingView mLoadingView;

    @FieldOption
    private TextView content_tv;

    @FieldOption(required = true)
    private View iv_return;

    private HomeMenuService homeService;

    private Subscription hSub;

    /**
     * The content is put into the Intent under "content".
     */
    public static void start(Context context, String content) {
        Intent intent = new Intent(context, HomeNoticeActivity.class);
        intent.putExtra("content", content);
        context.startActivity(intent);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        tv_title.setText(R.string.home_notic);
        // The text stays hidden until a response with shown content arrives.
        content_tv.setVisibility(View.GONE);
        homeService = HttpFactory.getInstance(app).create(HomeMenuService.class);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry does nothing while the network is unavailable, so the error view stays up.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadNotice();
                }
            }
        });
        if (checkNetworkAvailable()) {
            loadNotice();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        cancelRequest();
        super.onDestroy();
    }

    /**
     * Runs the request on the io scheduler and handles results on the main thread. Cancelling
     * first means that repeated retries leave only one request active.
     */
    public void loadNotice() {
        cancelRequest();
        hSub = homeService.getPoliceAnnouncement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<PoliceAnnouncement>>() {
                    @Override
                    public void onNext(HttpResult<PoliceAnnouncement> result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Any failure, network or parsing, shows the error view, which offers
                        // retry.
                        mLoadingView.showError();
                    }

                    public void handleResult(HttpResult<PoliceAnnouncement> result) {
                        // A null data field, a switch value other than 1, or empty content all
                        // lead to the empty view.
                        if (result.data != null && result.data.swicth == 1 && !TextUtils.isEmpty(result.data.content)) {//switch=1表示显示，=0表示不显示
                            content_tv.setText(result.data.content);
                            content_tv.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                        } else {
                            mLoadingView.showEmpty();
                        }
                    }
                });
    }

    private void cancelRequest() {
        if (hSub != null && !hSub.isUnsubscribed()) {//在已经订阅的情况下，取消订阅
            hSub.unsubscribe();
            // Cleared so a later call or onDestroy finds nothing left to cancel.
            hSub = null;
        }
    }
}
