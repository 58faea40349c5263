/*
 * Shows the detail page for one key vehicle, taking the KeyCarInfo from the hosting activity's
 * Intent when it is there and otherwise fetching it through VehicleService, by QR code when type
 * is 0 and by plate number for any other type. The fetched or passed object is kept in keyCarInfo
 * and is the shared state read by the display code, the click handlers and the edit result.
 * showKeyCarInfo fills the text views and calls showDrivers to build one inflated row per driver,
 * each with a thumbnail grid. The edit button opens CarHopperEditActivity with REQUEST_EDIT, and
 * onActivityResult writes the returned carriage height back into keyCarInfo and its label.
 */
package com.tornerel.trafficpolice.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.VehicleService;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.CarHopperEditActivity;
import com.tornerel.trafficpolice.ui.KeycarPhotoPreviewActivity;
import com.tornerel.trafficpolice.ui.keycar.KeyCarCarInfoActivity;
import com.tornerel.trafficpolice.ui.keycar.KeyCarCompanyInfoActivity;
import com.tornerel.trafficpolice.ui.keycar.KeyCarDriverInfoActivity;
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
 * des :重点车辆页面
 *
 */
public class KeyCarFragment extends BaseFragment{
    /**
     * Request code given to CarHopperEditActivity and matched again in onActivityResult; both
     * sides must use this same value.
     */
    public static final int REQUEST_EDIT = 3;
    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption(required = true)
    public View tv_edit;
    @FieldOption
    private View sv_root;
    @FieldOption
    private TextView tv_carType;
    @FieldOption
    private TextView tv_plateNum;
    @FieldOption
    private TextView tv_jingg;
    @FieldOption
    private TextView tv_memName;
    @FieldOption
    private TextView tv_memType;
    @FieldOption
    private TextView tv_net;
    @FieldOption
    private TextView tv_operate;
    @FieldOption
    private TextView tv_pay;
    @FieldOption
    private TextView tv_carHopper;
    @FieldOption(required = true)
    private TextView btn_car_info;
    @FieldOption(required = true)
    private TextView btn_company_info;
    @FieldOption
    private LinearLayout ll_drivers;
    @FieldOption(required = true)
    private LinearLayout ll_car_info;
    @FieldOption(required = true)
    private LinearLayout ll_company_infos;
    /**
     * Null until it comes from the Intent or from a successful response; onClick and
     * onActivityResult do nothing that needs it while it is null.
     */
    private KeyCarInfo keyCarInfo;
    /**
     * Holds a QR code or a plate number, and type decides which of the two lookups receives it.
     */
    private String qrCodeOrPlateN;
    /**
     * Stays 0, which selects the QR-code lookup, when the Intent has no "type" extra; any other
     * value selects the plate-number lookup.
     */
    private int type = 0;
    private VehicleService service;
    /**
     * The in-flight detail request, kept so it can be cancelled on reload and in onDestroy.
     */
    private Subscription subscription;

    public static KeyCarFragment newInstance() {
        return new KeyCarFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_keycar;
    }

    @Override
    protected void initData(Bundle saveInstanceState) {
        // A non-null keyCarInfo read from the Intent here is what initView checks so it can skip
        // the network request.
        service = HttpFactory.getInstance(app).create(VehicleService.class);
        qrCodeOrPlateN = getActivity().getIntent().getStringExtra("qrCodeOrPlateN");
        type = getActivity().getIntent().getIntExtra("type",type);
        keyCarInfo = (KeyCarInfo) getActivity().getIntent().getSerializableExtra("keyCarInfo");
    }

