/*
 * Shows one vehicle's details, fetched by the id that start() puts in the launching intent.
 * initAfterViews relies on initData having already read that id and built the service. The request
 * runs on the io scheduler and its callback runs on the main thread. A successful result fills the
 * text views, loads the photo with Glide and stores its URL. Tapping the photo opens that stored
 * URL in the preview screen.
 */
package com.tornerel.trafficpolice.ui.courier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.CourierService;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.CourierCarInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;

import rx.Subscriber;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

/**
 * @Title: 车辆详情
 * @Description: 这是CarDetailActivity
 */
@PageConfig(priority = R.layout.activity_car_detail)
public class CarDetailActivity extends BaseToolbarActivity {

    @FieldOption
    private TextView tv_title; // 标题

    @FieldOption(required = true)
    private View iv_return; // 返回

    @FieldOption
    private TextView tv_car_no; // 车牌号

    @FieldOption
    private TextView tv_car_color; // 车身颜色

    @FieldOption
    private TextView tv_entryVehicleType; // 车辆类型

    @FieldOption
    private TextView tv_horse_no; // 车架号

    @FieldOption
    private TextView tv_label_type; // 品牌型号

    @FieldOption(required = true)
    private ImageView iv_car_photos; // 图片

    private CourierService service;
    private String id; // 车辆ID
    /**
     * Holds at most the one picUrl from the latest response; it is cleared before each add and
     * stays empty until a response arrives, so a tap before then previews an empty list.
     */
    ArrayList<String> carPhotos = new ArrayList<>(); // 车辆图片网络地址

    /**
     * The id goes under the extra key "id", which initData reads back; any caller must use this
     * method or the same key.
     */
    public static void start(Context context, String id) {
        Intent intent = new Intent(context, CarDetailActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // A missing extra leaves id null, and that null is still passed to getVehicleInfo.
        id = getIntent().getStringExtra("id");
        service = HttpFactory.getInstance(app).create(CourierService.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.car_detail));
        service.getVehicleInfo(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<CourierCarInfo>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Failures are only logged, so the views keep whatever text the layout gave them.
                Logger.log(e.getMessage());
            }

            @Override
            public void onNext(HttpResult<CourierCarInfo> courierDetailInfoHttpResult) {
                handleResult(courierDetailInfoHttpResult);
            }

            public void handleResult(HttpResult<CourierCarInfo> result) {
                // Success needs both code 0 and non-null data; any other result shows the server's
                // msg as a toast and leaves the views unchanged.
                if (result.code == 0 && result.data != null) {
                    showCarInfo(result.data);
                } else {
                    showShortToast(result.msg);
                }
            }
        });
    }

    /**
     * 显示车辆信息
     *
     * @param carInfo 车辆信息
     */
    private void showCarInfo(CourierCarInfo carInfo) {
        tv_car_no.setText(carInfo.plateNo);
        tv_car_color.setText(carInfo.color);
        tv_entryVehicleType.setText(carInfo.vehicleType);
        tv_horse_no.setText(carInfo.frameNo);
        tv_label_type.setText(carInfo.brandModel);
        // Clearing first keeps the preview list at a single entry, so index 0 passed in onClick is
        // always the current photo.
        carPhotos.clear();
        carPhotos.add(carInfo.picUrl);
        Glide.with(mContext).load(carInfo.picUrl)
                .placeholder(getResources().getDrawable(R.mipmap.ic_car_parking_loading))
                .error(getResources().getDrawable(R.mipmap.ic_car_parking_loading))
                .fitCenter().into(iv_car_photos);
    }


    @Override
    public void onClick(View v) {
        // This local id is the clicked view's resource id; it shadows the vehicle id field inside
        // this method.
        int id = v.getId();
        if (id == R.id.iv_car_photos) {
            PhotoPreviewActivity.launch(mContext, carPhotos, 0, false);
        } else if (id == R.id.iv_return) {
            finish();
        }
    }

}
