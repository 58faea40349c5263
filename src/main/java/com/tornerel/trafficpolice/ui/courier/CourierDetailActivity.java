/*
 * Shows one courier's details, loaded by the id passed in the intent, and switches between the
 * content and a LoadingView that has loading, error and empty states. loadDetail hides the
 * content, starts the request and, on the main thread, either fills the views or shows the error
 * or empty state. showCourierInfo rebuilds the unit rows and the bound-vehicle rows from inflated
 * row layouts. Each vehicle row opens CarDetailActivity. onClick starts evidence collection with
 * REQUEST_CODE, opens the points record or the photo preview, or closes the screen. A RESULT_OK
 * result for REQUEST_CODE runs loadDetail again.
 */
package com.tornerel.trafficpolice.ui.courier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.CourierService;

import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.CourierInfo;
import com.tornerel.trafficpolice.bean.DeliveryCompany;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

/**
 * @Title: 人员详情
 * @Description: 人员详情Activity
 */
@PageConfig(priority = R.layout.activity_courier_detail)
public class CourierDetailActivity extends BaseToolbarActivity {

    @FieldOption
    private TextView tv_title; // 标题

    @FieldOption(required = true)
    private View iv_return; // 返回

    @FieldOption(required = true)
    private View tv_collection; // 证据采集

    @FieldOption
    private TextView tv_deduction_scores; // 扣分

    @FieldOption
    private LinearLayout ll_uint; // 所属单位

    @FieldOption
    private LinearLayout ll_bindind_car; // 绑定车辆

    @FieldOption
    private TextView tv_belonging_to_unit; // 所属单位

    @FieldOption
    private TextView tv_occupation_type; // 作业类型

    @FieldOption
    private TextView tv_id_number; // 机具牌号

    @FieldOption
    private TextView tv_name; // 姓名

    @FieldOption
    private TextView tv_number; // 工号

    @FieldOption(required = true)
    private ImageView iv_personnel_photos; // 图片

    @FieldOption(required = true)
    private View ll_deduction_scores; // 扣分界面

    @FieldOption(required = true)
    private View nsv_content; // 内容界面

    @FieldOption
    private LoadingView mLoadingView; // 加载框

    private CourierService service;
    private String id; // 人员ID
    private Subscription subscribe; // 请求信息

    /**
     * Sent with the evidence-collection launch in onClick and matched in onActivityResult to
     * decide whether to reload.
     */
    private static final int REQUEST_CODE = 1001;
    ArrayList<String> personPhotos = new ArrayList<>(); // 人员图片网络地址

