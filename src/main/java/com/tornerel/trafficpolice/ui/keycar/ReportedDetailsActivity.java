/*
 * Loads one report record by its id and shows it, with a three-column grid of photos. start passes
 * the id as the "illegalId" extra. initAfterViews reads it, builds the VehicleService and wires
 * the adapter and the retry listener, then either calls loadReport or shows the error state when
 * offline. loadReport swaps the scroll content for the loading view, fetches the record off the
 * main thread and fills the text views and the adapter on the main thread. The returned
 * Subscription is kept in subscribe so that onDestroy can cancel a request still in flight.
 */
package com.tornerel.trafficpolice.ui.keycar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.KeyCarImgAdapter;

import app.api.VehicleService;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.KeyCarImgBean;
import com.tornerel.trafficpolice.bean.ReportRecord;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import app.util.DateUtils;

import java.util.ArrayList;

/**
 * 已举报记录详情
 *
 */
@PageConfig(priority = R.layout.activity_reported_details, order = R.layout.base_actionbar)
public class ReportedDetailsActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    View iv_return;
    @FieldOption
    TextView tv_title;
    @FieldOption
    LoadingView mLoadingView;
    @FieldOption
    NestedScrollView nsv_report_detail;
    //举报人
    @FieldOption
    TextView tv_reported_people;
    //举报时间
    @FieldOption
    TextView tv_reported_data;
    //被举报人姓名
    @FieldOption
    TextView tv_reported_name;
    //被举报人身份证号
    @FieldOption
    TextView tv_reported_identity;
    //举报地点
    @FieldOption
    TextView tv_reported_location;
    //具体路段
    @FieldOption
    TextView tv_reported_way;
    //图片展示列表
    @FieldOption
    LinearLayout reported_photo_ll;
    @FieldOption
    RecyclerView rv_reported_imgs;
    //举报内容备注
    @FieldOption
    TextView tv_reported_remark;
    //举报类型
    @FieldOption
    TextView tv_reported_illegaltype;
    //备注信息
    @FieldOption
    LinearLayout reported_remark_ll;

    /**
     * Holds the latest request started by loadReport; each reload overwrites it.
     */
    private Subscription subscribe;
    private VehicleService service;
    private String illegalId;
    private KeyCarImgAdapter reportedAdapter;

    /**
     * Activity启动入口
     */
    public static void start(Context ctx, String illegalId) {
        // Null or empty ids are dropped before any Intent is built, so the page never starts
        // without an id to request.
        if (TextUtils.isEmpty(illegalId)) return;

        Intent i = new Intent(ctx, ReportedDetailsActivity.class);
        i.putExtra("illegalId", illegalId);
        ctx.startActivity(i);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        illegalId = getIntent().getStringExtra("illegalId");
        this.service = HttpFactory.getInstance(app).create(VehicleService.class);
        tv_title.setText(R.string.report_detail);
        rv_reported_imgs.setLayoutManager(new GridLayoutManager(ReportedDetailsActivity.this, 3));
        reportedAdapter = new KeyCarImgAdapter(this);
        rv_reported_imgs.setAdapter(reportedAdapter);
        // The URL list is built at click time from whatever the adapter holds, so the position
        // matches the tapped cell.
        reportedAdapter.setListener(new KeyCarImgAdapter.ImageClickListener() {
            @Override
            public void onImageClick(int position) {
                PhotoPreviewActivity.launch(ReportedDetailsActivity.this, collectImageUrls(), position, false);
            }
        });
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry reloads only when the network check passes; otherwise the error view stays
                // as it is.
                if (checkNetworkAvailable()) {
                    loadReport();
                }
            }
        });
        if (checkNetworkAvailable()) {
            loadReport();
        } else {
            // Offline on first open: the content is hidden and the error view offers the retry
            // wired above.
            nsv_report_detail.setVisibility(View.GONE);
            mLoadingView.showError();
        }
    }

    @NonNull
    private ArrayList<String> collectImageUrls() {
        ArrayList<String> imgUrls = new ArrayList<>();
        // Takes mediaUrl from each image in adapter order, so index i in this list is the photo in
        // grid cell i.
        for (KeyCarImgBean imgData : reportedAdapter.getData()) {
            imgUrls.add(imgData.mediaUrl);
        }
        return imgUrls;
    }

    private void loadReport() {
        nsv_report_detail.setVisibility(View.GONE);
        mLoadingView.showLoading();
        // The call runs on an io scheduler, and results are delivered on the main thread because
        // every callback below touches views.
        subscribe = service.getReportDetail(illegalId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<ReportRecord>>() {
                    @Override
                    public void onNext(HttpResult<ReportRecord> result) {
                        ReportRecord data = result.data;
                        if (data != null) {
                            nsv_report_detail.setVisibility(View.VISIBLE);
                            // Content appears only when data is non-null; a response with null
                            // data falls through to the empty state instead.
                            mLoadingView.setVisibility(View.GONE);
                            //举报人
                            tv_reported_people.setText(getString(R.string.reported_people) + data.creatorName);
                            //举报时间
                            tv_reported_data.setText(getString(R.string.reported_data) + DateUtils.formatMillis("yyyy年MM月dd日 HH:mm:ss", data.entryDate));
                            //被举报人姓名
                            tv_reported_name.setText(getString(R.string.reported_name) + data.driver);
                            //被举报人身份证号
                            tv_reported_identity.setText(getString(R.string.identification_number) + data.idCardNum);
                            //具体路段
                            tv_reported_way.setText(getString(R.string.reported_way) + data.road);
                            //举报地点
                            tv_reported_location.setText(data.position);
                            //举报类型
                            tv_reported_illegaltype.setText(data.illegalType);
                            //备注
                            if (TextUtils.isEmpty(data.remark)) {
                                // A null or empty remark hides the whole remark block; a non-empty
                                // remark is set and the block's visibility is left as it is.
                                reported_remark_ll.setVisibility(View.GONE);
                            } else {
                                tv_reported_remark.setText(data.remark);
                            }
                            //获取举报图
                            if (data.imgList.size() <= 0) {
                                // imgList must be non-null here; an empty list hides the photo
                                // block instead of showing an empty grid.
                                reported_photo_ll.setVisibility(View.GONE);
                            } else {
                                reportedAdapter.setData(data.imgList);
                            }
                        } else {
                            nsv_report_detail.setVisibility(View.GONE);
                            mLoadingView.showEmpty();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any error from the request leads here, and the error view's retry
                        // listener calls loadReport again.
                        nsv_report_detail.setVisibility(View.GONE);
                        mLoadingView.showError();
                        Logger.error(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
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
    public void onDestroy() {
        // Unsubscribing before the base teardown stops onNext or onError from touching views after
        // the activity is destroyed. subscribe is still null if no load was ever started.
        if (subscribe != null) {
            subscribe.unsubscribe();
        }
        super.onDestroy();
    }
}
