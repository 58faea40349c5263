/*
 * Shows the detail page for one key vehicle, looked up by either a scanned QR code or a plate
 * number passed in through launch. initData reads the lookup key and builds the vehicle service,
 * then initAfterViews starts loadKeyCarInfo. A successful response is stored in keyCarInfo and
 * bindCarInfo renders it into the vehicle, trip, company, photo and driver sections. keyCarInfo is
 * the shared state that the photo taps, the edit button and onActivityResult read, and each of
 * them does nothing until a load has succeeded. Editing the hopper info goes out to
 * CarHopperEditActivity under REQUEST_EDIT and comes back through onActivityResult, which patches
 * keyCarInfo and redraws only the hopper label and the vehicle photo grid.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.VehicleService;

import app.util.DateUtils;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ScaleImageView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

/**
 * 重点车辆详情
 */
@PageConfig(priority = R.layout.activity_keycar, order = R.layout.base_actionbar)
public class KeyCarActivity extends BaseToolbarActivity {

    public static final int REQUEST_QRCODE = 0;
    public static final int REQUEST_PLATENUM = 1;
    /**
     * Request code handed to CarHopperEditActivity by the edit button; onActivityResult acts on no
     * other code.
     */
    public static final int REQUEST_EDIT = 2;

    /**
     * The four required views in this class (iv_return, tv_edit, iv_carInfoM, iv_carMemM) are
     * exactly the ids that onClick switches on.
     */
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    public View tv_edit;
    @FieldOption
    private View sv_root;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_plateNum;
    @FieldOption
    private TextView tv_jingg;
    @FieldOption
    private TextView tv_carType;
    @FieldOption
    private TextView tv_inspectTime;
    @FieldOption
    private TextView tv_compTime;
    @FieldOption
    private TextView tv_bussTime;
    @FieldOption
    private TextView tv_factoryno;
    @FieldOption
    private TextView tv_motorid;
    @FieldOption
    private TextView tv_descript;
    @FieldOption
    private TextView tv_carState;
    @FieldOption
    private TextView tv_driver;
    @FieldOption
    private TextView tv_dvrcard;
    @FieldOption
    private TextView tv_driverPhone;
    @FieldOption
    private TextView tv_carRemark;

    @FieldOption
    private GridLayout gl_carInfo;
    @FieldOption
    private GridLayout gl_carMem;

    @FieldOption
    private LoadingView mLoadingView;

    @FieldOption(required = true)
    private View iv_carInfoM;
    @FieldOption
    private View dash_car;
    @FieldOption
    private View ll_carInfoM;

    @FieldOption(required = true)
    private View iv_carMemM;
    @FieldOption
    private View dash_men;
    @FieldOption
    private View ll_carMemM;

    @FieldOption
    private LinearLayout ll_drivers;

    @FieldOption
    private View ll_carImgs;

    @FieldOption
    private View ll_memImgs;

    @FieldOption
    private LinearLayout ll_remarks;

    @FieldOption
    private TextView tv_memName;
    @FieldOption
    private TextView tv_memType;
    @FieldOption
    private TextView tv_memFormNo;
    @FieldOption
    private TextView tv_memArea;
    @FieldOption
    private TextView tv_licenseTime;

    @FieldOption
    private TextView tv_memAddress;
    @FieldOption
    private TextView tv_licenseno;
    @FieldOption
    private TextView tv_contact;
    @FieldOption
    private TextView tv_contactPhone;
    @FieldOption
    private TextView tv_manager;
    @FieldOption
    private TextView tv_managerPhone;
    @FieldOption
    private TextView tv_safe;
    @FieldOption
    private TextView tv_safePhone;

    @FieldOption
    private TextView tv_carHopper;

    @FieldOption
    private View ll_travel;
    @FieldOption
    private TextView tv_travelAddress;
    @FieldOption
    private TextView tv_travelSize;
    @FieldOption
    private TextView tv_startTime;
    @FieldOption
    private TextView tv_endTime;
    @FieldOption
    private TextView tv_travelRoute;

    /**
     * Current detail request; it is unsubscribed before each reload and in onDestroy, so a
     * superseded or late response is not delivered.
     */
    private Subscription subscription;

    private VehicleService service;

    //水印
    private String watermark;

    /**
     * Last successful response, null until handleResult accepts one; the photo-tap, edit and
     * result handlers all return early while it is null.
     */
    private KeyCarInfo keyCarInfo;

