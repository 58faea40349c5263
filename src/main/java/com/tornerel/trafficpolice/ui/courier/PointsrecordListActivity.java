/*
 * Lists the point records fetched for a given id and opens the detail page for the record that is
 * tapped. launch passes the id in the "id" extra, and initData reads it back and creates the
 * service. initAfterViews sets the title, wires the retry action, and calls loadRecords if the
 * network is available. A successful reply is handed straight to the adapter, and each row click
 * calls IllegalDtailActivity.launch with that record's reportId.
 */
package com.tornerel.trafficpolice.ui.courier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.adapter.CourierIllegalTypeAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.CourierService;

import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.CourierIllegalTypeInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.List;

public class PointsrecordListActivity extends RecyclerViewActivity<CourierIllegalTypeInfo> {
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View iv_return;
    private CourierService service;
    private Subscription subscribe;
    /**
     * Read from the "id" extra and sent as the only argument of getReportPage.
     */
    private String id;

    public static void launch(Context context, String id) {
        Intent intent = new Intent(context, PointsrecordListActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        id = getIntent().getStringExtra("id");
        service = HttpFactory.getInstance(app).create(CourierService.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.point_record));
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Without a network the retry does nothing and the error state stays on screen.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadRecords();
                }
            }
        });
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadRecords();
        } else {
            mLoadingView.showError();
        }
    }

    private void loadRecords() {
        if (subscribe != null) {
            subscribe.isUnsubscribed();
        }
        // Runs the request on the IO scheduler and delivers results on the main thread, where the
        // views and adapter are updated. The raw Subscriber means onNext casts each emission.
        subscribe = service.getReportPage(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Logger.error(e.getMessage());
                mRecyclerView.setVisibility(View.GONE);
                mLoadingView.showError();
            }

            @Override
            public void onNext(Object o) {
                handleResult((HttpResult<List<CourierIllegalTypeInfo>>) o);
            }

            public void handleResult(HttpResult<List<CourierIllegalTypeInfo>> result) {
                // Success needs code 0 and at least one record. An error code and an empty list
                // both hide the list and show the un_record_score empty message, with no toast.
                if (result.code == 0 && result.data != null && result.data.size() > 0) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mLoadingView.setVisibility(View.GONE);
                    mAdapter.setData(result.data);
                } else {
                    mRecyclerView.setVisibility(View.GONE);
                    mLoadingView.setEmptyState(R.string.un_record_score);
                }
            }
        });

    }

    @Override
    protected RecyclerBaseAdapter<CourierIllegalTypeInfo> createAdapter() {
        CourierIllegalTypeAdapter adapter = new CourierIllegalTypeAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The record's reportId becomes the illegallId that the detail page loads.
                CourierIllegalTypeInfo response = mAdapter.getItem(position);
                IllegalDtailActivity.launch(PointsrecordListActivity.this,response.reportId);

            }
        });

        return adapter;
    }

    @Override
    public void onClick(View view) {
        // The view is not checked, so any click passed here closes the page.
        finish();
    }
}
