/*
 * Shows one key vehicle's details, taken from a KeyCarInfo passed in as an intent extra. initData
 * reads that object, and onStart fills the text fields and rebuilds the photo grid each time the
 * screen becomes visible. Tapping a grid photo opens a preview over the same image list. The edit
 * button, visible only when the record allows report editing, sends the hopper value and the first
 * photo whose resType is "40" to CarHopperEditActivity. onActivityResult writes the returned
 * hopper value and replacement photo back into the same keyCarInfo object, so later onStart passes
 * redraw the updated data.
 */
package com.tornerel.trafficpolice.ui.keycar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.ui.CarHopperEditActivity;
import com.tornerel.trafficpolice.ui.KeycarPhotoPreviewActivity;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ScaleImageView;

import app.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

/**
 * 车辆信息
 */
@PageConfig(order = R.layout.base_actionbar, priority = R.layout.activity_keycar_car_info)
public class KeyCarCarInfoActivity extends BaseToolbarActivity {
    private static final String TAG = "KeyCarCarInfoActivity";

    /**
     * Passed to CarHopperEditActivity.start and matched again in onActivityResult to recognise the
     * editor's result.
     */
    public static final int REQUEST_EDIT = 2;

    /**
     * A null info returns without launching, so the screen is never opened by this method without
     * data; the "keyCarInfo" key must match the one initData reads back with getSerializableExtra.
     */
    public static void start(Context context, KeyCarInfo info) {
        if (info == null) return;
        Intent intent = new Intent(context, KeyCarCarInfoActivity.class);
        intent.putExtra("keyCarInfo", info);
        context.startActivity(intent);
    }

    @FieldOption
    private LoadingView mLoadingView;

    @FieldOption(required = true)
    public View tv_edit;

    @FieldOption
    private TextView tv_jingg;
    @FieldOption
    private TextView tv_carType;

    @FieldOption
    private TextView tv_bussTime;
    @FieldOption
    private TextView tv_compTime;
    @FieldOption
    private TextView tv_inspectTime;

    @FieldOption
    private TextView tv_carRemark;

    @FieldOption
    private LinearLayout ll_remarks;


    @FieldOption
    private TextView tv_carState;

    @FieldOption
    private TextView tv_plateNum;

    @FieldOption
    private TextView tv_carHopper;

    @FieldOption
    private TextView tv_factoryno;
    @FieldOption
    private TextView tv_motorid;
    @FieldOption
    private TextView tv_descript;

    @FieldOption(required = true)
    private View iv_return;

    @FieldOption(required = true)
    private View iv_carInfoM;
    @FieldOption
    private View ll_carInfoM;

    @FieldOption
    private View ll_carImgs;
    @FieldOption
    private GridLayout gl_carInfo;

    @FieldOption
    private TextView tv_driver;
    @FieldOption
    private TextView tv_dvrcard;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_driverPhone;

    @FieldOption
    private View dash_car;
    @FieldOption
    private NestedScrollView sv_root;


    /**
     * The single model for the screen: onStart, the grid listener, onClick and onActivityResult
     * all read or modify this one instance, so edits returned by the editor survive later redraws.
     */
    private KeyCarInfo keyCarInfo;

