/*
 * Shows one illegal-exposure record fetched by its numeric id. initData reads the id from the
 * launching Intent and prepares the API service and the thumbnail size and corner radius;
 * initAfterViews sends the detail request and wires photo taps. The response goes through
 * handleResult, which either hides the loading view and renders the record in showDetail or shows
 * the loading view's error state. showDetail fills labelled text rows from the record's collect
 * part, then appends one thumbnail view per picture to gl_photos in list order, which the tap
 * handler relies on to map a grid position to a picture URL.
 */
package com.tornerel.trafficpolice.ui.illegal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ParkingApi;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IllegalExposureDetail;
import com.tornerel.trafficpolice.bean.PicList;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

import app.util.DateUtils;

@PageConfig(priority = R.layout.activity_illegal_exposure_info, order = R.layout.base_actionbar)
public class IllegalExposureInfoActivity extends BaseToolbarActivity {

    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_userName;
    @FieldOption
    private TextView tv_section;
    @FieldOption
    private GridLayout gl_photos;
    /** 车牌号 */
    @FieldOption
    private TextView tv_plateNum;
    /** 采集时间 */
    @FieldOption
    private TextView tv_collectTime;
    /** 地点 */
    @FieldOption
    private TextView tv_address;
    /** 备注 */
    @FieldOption
    private TextView tv_remark;
    @FieldOption
    private TextView tv_illegal_name;

    private ParkingApi service;
    /**
     * Handle of the current detail request, replaced on each loadDetail call.
     */
    private Subscription subscription;
    private int id;
    /**
     * Last successful response body; null until a code-0 result arrives, and read by both
     * showDetail and the photo tap handler.
     */
    IllegalExposureDetail illegalExposureDetail;
    /**
     * Square edge in pixels for each thumbnail, from size_100dp; imgCornner is the corner radius,
     * from size_03dp.
     */
    private int imageWidth;
    private int imgCornner;