    private int mLastHeight;

    /**
     * Lookup key from the intent; type decides how loadKeyCarInfo uses it: 0 calls the QR-code
     * endpoint, and any other value calls the plate endpoint.
     */
    private String qrCodeOrPlateN;
    private int type = 0;//0:扫码 1：车牌

    /**
     * A null or empty key is dropped without starting anything, so the detail screen always has
     * something to look up.
     */
    public static void launch(Context context, String qrCodeOrPlateN, int type) {
        if (qrCodeOrPlateN == null || qrCodeOrPlateN.length() == 0) {
            return;
        }
        Intent intent = new Intent(context, KeyCarActivity.class);
        intent.putExtra("qrCodeOrPlateN", qrCodeOrPlateN);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Reads the key and type that launch put in the intent, keeping type 0 if the extra is absent.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        watermark = getString(R.string.watermark);
        service = HttpFactory.getInstance(app).create(VehicleService.class);
        qrCodeOrPlateN = getIntent().getStringExtra("qrCodeOrPlateN");
        type = getIntent().getIntExtra("type", type);
    }

    @Override
    protected void bindViews(View parent) {
        // A photo tap opens the previewer on the whole vehicle image list at the tapped index; the
        // raw cast needs the list to be an ArrayList at runtime, and taps before a load or on an
        // empty list are ignored.
        gl_carInfo.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (keyCarInfo == null || keyCarInfo.vehicleImgList == null || keyCarInfo.vehicleImgList.isEmpty()) {
                    return;
                }
                KeycarPhotoPreviewActivity.start(mContext, (ArrayList) keyCarInfo.vehicleImgList, position);
            }
        });
        gl_carMem.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (keyCarInfo == null || keyCarInfo.memberImgList == null || keyCarInfo.memberImgList.isEmpty()) {
                    return;
                }
                KeycarPhotoPreviewActivity.start(mContext, (ArrayList) keyCarInfo.memberImgList, position);
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.keypoingCar);
        // Retry re-checks the network and only then shows the spinner and reloads, so a retry
        // while offline leaves the error state up.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadKeyCarInfo();
                }
            }
        });
        // Without a network, no request is made; the error view is shown with its retry hook
        // instead.
        if (checkNetworkAvailable()) {
            loadKeyCarInfo();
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
            // Collapse toggle: an open body is hidden and the dashed line is shown in its place,
            // or the reverse; the icon's selected state tracks whether the body is open.
            case R.id.iv_carInfoM:
                boolean isShow = ll_carInfoM.getVisibility() == View.VISIBLE;
                ll_carInfoM.setVisibility(isShow ? View.GONE : View.VISIBLE);
                dash_car.setVisibility(isShow ? View.VISIBLE : View.GONE);
                iv_carInfoM.setSelected(!isShow);
                break;
            case R.id.iv_carMemM:
                boolean isShow2 = ll_carMemM.getVisibility() == View.VISIBLE;
                ll_carMemM.setVisibility(isShow2 ? View.GONE : View.VISIBLE);
                dash_men.setVisibility(isShow2 ? View.VISIBLE : View.GONE);
                iv_carMemM.setSelected(!isShow2);
                break;
            // Needs a loaded vehicle; passes the vehicle id, the current hopper text and the image
            // chosen by findEditableCarImage, which may be null.
            case R.id.tv_edit:
                if (keyCarInfo == null || keyCarInfo.vehicle == null) {
                    return;
                }
                String carHopper = null;
                if (keyCarInfo.vehicle != null) {
                    carHopper = keyCarInfo.vehicle.carriageOutsideH;
                }
                KeyCarInfo.KeyCarImg keyCarImg = findEditableCarImage();
                CarHopperEditActivity.start(mContext, keyCarInfo.vehicle.vehicleid, carHopper, keyCarImg, REQUEST_EDIT);
                break;
        }
    }

    /**
     * Returns the first vehicle image whose resType is "40", or null when there is no list or no
     * match; updateCarImages removes by the same rule, so a replacement displaces the image that
     * was sent to the edit screen.
     */
    private KeyCarInfo.KeyCarImg findEditableCarImage() {
        KeyCarInfo.KeyCarImg targetImg = null;
        if (keyCarInfo == null || keyCarInfo.vehicleImgList == null) {
            return targetImg;
        }
        for (KeyCarInfo.KeyCarImg img : keyCarInfo.vehicleImgList) {
            if ("40".equals(img.resType)) {
                targetImg = img;
                break;
            }
        }
        return targetImg;
    }

    /**
     * Cancels any pending request and recycles the vehicle photo grid's views before the activity
     * is torn down.
     */
    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (gl_carInfo != null) {
            gl_carInfo.recycleAllViews();
        }
        super.onDestroy();
    }

    /**
     * Replaces any in-flight request, runs the call on the IO scheduler and delivers on the main
     * thread, which handleResult needs because it touches views.
     */
    private void loadKeyCarInfo() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = (type == 0 ? service.getDetailByQrCode(qrCodeOrPlateN) : service.getDetailByPlateNo(qrCodeOrPlateN))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<KeyCarInfo>>() {
                    @Override
                    public void onNext(HttpResult<KeyCarInfo> result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    // Any error from the request stream is logged and shown as the error state,
                    // from which the retry listener can reload.
                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e);
                        mLoadingView.showError();
                    }

                    // There are three outcomes. A null result shows the error state. Code 0 with
                    // data reveals the content, stores it and binds it. Any other code, or missing
                    // data, toasts the server message and shows the empty state. The loading view
                    // is set INVISIBLE for every non-null result.
                    public void handleResult(HttpResult<KeyCarInfo> result) {
                        if (result != null) {
                            mLoadingView.setVisibility(View.INVISIBLE);
                            if (result.code == 0 && result.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                // Stored before binding so the click handlers can see the data as
                                // soon as the views show it.
                                keyCarInfo = result.data;
                                bindCarInfo(result.data);
                            } else {
                                showShortToast(result.msg);
                                mLoadingView.showEmpty();
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }
                });
    }


    /**
     * Fills every section from one response. Thumbnails are square at half the scroll root's
     * current width, so a 1080 px root gives 540 x 540 decodes. Image, trip and driver sections
     * with null or empty data are set GONE, while null vehicle or company data simply leaves those
     * text views as they were.
     */
    private void bindCarInfo(KeyCarInfo carInfo) {
        int imgSize = sv_root.getWidth() / 2;
        if (carInfo == null) return;
        if (carInfo.vehicleRoute != null) {
            ll_travel.setVisibility(View.VISIBLE);
            tv_travelAddress.setText(carInfo.vehicleRoute.jobSite);
            tv_travelSize.setText(getString(R.string.traveQuantity, carInfo.vehicleRoute.quantity));
            // Route dates use a dashed yyyy-MM-dd pattern, while the other dates on this page use
            // the Chinese year/month/day pattern.
            tv_startTime.setText(DateUtils.formatMillis("yyyy-MM-dd", carInfo.vehicleRoute.jobStartTime));
            tv_endTime.setText(DateUtils.formatMillis("yyyy-MM-dd", carInfo.vehicleRoute.jobEndTime));
            tv_travelRoute.setText(carInfo.vehicleRoute.route);
        } else {
            ll_travel.setVisibility(View.GONE);
        }
        if (carInfo.vehicle != null) {
            tv_plateNum.setText(carInfo.vehicle.plateno);
            // The displayed serial joins the company form number and the vehicle's own number; see
            // buildSerialNo.
            tv_jingg.setText(buildSerialNo(carInfo));
            tv_carType.setText(carTypeName(carInfo.vehicle.carType));
            tv_inspectTime.setText(DateUtils.formatMillis("yyyy年MM月dd日", carInfo.vehicle.inspectTimeEnd));
            tv_compTime.setText(DateUtils.formatMillis("yyyy年MM月dd日", carInfo.vehicle.compInsuranceTimeEnd));
            tv_bussTime.setText(DateUtils.formatMillis("yyyy年MM月dd日", carInfo.vehicle.bussInsuranceTimeEnd));
            tv_factoryno.setText(carInfo.vehicle.factoryno);
            tv_motorid.setText(carInfo.vehicle.motorid);
            tv_descript.setText(carInfo.vehicle.description);
            tv_driver.setText(carInfo.vehicle.driver);
            tv_dvrcard.setText(maskDvrCard(carInfo.vehicle.dvrcard));
            tv_driverPhone.setText(carInfo.vehicle.drivermobile);
            // The hopper and status labels are only overwritten when the server sends non-empty
            // text; otherwise they keep their layout defaults.
            if (!TextUtils.isEmpty(carInfo.vehicle.carriageOutsideH)) {
                tv_carHopper.setText(getString(R.string.carHopperInfo, carInfo.vehicle.carriageOutsideH));
            }
            if (!TextUtils.isEmpty(carInfo.vehicle.status)) {
                tv_carState.setText(carInfo.vehicle.status);
            }
            tv_carRemark.setText(carInfo.vehicle.remark);
            // The edit button shows only when isReportEdit is 1; INVISIBLE rather than GONE keeps
            // its space in the layout.
            tv_edit.setVisibility(carInfo.isReportEdit == 1 ? View.VISIBLE : View.INVISIBLE);
        }
        // Each image gets a fresh center-cropped view, loaded from the service base URL joined to
        // the relative thumbnail path. Views are appended in list order, so grid positions match
        // list indexes for the preview taps.
        if (carInfo.vehicleImgList != null && !carInfo.vehicleImgList.isEmpty()) {
            ll_carImgs.setVisibility(View.VISIBLE);
            for (KeyCarInfo.KeyCarImg img : carInfo.vehicleImgList) {
                ScaleImageView imageView = new ScaleImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(mContext)
                        .load(HttpFactory.getInstance(app).getService() + img.mediaThumbUrl)
                        .override(imgSize, imgSize)
                        .into(imageView);
                gl_carInfo.addViewAtEnd(imageView);
            }
        } else {
            ll_carImgs.setVisibility(View.GONE);
        }

        // the remark list is not shown; the section stays hidden
        if (carInfo.vehicleRemarkList != null) {
            carInfo.vehicleRemarkList.isEmpty();
        }
        ll_remarks.setVisibility(View.GONE);

        if (carInfo.memberInfo != null) {
            tv_memName.setText(carInfo.memberInfo.name);
            // The company type reuses the vehicle type names, so values outside 1–3 show as an
            // empty string.
            tv_memType.setText(carTypeName(carInfo.memberInfo.memtype));
            tv_memFormNo.setText(carInfo.memberInfo.memFormNo);
            tv_memArea.setText(carInfo.memberArea);
            // The license period shows as "start 到 end", with each date formatted on its own.
            tv_licenseTime.setText(DateUtils.formatMillis("yyyy年MM月dd日", carInfo.memberInfo.licenseTimeStart)
                    + " 到 "
                    + DateUtils.formatMillis("yyyy年MM月dd日", carInfo.memberInfo.licenseTimeEnd));
            tv_memAddress.setText(carInfo.memberInfo.address);
            tv_licenseno.setText(carInfo.memberInfo.licenseno);
            tv_contact.setText(carInfo.memberInfo.contact);
            tv_contactPhone.setText(carInfo.memberInfo.contactphone);
            tv_manager.setText(carInfo.memberInfo.manager);
            tv_managerPhone.setText(carInfo.memberInfo.managePhone);
            tv_safe.setText(carInfo.memberInfo.safer);
            tv_safePhone.setText(carInfo.memberInfo.safePhone);
        }

        if (carInfo.memberImgList != null && !carInfo.memberImgList.isEmpty()) {
            ll_memImgs.setVisibility(View.VISIBLE);
            for (KeyCarInfo.KeyCarImg img : carInfo.memberImgList) {
                ScaleImageView imageView = new ScaleImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(mContext)
                        .load(HttpFactory.getInstance(app).getService() + img.mediaThumbUrl)
                        .override(imgSize, imgSize)
                        .into(imageView);
                gl_carMem.addViewAtEnd(imageView);
            }
        } else {
            ll_memImgs.setVisibility(View.GONE);
        }

        if (carInfo.driverList != null && !carInfo.driverList.isEmpty()) {
            showDrivers(carInfo.driverList, imgSize);
        } else {
            ll_drivers.setVisibility(View.GONE);
        }

    }

    /**
     * Joins the company form number and the vehicle self number with no separator, skipping
     * whichever is null; for example, "A12" and "007" give "A12007", and two nulls give an empty
     * string.
     */
    private String buildSerialNo(KeyCarInfo carInfo) {
        StringBuilder builder = new StringBuilder();
        if (carInfo.memberInfo != null && carInfo.memberInfo.memFormNo != null) {
            builder.append(carInfo.memberInfo.memFormNo);
        }
        if (carInfo.vehicle != null && carInfo.vehicle.selfNo != null) {
            builder.append(carInfo.vehicle.selfNo);
        }
        return builder.toString();
    }

    /**
     * Rebuilds ll_remarks from scratch, with one inflated row per remark that shows only its
     * content text.
     */
    private void showRemarks(List<KeyCarInfo.CarRemark> carRemarks) {
        ll_remarks.removeAllViews();
        for (KeyCarInfo.CarRemark remark : carRemarks) {
            View view = mInflater.inflate(R.layout.activity_keycar_remark, ll_remarks, false);
            TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
            tv_content.setText(remark.content);
            ll_remarks.addView(view);
        }
    }

    /**
     * Builds one inflated row per driver after clearing the container, so it holds only the
     * current list. Each row gets its own photo grid, a preview listener bound to that driver's
     * image list, and its own collapse toggle, all captured through final locals so rows share no
     * state.
     */
    private void showDrivers(List<KeyCarInfo.Driver> drivers, int imgSize) {
        ll_drivers.removeAllViews();
        for (final KeyCarInfo.Driver driver : drivers) {
            final View itemView = mInflater.inflate(R.layout.activity_keycar_driver, ll_drivers, false);
            final TextView tv_driverName = (TextView) itemView.findViewById(R.id.tv_driverName);
            final TextView tv_driverSex = (TextView) itemView.findViewById(R.id.tv_driverSex);
            final LinearLayout ll_driverImgs = (LinearLayout) itemView.findViewById(R.id.ll_driverImgs);
            final GridLayout drv_imgs = (GridLayout) itemView.findViewById(R.id.gl_driverImgs);
            TextView tv_driverCode = (TextView) itemView.findViewById(R.id.tv_driverCode);
            TextView tv_driverType = (TextView) itemView.findViewById(R.id.tv_driverType);
            if (driver.driverImgList != null && !driver.driverImgList.isEmpty()) {
                ll_driverImgs.setVisibility(View.VISIBLE);
                drv_imgs.setOnItemClickListener(new GridLayout.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        KeycarPhotoPreviewActivity.start(mContext, (ArrayList) driver.driverImgList, position);
                    }
                });
                for (KeyCarInfo.KeyCarImg img : driver.driverImgList) {
                    ScaleImageView imageView = new ScaleImageView(mContext);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(mContext)
                            .load(HttpFactory.getInstance(app).getService() + img.mediaThumbUrl)
                            .override(imgSize, imgSize)
                            .into(imageView);
                    drv_imgs.addViewAtEnd(imageView);
                }
            } else {
                ll_driverImgs.setVisibility(View.GONE);
            }
            final View iv_drivers_M = itemView.findViewById(R.id.iv_driverM);
            final View ll_drivers_M = itemView.findViewById(R.id.ll_driversM);
            final View dash_driver = itemView.findViewById(R.id.dash_driver);
            // Same collapse rule as the page sections, limited to this driver's row.
            iv_drivers_M.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isShow = ll_drivers_M.getVisibility() == View.VISIBLE;
                    ll_drivers_M.setVisibility(isShow ? View.GONE : View.VISIBLE);
                    dash_driver.setVisibility(isShow ? View.VISIBLE : View.GONE);
                    iv_drivers_M.setSelected(!isShow);
                }
            });

            TextView tv_invalidDate = (TextView) itemView.findViewById(R.id.tv_invalidDate);
            TextView tv_certificatDate = (TextView) itemView.findViewById(R.id.tv_certificatDate);
            TextView tv_driverLicence = (TextView) itemView.findViewById(R.id.tv_driverLicence);
            TextView tv_licenceInvalidTime = (TextView) itemView.findViewById(R.id.tv_licenceInvalidTime);
            TextView tv_driverTelephone = (TextView) itemView.findViewById(R.id.tv_driverTelephone);
            TextView tv_driverAddress = (TextView) itemView.findViewById(R.id.tv_driverAddress);
            tv_driverName.setText(driver.driverName);
            tv_driverSex.setText(sexName(driver.sex));
            // The driver code and licence number are masked the same way as the vehicle's driver
            // card.
            tv_driverCode.setText(maskDvrCard(driver.driverCode));
            tv_driverType.setText(driver.drivingType);
            tv_invalidDate.setText(DateUtils.formatMillis("yyyy年MM月dd日", driver.invalidDate));
            tv_certificatDate.setText(DateUtils.formatMillis("yyyy年MM月dd日", driver.certificationDate));
            tv_driverLicence.setText(maskDvrCard(driver.driverLicence));
            tv_licenceInvalidTime.setText(DateUtils.formatMillis("yyyy年MM月dd日", driver.licenceInvalidTime));
            tv_driverTelephone.setText(driver.telephone);
            tv_driverAddress.setText(driver.address);
            ll_drivers.addView(itemView);
        }
    }

    /**
     * Stars out six characters from index 10. A null value, or one shorter than 10 characters,
     * comes back unchanged. An 18-character number keeps its length, with positions 10–15 starred.
     * Because StringBuilder.replace clamps the end to the length, a value of 10–15 characters has
     * everything from index 10 onward replaced by the six stars.
     */
    private String maskDvrCard(String dvrcard) {
        if (dvrcard == null || dvrcard.length() < 10) {
            return dvrcard;
        }
        final StringBuilder builder = new StringBuilder(dvrcard);
        builder.replace(10, 16, "******");
        return builder.toString();
    }


    /**
     * Acts only on an OK result that carries data and arrives after a load has succeeded; for
     * REQUEST_EDIT it reads the extras keyCarImg, carHopper and isReplace.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || keyCarInfo == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_EDIT:
                KeyCarInfo.KeyCarImg keyCarImg = (KeyCarInfo.KeyCarImg) data.getSerializableExtra("keyCarImg");
                String carHopper = data.getStringExtra("carHopper");
                boolean isReplace = data.getBooleanExtra("isReplace", false);
                if (keyCarInfo.vehicle != null) {
                    // The new hopper text is stored even when empty, but the label is only
                    // rewritten for non-empty text, so an empty value leaves the previous label
                    // showing.
                    keyCarInfo.vehicle.carriageOutsideH = carHopper;
                    if (!TextUtils.isEmpty(keyCarInfo.vehicle.carriageOutsideH)) {
                        tv_carHopper.setText(getString(R.string.carHopperInfo, keyCarInfo.vehicle.carriageOutsideH));
                    }
                }
                // Photos are rebuilt only when the edit screen reports a replacement.
                if (isReplace) {
                    updateCarImages(keyCarImg);
                }
                break;
        }
    }

    /**
     * Drops the first image whose resType is "40" and appends the returned image if it has an id;
     * a returned image without an id means the old one is removed and nothing is added. It then
     * recycles the grid and re-adds every image, reusing cached views that are ScaleImageViews.
     * Unlike bindCarInfo, these loads set no override size.
     */
    private void updateCarImages(KeyCarInfo.KeyCarImg keyCarImg) {
        if (keyCarInfo.vehicleImgList != null) {
            KeyCarInfo.KeyCarImg targetImg = null;
            for (KeyCarInfo.KeyCarImg img : keyCarInfo.vehicleImgList) {
                if ("40".equals(img.resType)) {
                    targetImg = img;
                    break;
                }
            }
            if (targetImg != null) keyCarInfo.vehicleImgList.remove(targetImg);
        }
        if (keyCarImg != null && keyCarImg.id != null) {
            if (keyCarInfo.vehicleImgList == null) keyCarInfo.vehicleImgList = new ArrayList<>();
            keyCarInfo.vehicleImgList.add(keyCarImg);
        }
        gl_carInfo.recycleAllViews();
        if (keyCarInfo.vehicleImgList != null && !keyCarInfo.vehicleImgList.isEmpty()) {
            ll_carImgs.setVisibility(View.VISIBLE);
            ScaleImageView imageView;
            for (KeyCarInfo.KeyCarImg img : keyCarInfo.vehicleImgList) {
                View view = gl_carInfo.getCacheView();
                if (view instanceof ScaleImageView) {
                    imageView = (ScaleImageView) view;
                } else {
                    imageView = new ScaleImageView(mContext);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                Glide.with(mContext)
                        .load(HttpFactory.getInstance(app).getService() + img.mediaThumbUrl)
                        .into(imageView);
                gl_carInfo.addViewAtEnd(imageView);
            }
        } else {
            ll_carImgs.setVisibility(View.GONE);
        }
    }

    /**
     * Maps type codes to vehicle category names: 1 is an earthwork truck, 2 a cement tanker, and 3
     * a sand-and-gravel truck. Any other code yields an empty string.
     */
    private static String carTypeName(int type) {
        switch (type) {
            case 1:
                return "土方车";
            case 2:
                return "水泥罐车";
            case 3:
                return "砂石子车";
        }
        return "";
    }

    /**
     * 2 maps to female; every other value, including 0, maps to male.
     */
    private static String sexName(int sex) {
        switch (sex) {
            case 2:
                return "女";
            default:
                return "男";
        }
    }
}