    public static void start(Context context, String id) {
        Intent intent = new Intent(context, CourierDetailActivity.class);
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
        tv_title.setText(getString(R.string.detail));
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry does nothing while offline, so the error view stays until a tap comes with
                // the network up.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadDetail();
                }
            }
        });
        // Offline at start, no request is made and the error view offers retry instead.
        if (AppUtils.isNetworkAvailable(this)) {
            loadDetail();
        } else {
            setContentVisible(false);
            mLoadingView.showError();
        }
    }

    /**
     * 加载详情
     */
    private void loadDetail() {
        // Hiding the content also hides tv_collection, so evidence collection cannot be started
        // while a load is pending.
        setContentVisible(false);
        mLoadingView.showLoading();
        // subscribe keeps only the newest request; isUnsubscribed() is called on an earlier one
        // before it is replaced.
        if (subscribe != null) {
            subscribe.isUnsubscribed();
        }
        subscribe = service.getCourierInfo(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<CourierInfo>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Logger.log(e.getMessage());
                // Any network or parse failure leaves the content hidden and shows the error
                // state, whose retry calls loadDetail again.
                setContentVisible(false);
                mLoadingView.showError();
            }

            @Override
            public void onNext(HttpResult<CourierInfo> courierDetailInfoHttpResult) {
                handleResult(courierDetailInfoHttpResult);
            }

            public void handleResult(HttpResult<CourierInfo> result) {
                // Only code 0 with non-null data counts as success; otherwise the server msg is
                // toasted and the empty state replaces the content.
                if (result.code == 0 && result.data != null) {
                    setContentVisible(true);
                    showCourierInfo(result.data);
                } else {
                    setContentVisible(false);
                    showShortToast(result.msg);
                    mLoadingView.showEmpty();
                }
            }
        });
    }

    /**
     * 设置内容是否可见
     *
     * @param visible true 可见， false不可见
     */
    private void setContentVisible(boolean visible) {
        // The content and the collect button always share one visibility, and the loading view
        // always takes the opposite one.
        nsv_content.setVisibility(visible ? View.VISIBLE : View.GONE);
        tv_collection.setVisibility(visible ? View.VISIBLE : View.GONE);
        mLoadingView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void showCourierInfo(final CourierInfo courierInfo) {
        // Appending "" turns the int score into text, because TextView.setText(int) would treat
        // the number as a string resource id.
        tv_deduction_scores.setText(courierInfo.score + "");
        tv_name.setText(courierInfo.name);
        tv_id_number.setText(courierInfo.licenseNo);
        tv_occupation_type.setText(courierInfo.deliveryTypeStr);
        personPhotos.clear();
        personPhotos.add(courierInfo.picUrl);
        Glide.with(mContext).load(courierInfo.picUrl)
                .placeholder(getResources().getDrawable(R.mipmap.ic_car_parking_loading))
                .error(getResources().getDrawable(R.mipmap.ic_car_parking_loading))
                .fitCenter().into(iv_personnel_photos);
        // A null dcList leaves earlier rows in place, while a list, even an empty one, first
        // removes them so a reload does not duplicate rows.
        if (courierInfo.dcList != null) {
            ll_uint.removeAllViews();
            for (final DeliveryCompany company : courierInfo.dcList) {
                View inflate = mInflater.inflate(R.layout.view_courier_detail_unit, null);
                TextView nameView = (TextView) inflate.findViewById(R.id.tv_name);
                TextView contentView = (TextView) inflate.findViewById(R.id.tv_content);
                TextView plateView = (TextView) inflate.findViewById(R.id.tv_plate_no);
                plateView.setVisibility(View.GONE);
                // With a team name the row reads "company(team)"; without one it shows the company
                // name alone.
                if (!TextUtils.isEmpty(company.teamName)) {
                    nameView.setText(company.companyName + "(" + company.teamName + ")");
                } else {
                    nameView.setText(company.companyName);
                }
                contentView.setText(getString(R.string.courier_company_no, company.companyNo));
                ll_uint.addView(inflate);
            }
        }
        // Bound vehicles reuse DeliveryCompany and the unit row layout, but here the plate view
        // stays visible and is clickable.
        if (courierInfo.dvList != null) {
            ll_bindind_car.removeAllViews();
            for (final DeliveryCompany company : courierInfo.dvList) {
                View inflate = mInflater.inflate(R.layout.view_courier_detail_unit, null);
                final TextView nameView = (TextView) inflate.findViewById(R.id.tv_name);
                TextView plateView = (TextView) inflate.findViewById(R.id.tv_plate_no);
                nameView.setText(company.companyName);
                plateView.setText(company.plateNo);
                // Posted to run later, these rules anchor the name to the parent's left edge and
                // end it left of the plate view, so a long name stops before the plate text.
                nameView.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.tv_plate_no);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        nameView.setLayoutParams(layoutParams);
                    }
                });

                plateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // company is final so the listener can read its id when the plate is
                        // tapped.
                        CarDetailActivity.start(CourierDetailActivity.this, company.id);
                    }
                });
                ll_bindind_car.addView(inflate);
            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_collection) {
            // this.id is the courier id field, because the local id above holds the clicked view's
            // id.
            ObtainEvidenceActivity.start(mContext, 3014, this.id, REQUEST_CODE);
        } else if (id == R.id.ll_deduction_scores) {
            PointsrecordListActivity.launch(mContext, this.id);
        } else if (id == R.id.iv_personnel_photos) {
            PhotoPreviewActivity.launch(mContext, personPhotos, 0, false);
        } else if (id == R.id.iv_return) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, or a result for another request, leaves the shown details as they
        // are.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                loadDetail();
            }
        }
    }
}
