/*
 * Shows one driver's details from a KeyCarInfo.Driver handed over in the launching Intent. start
 * puts the driver under the "driver" extra, initData reads it back into the driver field, and
 * initAfterViews sets the title and calls showDriverInfo, which fills a grid of thumbnails and the
 * text fields. The driver field is the only state these steps share, so initData must have run
 * before initAfterViews or showDriverInfo would dereference null. Tapping a thumbnail opens
 * KeycarPhotoPreviewActivity at that index, and the return view closes the page.
 */
package com.tornerel.trafficpolice.ui.keycar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.ui.KeycarPhotoPreviewActivity;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ScaleImageView;

import app.util.DateUtils;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

/**
 * 司机详情
 *
 */
@PageConfig(priority = R.layout.activity_keycar_driver_info, order = R.layout.base_actionbar)
public class KeyCarDriverInfoActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private View sv_root;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private GridLayout gl_driverImgs;
    @FieldOption
    private LinearLayout ll_driverImgs;
    @FieldOption
    private LoadingView mLoadingView;
    //司机信息
    @FieldOption
    private TextView tv_driverName;
    @FieldOption
    private TextView tv_driverSex;
    @FieldOption
    private TextView tv_driverCode;
    @FieldOption
    private TextView tv_driverType;
    @FieldOption
    private TextView tv_invalidDate;
    @FieldOption
    private TextView tv_certificatDate;
    @FieldOption
    private TextView tv_driverLicence;
    @FieldOption
    private TextView tv_licenceInvalidTime;
    @FieldOption
    private TextView tv_driverTelephone;
    @FieldOption
    private TextView tv_driverAddress;

    //数据
    private KeyCarInfo.Driver driver;

    /**
     * A null driver is ignored and nothing is launched; otherwise the driver travels as a
     * Serializable extra under the same "driver" key that initData reads.
     */
    public static void start(Context ctx, KeyCarInfo.Driver driver) {
        if (driver == null) return;
        Intent i = new Intent(ctx, KeyCarDriverInfoActivity.class);
        i.putExtra("driver", driver);
        ctx.startActivity(i);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        this.driver = (KeyCarInfo.Driver) getIntent().getSerializableExtra("driver");
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.driverInfo);
        showDriverInfo();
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
    protected void bindViews(View rootView) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 展示司机信息
     */
    private void showDriverInfo() {
        //展示图片
        int w = (sv_root.getWidth() / 2);
        // sv_root reports a width of 0 before it has been laid out, so the size falls back to 200;
        // once measured, a width of 1080 gives 540, and each thumbnail is requested at w by w.
        w = w == 0 ? 200 : w;
        gl_driverImgs.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The raw cast requires driverImgList to be an ArrayList at runtime; the clicked
                // position indexes that same list because thumbnails are added below in list
                // order.
                KeycarPhotoPreviewActivity.start(mContext, (ArrayList) (driver.driverImgList), position);
            }
        });

        for (KeyCarInfo.KeyCarImg driverImg : driver.driverImgList) {
            ScaleImageView iv_img = new ScaleImageView(mContext);
            iv_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each image address is the string from getService() followed by the thumbnail path,
            // and CENTER_CROP fills the square cell.
            Glide.with(mContext).load(HttpFactory.getInstance(app).getService() + driverImg
                    .mediaThumbUrl).override(w,w).into(iv_img);
            gl_driverImgs.addViewAtEnd(iv_img);
        }
        tv_driverName.setText(driver.driverName);
        tv_driverSex.setText(genderText(driver.sex));
        // The ID number and the licence number both pass through maskDriverCode; telephone and
        // address are shown unmasked.
        tv_driverCode.setText(maskDriverCode(driver.driverCode));
        tv_driverType.setText(driver.drivingType);
        // All three dates use the same year-month-day pattern with Chinese unit characters.
        tv_invalidDate.setText(DateUtils.formatMillis("yyyy年MM月dd日", driver.invalidDate));
        tv_certificatDate.setText(DateUtils.formatMillis("yyyy年MM月dd日", driver.certificationDate));
        tv_driverLicence.setText(maskDriverCode(driver.driverLicence));
        tv_licenceInvalidTime.setText(DateUtils.formatMillis("yyyy年MM月dd日", driver.licenceInvalidTime));
        tv_driverTelephone.setText(driver.telephone);
        tv_driverAddress.setText(driver.address);
    }

    //编号第11-16位以*号隐藏
    private String maskDriverCode(String idCard) {
        // Null and strings shorter than 10 characters are returned unchanged. For an 18-character
        // number, indexes 10 to 15 become six asterisks, keeping the first 10 and the last 2
        // characters. StringBuilder.replace clamps the end to the length, so a 12-character input
        // becomes its first 10 characters followed by six asterisks.
        if (idCard == null || idCard.length() < 10) {
            return idCard;
        }
        StringBuilder sb = new StringBuilder(idCard);
        sb.replace(10, 16, "******");
        return sb.toString();
    }

    private static String genderText(int sex) {
        // Only the value 2 maps to 女; 1, 0 and any other code map to 男.
        return sex == 2 ? "女" : "男";
    }
}