    @Override
    protected void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Can be null if the activity was started without the extra; showCarInfo, the grid
        // listener, onClick and onActivityResult each check for that before using it.
        keyCarInfo = (KeyCarInfo) intent.getSerializableExtra("keyCarInfo");
    }


    @Override
    protected void bindViews(View mRootView) {
        // The position reported by the grid is used directly as an index into vehicleImgList,
        // which holds because showCarInfo and updateCarImages add one view per list entry in list
        // order.
        gl_carInfo.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (keyCarInfo == null ||
                        keyCarInfo.vehicleImgList == null ||
                        keyCarInfo.vehicleImgList.isEmpty()) return;
                // The cast needs vehicleImgList to be an ArrayList at runtime, otherwise it throws
                // ClassCastException; updateCarImages creates an ArrayList when it has to create
                // the list.
                KeycarPhotoPreviewActivity.start(KeyCarCarInfoActivity.this.mContext, (ArrayList<KeyCarInfo.KeyCarImg>)
                        keyCarInfo.vehicleImgList, position);
            }
        });
    }


    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.carInfo);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every onStart, not once, so the grid is cleared before the images are added.
        gl_carInfo.recycleAllViews();
        // Draws from the field; a null keyCarInfo makes showCarInfo return at once, leaving the
        // just-cleared grid empty.
        showCarInfo(keyCarInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: " + sv_root.getWidth());
    }

    @Override
    protected void onDestroy() {
        if (gl_carInfo != null) {
            // Releases the grid's views before the base class tears the activity down.
            gl_carInfo.recycleAllViews();
        }
        super.onDestroy();
    }

    /**
     * Text fields are filled only when vehicle is non-null, while the image section is handled
     * from vehicleImgList regardless of vehicle.
     */
    private void showCarInfo(KeyCarInfo keyCarInfo) {
        if (keyCarInfo == null) return;
        if (keyCarInfo.vehicle != null) {
            tv_plateNum.setText(keyCarInfo.vehicle.plateno);
            tv_jingg.setText(buildFormNoText(keyCarInfo));
            tv_carType.setText(getCarTypeName(keyCarInfo.vehicle.carType));
            // The three expiry dates are stored as millisecond values and shown with the same
            // year-month-day pattern.
            tv_inspectTime.setText(DateUtils.formatMillis("yyyy年MM月dd日", keyCarInfo.vehicle.inspectTimeEnd));
            tv_compTime.setText(DateUtils.formatMillis("yyyy年MM月dd日", keyCarInfo.vehicle.compInsuranceTimeEnd));
            tv_bussTime.setText(DateUtils.formatMillis("yyyy年MM月dd日", keyCarInfo.vehicle.bussInsuranceTimeEnd));

            tv_factoryno.setText(keyCarInfo.vehicle.factoryno);
            tv_motorid.setText(keyCarInfo.vehicle.motorid);
            tv_descript.setText(keyCarInfo.vehicle.description);

            tv_driver.setText(keyCarInfo.vehicle.driver);
            // The driver card number is displayed masked; see maskDvrCard for which characters are
            // hidden.
            tv_dvrcard.setText(maskDvrCard(keyCarInfo.vehicle.dvrcard));
            tv_driverPhone.setText(keyCarInfo.vehicle.drivermobile);

            // The hopper label is overwritten only for a non-empty value, so an empty value leaves
            // whatever text the label already has.
            if (!TextUtils.isEmpty(keyCarInfo.vehicle.carriageOutsideH)) {
                tv_carHopper.setText(getString(R.string.carHopperInfo, keyCarInfo.vehicle.carriageOutsideH));
            }

            if (!TextUtils.isEmpty(keyCarInfo.vehicle.status)) {
                tv_carState.setText(keyCarInfo.vehicle.status);
            }


            tv_carRemark.setText(keyCarInfo.vehicle.remark);

            // INVISIBLE keeps the button's space in the layout, and an invisible view gets no
            // clicks, so the tv_edit branch of onClick is reachable only when isReportEdit is 1.
            tv_edit.setVisibility(keyCarInfo.isReportEdit == 1 ? View
                    .VISIBLE : View.INVISIBLE);
        }

        // Thumbnails are decoded at half the scroll view's width, with 200 as a fallback when that
        // half is 0. For example, a width of 0 before layout gives 200, a width of 1080 gives 540,
        // and a width of 1 gives 1/2 = 0 and so 200.
        int imageSize;
        if (sv_root.getWidth() / 2 == 0) {
            imageSize = 200;
        } else {
            imageSize = sv_root.getWidth() / 2;
        }

        if (keyCarInfo.vehicleImgList != null && !keyCarInfo.vehicleImgList.isEmpty()) {
            ll_carImgs.setVisibility(View.VISIBLE);
            for (KeyCarInfo.KeyCarImg keyCarImg : keyCarInfo.vehicleImgList) {
                ScaleImageView imageView = new ScaleImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The thumbnail URL is the service base string followed by the image's
                // mediaThumbUrl, and override asks Glide for an imageSize-by-imageSize bitmap.
                Glide.with(mContext)
                        .load(
                                HttpFactory.getInstance(app)
                                        .getService()
                                        + keyCarImg.mediaThumbUrl)
                        .override(imageSize, imageSize)
                        .into(imageView);
                // Views are appended in list order, which the grid click listener relies on to map
                // positions back to vehicleImgList.
                gl_carInfo.addViewAtEnd(imageView);
            }
        } else {
            ll_carImgs.setVisibility(View.GONE);
        }
        if (keyCarInfo.vehicleRemarkList != null && !keyCarInfo.vehicleRemarkList.isEmpty()) {
            // remarks stay hidden
        }
        ll_remarks.setVisibility(View.GONE);
    }

    /**
     * Concatenates the member form number and the vehicle's selfNo, skipping whichever is null.
     * For example, "A12" and "07" give "A1207", and both null give an empty string.
     */
    private String buildFormNoText(KeyCarInfo keyCarInfo) {
        StringBuilder builder = new StringBuilder();
        if (keyCarInfo.memberInfo != null && keyCarInfo.memberInfo.memFormNo != null) {
            builder.append(keyCarInfo.memberInfo.memFormNo);
        }
        if (keyCarInfo.vehicle != null && keyCarInfo.vehicle.selfNo != null) {
            builder.append(keyCarInfo.vehicle.selfNo);
        }
        return builder.toString();
    }

    private void showRemarks(List<KeyCarInfo.CarRemark> carRemarks) {
        ll_remarks.removeAllViews();
        for (KeyCarInfo.CarRemark remark : carRemarks) {
            View itemView = mInflater.inflate(R.layout.activity_keycar_remark, ll_remarks, false);
            TextView tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            tv_content.setText(remark.content);
            ll_remarks.addView(itemView);
        }
    }

    /**
     * Values that are null or shorter than 10 characters come back unchanged. Otherwise characters
     * from index 10 up to 16 become six asterisks: an 18-character value keeps its first 10 and
     * last 2 characters. A 12-character value has only indices 10 and 11 replaced, because
     * StringBuilder.replace clamps the end to the length, so it grows to 16 characters.
     */
    private String maskDvrCard(String dvrcard) {
        if (dvrcard == null || dvrcard.length() < 10) return dvrcard;
        StringBuilder builder = new StringBuilder(dvrcard);
        builder.replace(10, 16, "******");
        return builder.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_edit:
                if (keyCarInfo != null && keyCarInfo.vehicle != null) {
                    String carHopper = keyCarInfo.vehicle != null ? keyCarInfo.vehicle.carriageOutsideH : null;
                    // May be null when no image has resType "40"; the editor receives it as is.
                    KeyCarInfo.KeyCarImg keyCarImg = findPhotoImg();
                    CarHopperEditActivity.start(mContext, keyCarInfo.vehicle.vehicleid, carHopper,
                            keyCarImg, REQUEST_EDIT);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled results, results without an intent, and the case where there is no
        // model to update.
        if (resultCode != RESULT_OK || data == null || keyCarInfo == null) return;

        if (requestCode == REQUEST_EDIT) {
            // The editor must return its values under the keys "keyCarImg", "carHopper" and
            // "isReplace"; a missing isReplace defaults to false, so the photos stay as they are.
            KeyCarInfo.KeyCarImg keyCarImg = (KeyCarInfo.KeyCarImg) data.getSerializableExtra("keyCarImg");
            String carHopper = data.getStringExtra("carHopper");

            boolean isReplace = data.getBooleanExtra("isReplace", false);
            if (keyCarInfo.vehicle != null) {
                // The returned value is stored even when empty or null, but the label is refreshed
                // only for non-empty text, so clearing the value leaves the label showing its
                // previous text.
                keyCarInfo.vehicle.carriageOutsideH = carHopper;

                if (!TextUtils.isEmpty(keyCarInfo.vehicle.carriageOutsideH)) {
                    tv_carHopper.setText(getString(R.string.carHopperInfo, keyCarInfo.vehicle.carriageOutsideH));
                }
            }

            if (isReplace) {
                updateCarImages(keyCarImg);
            }
        }
    }

    /**
     * Removes only the first image with resType "40", then appends the returned image if it has a
     * non-null id. A result without an id therefore just drops the old photo, and a null list is
     * created as an ArrayList before appending. The grid is then rebuilt from the updated list.
     */
    private void updateCarImages(KeyCarInfo.KeyCarImg keyCarImg) {
        if (keyCarInfo.vehicleImgList != null) {
            KeyCarInfo.KeyCarImg removeImg = null;
            for (KeyCarInfo.KeyCarImg car : keyCarInfo.vehicleImgList) {
                if ("40".equals(car.resType)) {
                    removeImg = car;
                    break;
                }
            }
            if (removeImg != null) {
                keyCarInfo.vehicleImgList.remove(removeImg);
            }
        }
        if (keyCarImg != null && keyCarImg.id != null) {
            if (keyCarInfo.vehicleImgList == null) {
                keyCarInfo.vehicleImgList = new ArrayList<>();
            }
            keyCarInfo.vehicleImgList.add(keyCarImg);
        }

        gl_carInfo.recycleAllViews();

        if (keyCarInfo.vehicleImgList != null && !keyCarInfo.vehicleImgList.isEmpty()) {
            ll_carImgs.setVisibility(View.VISIBLE);
            for (KeyCarInfo.KeyCarImg car : keyCarInfo.vehicleImgList) {
                // Reuses a recycled view from the grid when it is a ScaleImageView; a null or any
                // other view leads to a fresh one with the same crop setting.
                View cacheView = gl_carInfo.getCacheView();
                ScaleImageView imageView;
                if (cacheView instanceof ScaleImageView) {
                    imageView = (ScaleImageView) cacheView;
                } else {
                    imageView = new ScaleImageView(mContext);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                Glide.with(mContext)
                        .load(HttpFactory.getInstance(app).getService() + car.mediaThumbUrl)
                        .into(imageView);
                gl_carInfo.addViewAtEnd(imageView);
            }
        } else {
            ll_carImgs.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same first-match-on-"40" rule as updateCarImages, so the photo sent to the editor
     * is the one that a replacement result removes.
     */
    private KeyCarInfo.KeyCarImg findPhotoImg() {
        if (keyCarInfo != null && keyCarInfo.vehicleImgList != null) {
            for (KeyCarInfo.KeyCarImg car : keyCarInfo.vehicleImgList) {
                if ("40".equals(car.resType)) {
                    return car;
                }
            }
        }
        return null;
    }

    /**
     * Codes 1, 2 and 3 map to fixed vehicle type labels; any other code gives an empty string,
     * which blanks the field.
     */
    private static String getCarTypeName(int carType) {
        String carTypeName;
        switch (carType) {
            case 1:
                carTypeName = "土方车";
                break;
            case 2:
                carTypeName = "水泥砼车";
                break;
            case 3:
                carTypeName = "砂石子车";
                break;
            default:
                carTypeName = "";
                break;
        }
        return carTypeName;
    }
}
