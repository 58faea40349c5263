/*
 * Shows the details of one collection record: it loads the record by id, fills the time, violation
 * type and address, and hands its picture list to a recycler adapter. The load runs at start when
 * the network is available and again from the LoadingView retry action, and each run cancels the
 * previous request. A failed load hides the content and shows the error view.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.BanBreakDetailAdapter;

import app.api.IllegalParkApi;

import app.recycler.RecyclerBaseAdapter;

import app.util.DateUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.bean.BanBreakDetail;
import com.tornerel.trafficpolice.bean.PicList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

@PageConfig(priority = R.layout.activity_ban_break_detail, order = R.layout.base_actionbar)
public class BanBreakDetailActivity extends RecyclerViewActivity<PicList> {
    /**
     * Only the "id" extra is passed; initData reads it back.
     */
    public static void start(Context context, long id) {
        Intent intent = new Intent(context, BanBreakDetailActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    /**
     * Record id sent to getIllegalParkDetail; it stays 0 if the extra is missing, since initData
     * passes the field's current value as the default.
     */
    private long id;

    private IllegalParkApi collectService;

    @FieldOption
    LinearLayout ll_content;
    @FieldOption
    TextView tv_time;
    @FieldOption
    TextView tv_illegalAction;
    @FieldOption
    TextView tv_lawAddress;

    @FieldOption(required = true)
    View iv_return;

    @Override
    protected void initData(Bundle savedInstanceState) {
        id = getIntent().getLongExtra("id", id);

        collectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Retry reloads only when the network is available; otherwise the error view stays.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    findLastVisiblePosition();
                }
            }
        });

        if (checkNetworkAvailable()) {
            findLastVisiblePosition();
        } else {
            mLoadingView.showError();
        }
    }

    private Subscription subscription;

    /**
     * Despite its name, this method requests the record detail and fills the views from the
     * response.
     */
    private void findLastVisiblePosition() {
        // Cancels an earlier request so only the newest response updates the views.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        subscription = collectService.getIllegalParkDetail(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // On a network error the content is hidden along with showing the error
                        // view; error results with a code hide only the loading state.
                        ll_content.setVisibility(View.GONE);
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(Object obj) {
                        handleResult((HttpResult<BanBreakDetail>) obj);
                    }

                    public void handleResult(HttpResult<BanBreakDetail> result) {
                        if (result != null) {
                            // Only code 0 with non-null data counts as success; any other code
                            // shows the error view and the server message.
                            if (result.code == 0 && result.data != null) {
                                ll_content.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                fillDetail(result.data);
                            } else {
                                mLoadingView.showError();
                                showShortToast(result.msg);
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }
                });
    }

    private void fillDetail(BanBreakDetail detail) {
        // collectTime is formatted as year/month/day hour:minute.
        tv_time.setText(DateUtils.formatMillis("yyyy/MM/dd HH:mm", detail.collectTime));
        tv_illegalAction.setText(detail.illegalType);
        tv_lawAddress.setText(detail.address);

        // Pictures go to the adapter supplied by createAdapter; the footer state is set and its
        // change notified only after the data is in place.
        mAdapter.setData(detail.pictureList);
        mAdapter.setFooterState(1);
        mAdapter.notifyFooterChanged();
    }

    @Override
    protected RecyclerBaseAdapter<PicList> createAdapter() {
        return new BanBreakDetailAdapter(mContext);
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
        // Cancels a request still in flight so its callbacks cannot touch views after destruction.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