    /**
     * Passes the record id as the "id" extra, which initData reads back.
     */
    public static void start(Activity mContext, int id) {
        Intent intent = new Intent(mContext, IllegalExposureInfoActivity.class);
        intent.putExtra("id", id);

        mContext.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        // If no "id" extra is present, the field's own value is the default, which is 0 on a
        // freshly created activity.
        id = getIntent().getIntExtra("id", id);

        imageWidth = getResources().getDimensionPixelSize(
                R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(
                R.dimen.size_03dp);
        // The service must exist before initAfterViews calls loadDetail.
        service = HttpFactory.getInstance(app).create(ParkingApi.class);
    }

    @Override
    protected void bindViews(View container) {
        super.bindViews(container);

        tv_title.setText(getString(R.string.illegalExposureInfo));


    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {

        // The request is sent once here; showDetail only appends photo views, so it relies on the
        // grid starting empty.
        loadDetail();

        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Taps before the detail has arrived, or with no pictures, do nothing. Otherwise
                // every picture URL is collected in list order, so a tap at position 2 opens the
                // preview on the third picture, the one whose view was appended third.
                if (illegalExposureDetail != null && illegalExposureDetail.pictureList != null && !illegalExposureDetail.pictureList.isEmpty()) {
                    ArrayList<String> urls = new ArrayList<>(illegalExposureDetail.pictureList.size());
                    for (PicList p : illegalExposureDetail.pictureList) {
                        urls.add(p.imgUrl);
                    }
                    PhotoPreviewActivity.launch(mContext, urls, position, false);
                }
            }
        });
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            default:
                break;
        }
    }

    private void loadDetail() {
        // Only one detail request is kept; the older handle goes through unsubscribe() before it is
        // overwritten.
        if (subscription != null) subscription.unsubscribe();
        // The id is sent as a string; the call runs on the io scheduler and results arrive on the
        // main thread, so handleResult can update views.
        subscription = service.getExposureDetail(String.valueOf(id))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        // The subscriber is raw, so the item is cast to the expected response
                        // type.
                        handleResult((HttpResult<IllegalExposureDetail>) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure leaves the detail null and switches the loading view to its
                        // error state.
                        mLoadingView.showError();
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Code 0 means success; any other code shows the error state and toasts the server message,
     * and a null response only shows the error state.
     */
    public void handleResult(HttpResult<IllegalExposureDetail> data) {
        if (data != null) {
            if (data.code == 0) {
                mLoadingView.setVisibility(View.GONE);
                illegalExposureDetail = data.data;
                showDetail();
            } else {
                mLoadingView.showError();
                showShortToast(data.msg);
            }
        } else {
            mLoadingView.showError();
        }
    }

    private void showDetail() {
        // Nothing is shown when the record or its collect part is missing, which also skips the
        // photos.
        if (illegalExposureDetail == null||illegalExposureDetail.collect==null) return;
        // A remarkNoCar value of exactly "0" replaces the plate with a fixed no-plate text; any
        // other value, including empty or null, shows carNo.
        if (!TextUtils.isEmpty(illegalExposureDetail.collect.remarkNoCar) && illegalExposureDetail.collect.remarkNoCar.equals("0")) {
            tv_plateNum.setText(getString(R.string.illegalExposurePlateNum, "无牌"));
        } else {
            tv_plateNum.setText(getString(R.string.illegalExposurePlateNum, illegalExposureDetail.collect.carNo));
        }
        // Each row formats its label resource with the field value, or with an empty string when
        // the value is null or empty, so the label still appears.
        if (!TextUtils.isEmpty(illegalExposureDetail.collect.userName)) {
            tv_userName.setText(getString(R.string.illegalExposureUserName,illegalExposureDetail.collect.userName));
        } else {
            tv_userName.setText(getString(R.string.illegalExposureUserName,""));
        }
        if (!TextUtils.isEmpty(illegalExposureDetail.collect.collectTime)) {
            tv_collectTime.setText(getString(R.string.illegalExposureCollectTime, DateUtils.formatDateTime(illegalExposureDetail.collect.collectTime)));
        } else {
            tv_collectTime.setText(getString(R.string.illegalExposureCollectTime,""));
        }
        if (!TextUtils.isEmpty(illegalExposureDetail.collect.roadName)) {
            tv_section.setText(getString(R.string.illegalExposureRoadName,illegalExposureDetail.collect.roadName));
        } else {
            tv_section.setText(getString(R.string.illegalExposureRoadName,""));
        }
        if (!TextUtils.isEmpty(illegalExposureDetail.collect.address)) {
            tv_address.setText(getString(R.string.illegalExposureLocation,illegalExposureDetail.collect.address));
        } else {
            tv_address.setText(getString(R.string.illegalExposureLocation,""));
        }
        if (!TextUtils.isEmpty(illegalExposureDetail.collect.addressRemark)) {
            tv_remark.setText(getString(R.string.illegalExposureRemark,illegalExposureDetail.collect.addressRemark));
        } else {
            tv_remark.setText(getString(R.string.illegalExposureRemark,""));
        }
        if (!TextUtils.isEmpty(illegalExposureDetail.collect.illegalName)) {
            tv_illegal_name.setText(getString(R.string.illegalExposureillegalName,illegalExposureDetail.collect.illegalName));
        } else {
            tv_illegal_name.setText(getString(R.string.illegalExposureillegalName,""));
        }

        // A null picture list leaves the text rows filled and adds no photos.
        if (illegalExposureDetail.pictureList == null) return;
        for (PicList picList : illegalExposureDetail.pictureList) {
            View photoView = mInflater.inflate(R.layout.activity_parked_item, null);
            ImageView iv_photo = (ImageView) photoView.findViewById(R.id.iv_photo);
            TextView tv_photoName = (TextView) photoView.findViewById(R.id.tv_photoName);

            // The image is requested at imageWidth by imageWidth pixels, center-cropped to fill
            // the square and then given rounded corners of imgCornner pixels.
            Glide.with(mContext).load(picList.imgUrl).fitCenter()
                    .override(imageWidth, imageWidth)
                    .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                            new RoundedCornersTransformation(mContext, imgCornner)})
                    .into(iv_photo);

            TextView tv_time = (TextView) photoView.findViewById(R.id.tv_time);
            // uploadTime is shown as a time of day only, such as 14:05:09, without the date.
            tv_time.setText(DateUtils.formatMillis("HH:mm:ss",
                    picList.uploadTime));
            tv_photoName.setText(picList.picName);
            // The name view is selected only for the photo kinds isSpecialPhoto recognises.
            tv_photoName.setSelected(isSpecialPhoto(picList.picName));

            gl_photos.addViewAtEnd(photoView);
        }
    }

    /**
     * 判断是否是特殊的照片类型
     *
     * @param photoName 照片名称
     */
    private boolean isSpecialPhoto(String photoName) {
        // Exact match against three string resources; a null or empty name is never special.
        if (!TextUtils.isEmpty(photoName)) {
            return photoName.equals(getString(R.string.banBreakPhoto))
                    || photoName.equals(getString(R.string.parkedPhoto)) || photoName.equals(getString(R.string.platePhoto));
        }
        return false;
    }
}