    @Override
    protected void initView(View view) {
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry reloads only when the network check passes; otherwise the loading view
                // keeps its current state.
                if(checkNetwork()) {
                    mLoadingView.showLoading();
                    loadKeyCarInfo();
                }
            }
        });
        // Three starting paths: passed-in data is shown at once, a network connection triggers a
        // fetch, and no connection shows the error state.
        if (keyCarInfo != null) {
            mLoadingView.setVisibility(View.INVISIBLE);
            sv_root.setVisibility(View.VISIBLE);
            showKeyCarInfo(keyCarInfo);
        } else if(checkNetwork()) {
            loadKeyCarInfo();
        } else {
            mLoadingView.showError();
        }
    }

    /**
     * 查找类型为40的车辆图片
     * @return img
     */
    private KeyCarInfo.KeyCarImg findVehicleImg() {
        // Returns the first image whose resType is "40", or null when there is no data, no list or
        // no match; the result is sent to the edit screen.
        if (keyCarInfo != null && keyCarInfo.vehicleImgList != null) {
            for (KeyCarInfo.KeyCarImg img : keyCarInfo.vehicleImgList) {
                if ("40".equals(img.resType)) {
                    return img;
                }
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void loadKeyCarInfo() {
        // The field is overwritten just below, so the earlier request must be handed to
        // unsubscribe() first or its reference is lost.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Requests run on the IO scheduler and callbacks come back on the main thread, so onNext
        // and onError can touch views directly.
        subscription = (type == 0 ?
                service.getDetailByQrCode(qrCodeOrPlateN) : service.getDetailByPlateNo(qrCodeOrPlateN))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<KeyCarInfo>>() {
                    @Override
                    public void onNext(HttpResult<KeyCarInfo> result) {
                        // A null result shows the error state; code 0 with data stores and shows
                        // it; any other code, or null data, shows the server message and the empty
                        // state.
                        if (result != null) {
                            mLoadingView.setVisibility(View.INVISIBLE);
                            if (result.code == 0 && result.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                keyCarInfo = result.data;
                                showKeyCarInfo(result.data);
                            } else {
                                showToast(result.msg);
                                mLoadingView.showEmpty();
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e);
                        mLoadingView.showError();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    private void showKeyCarInfo(KeyCarInfo keyCarInfo) {
        // Computes half the root width for the driver thumbnails; before layout the width is 0, so
        // 100 is used instead, e.g. 1080 gives 540 and 0 or 1 gives 100.
        int width = sv_root.getWidth()/2 == 0 ? 100 : sv_root.getWidth()/2;
        if (keyCarInfo == null) {
            return;
        }
        if (keyCarInfo.vehicle != null) {
            tv_plateNum.setText(keyCarInfo.vehicle.plateno);
            String jingg = buildPlateText(keyCarInfo);
            tv_jingg.setText(jingg);
            tv_carType.setText(vehicleTypeName(keyCarInfo.vehicle.carType));
            if (!TextUtils.isEmpty(keyCarInfo.vehicle.carriageOutsideH)) {
                tv_carHopper.setText(getString(R.string.carHopperInfo,keyCarInfo.vehicle.carriageOutsideH));
            }
            // The edit entry is visible only when isReportEdit is exactly 1.
            tv_edit.setVisibility(keyCarInfo.isReportEdit == 1 ? View.VISIBLE : View.INVISIBLE);
        }
        if (keyCarInfo.memberInfo != null) {
            tv_memName.setText(keyCarInfo.memberInfo.name);
            tv_memType.setText(vehicleTypeName(keyCarInfo.memberInfo.memtype));
        }
        // A null or empty driver list hides the whole drivers section rather than leaving an empty
        // container.
        if (keyCarInfo.driverList == null || keyCarInfo.driverList.isEmpty()) {
            ll_drivers.setVisibility(View.GONE);
        } else {
            showDrivers(keyCarInfo.driverList,width);
        }
        // isBindGps of 0 shows the unbound label whatever isOnline says; only bound vehicles show
        // the online or offline label.
        if (keyCarInfo.isBindGps == 0) {
            tv_net.setText(getString(R.string.un_bind));
        } else if (keyCarInfo.isOnline) {
            tv_net.setText(getString(R.string.online));
        } else {
            tv_net.setText(getString(R.string.un_online));
        }
        if (keyCarInfo.vehicle != null) {
            tv_operate.setText(keyCarInfo.vehicle.status);
            // isPay of 0 picks one status string; every other value shows the paid label.
            if (keyCarInfo.vehicle.isPay == 0) {
                tv_pay.setText(getString(R.string.parking_status_3));
            } else {
                tv_pay.setText(getString(R.string.pay));
            }
        }
    }

    /**
     * Joins memFormNo and selfNo with no separator and skips either one when it is null, e.g. "A1"
     * and "23" give "A123", and both missing give "".
     */
    private String buildPlateText(KeyCarInfo keyCarInfo) {
        StringBuilder builder = new StringBuilder();
        if (keyCarInfo.memberInfo != null && keyCarInfo.memberInfo.memFormNo != null) {
            builder.append(keyCarInfo.memberInfo.memFormNo);
        }
        if (keyCarInfo.vehicle != null && keyCarInfo.vehicle.selfNo != null) {
            builder.append(keyCarInfo.vehicle.selfNo);
        }
        return builder.toString();
    }

    private void showDrivers(List<KeyCarInfo.Driver> drivers,final int width) {
        // Cleared first so a second call replaces the driver rows instead of adding to them.
        ll_drivers.removeAllViews();
        for (final KeyCarInfo.Driver driver : drivers) {
            // Inflated with attachToRoot false so the row picks up the container's layout params
            // but is only added once it is filled in.
            View view = mInflater.inflate(R.layout.item_keycar_driver,ll_drivers,false);
            TextView tv_driverName = (TextView) view.findViewById(R.id.tv_driverName);
            LinearLayout ll_driverImgs = (LinearLayout) view.findViewById(R.id.ll_driverImgs);
            LinearLayout ll_driver_info = (LinearLayout) view.findViewById(R.id.ll_driver_info);
            GridLayout gl_driverImgs = (GridLayout) view.findViewById(R.id.gl_driverImgs);
            TextView tv_driverCode = (TextView) view.findViewById(R.id.tv_driverCode);
            TextView tv_driverType = (TextView) view.findViewById(R.id.tv_driverType);
            if (driver.driverImgList != null && !driver.driverImgList.isEmpty()) {
                ll_driverImgs.setVisibility(View.VISIBLE);
                // A tap opens the preview with the driver's whole image list and the tapped index;
                // the list is cast to ArrayList, so it must be one at runtime.
                gl_driverImgs.setOnItemClickListener(new GridLayout.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        KeycarPhotoPreviewActivity.start(mContext,
                                (ArrayList<KeyCarInfo.KeyCarImg>) driver.driverImgList,
                                position);
                    }
                });
                for (KeyCarInfo.KeyCarImg img : driver.driverImgList) {
                    ScaleImageView imageView = new ScaleImageView(mContext);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The image URL is the service base address plus the relative mediaThumbUrl,
                    // loaded at width × width so each thumbnail is square.
                    Glide.with(mContext)
                            .load(HttpFactory.getInstance(app).getService() + img.mediaThumbUrl)
                            .override(width,width)
                            .into(imageView);
                    gl_driverImgs.addViewAtEnd(imageView);
                }
            } else {
                ll_driverImgs.setVisibility(View.GONE);
            }
            ll_driver_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyCarDriverInfoActivity.start(getActivity(),driver);
                }
            });
            tv_driverName.setText(driver.driverName);
            tv_driverCode.setText(maskDriverCode(driver.driverCode));
            tv_driverType.setText(driver.drivingType);
            ll_drivers.addView(view);
        }
    }

    /**
     * Codes that are null or shorter than 10 characters come back unchanged; otherwise characters
     * 10 to 15 become six asterisks, so an 18-character code keeps its length and its first 10 and
     * last 2 characters.
     */
    private String maskDriverCode(String driverCode) {
        if (driverCode == null || driverCode.length() < 10) {
            return driverCode;
        }
        StringBuilder builder = new StringBuilder(driverCode);
        return builder.replace(10, 16, "******").toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, missing result data or a detail not yet loaded leaves the screen
        // unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (keyCarInfo == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_EDIT:
                KeyCarInfo.KeyCarImg keyCarImg = (KeyCarInfo.KeyCarImg) data.getSerializableExtra("keyCarImg");
                String carHopper = data.getStringExtra("carHopper");
                boolean isReplace = data.getBooleanExtra("isReplace",false);
                if (keyCarInfo.vehicle != null) {
                    // The stored height is replaced even when the returned value is null or empty,
                    // but the label is rewritten only for a non-empty value.
                    keyCarInfo.vehicle.carriageOutsideH = carHopper;
                    if (!TextUtils.isEmpty(keyCarInfo.vehicle.carriageOutsideH)) {
                        tv_carHopper.setText(getString(R.string.carHopperInfo, keyCarInfo.vehicle.carriageOutsideH));
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the editor only when a vehicle is loaded, passing its id, current carriage
            // height and the image found by findVehicleImg.
            case R.id.tv_edit:
                if (keyCarInfo != null && keyCarInfo.vehicle != null) {
                    String carHopper = keyCarInfo.vehicle != null ? keyCarInfo.vehicle.carriageOutsideH : null;
                    KeyCarInfo.KeyCarImg keyCarImg = findVehicleImg();
                    CarHopperEditActivity.start(mContext, keyCarInfo.vehicle.vehicleid, carHopper, keyCarImg,REQUEST_EDIT);
                }
                break;
            case R.id.ll_company_infos:
                KeyCarCompanyInfoActivity.start(getActivity(),keyCarInfo);
                break;
            case R.id.ll_car_info:
                KeyCarCarInfoActivity.start(getActivity(), keyCarInfo);
                break;
            default:
                break;
        }
    }

    /**
     * Maps codes 1 to 3 to fixed type labels and every other code to an empty string; it is also
     * used for the member type.
     */
    private static String vehicleTypeName(int carType) {
        switch (carType) {
            case 1:
                return "土方车";
            case 2:
                return "水泥砼车";
            case 3:
                return "砂石子车";
        }
        return "";
    }

    /**
     * Returns one label for 2 and the other for every other value, including 0.
     */
    private static String genderText(int sex) {
        if (sex == 2) {
            return "女";
        } else {
            return "男";
        }
    }
}
