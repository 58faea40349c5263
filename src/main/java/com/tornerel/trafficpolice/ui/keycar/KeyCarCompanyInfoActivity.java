/*
 * Shows the company (member) part of a KeyCarInfo passed as an intent extra. initData reads it,
 * then initAfterViews hides the loading view, shows the content and calls showMemberInfo once to
 * fill the text fields and a photo grid. Tapping a grid photo opens a preview over memberImgList
 * at that index, and onClick handles only the back button.
 */
package com.tornerel.trafficpolice.ui.keycar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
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
 * 单位信息
 */
@PageConfig(order = R.layout.base_actionbar, priority = R.layout.activity_keycar_company_info)
public class KeyCarCompanyInfoActivity extends BaseToolbarActivity {
    /**
     * A null info returns without launching; the "keyCarInfo" key must match the one initData
     * reads with getSerializableExtra.
     */
    public static void start(Context context, KeyCarInfo info) {
        if (info == null) return;
        Intent intent = new Intent(context, KeyCarCompanyInfoActivity.class);
        intent.putExtra("keyCarInfo", info);
        context.startActivity(intent);
    }

    @FieldOption(required = true)
    private View iv_return;

    @FieldOption
    private TextView tv_title;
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
    private LoadingView mLoadingView;

    @FieldOption(required = true)
    private View iv_carMemM;
    @FieldOption
    private View ll_carMemM;

    @FieldOption
    private View ll_memImgs;

    @FieldOption
    private GridLayout gl_carMem;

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
    private View dash_men;
    @FieldOption
    private View sv_root;


    /**
     * Read once in initData and possibly null; both showMemberInfo and the grid listener check for
     * that.
     */
    private KeyCarInfo keyCarInfo;

    @Override
    protected void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        keyCarInfo = (KeyCarInfo) intent.getSerializableExtra("keyCarInfo");
    }

    @Override
    protected void bindViews(View mRootView) {
        gl_carMem.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The grid position is used as the index into memberImgList, which holds because
                // showMemberInfo adds one view per entry in list order.
                if (keyCarInfo == null ||
                        keyCarInfo.memberImgList == null ||
                        keyCarInfo.memberImgList.isEmpty()) return;

                // The cast requires memberImgList to be an ArrayList at runtime, otherwise it
                // throws ClassCastException.
                KeycarPhotoPreviewActivity.start(KeyCarCompanyInfoActivity.this.mContext, (ArrayList<KeyCarInfo
                        .KeyCarImg>) keyCarInfo.memberImgList, position);
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.carMemberInfo);
        // The content is shown straight away, since all data comes from the intent and nothing is
        // loaded over the network here.
        mLoadingView.setVisibility(View.INVISIBLE);
        sv_root.setVisibility(View.VISIBLE);
        showMemberInfo(keyCarInfo);
    }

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void showMemberInfo(KeyCarInfo keyCarInfo) {
        int imageSize;
        // Half the root width is used for thumbnails, falling back to 200 when that half is 0, as
        // when the view has not been laid out yet. For example, a width of 720 gives 360 and a
        // width of 0 gives 200.
        if (sv_root.getWidth() / 2 == 0) {
            imageSize = 200;
        } else {
            imageSize = sv_root.getWidth() / 2;
        }
        // With no model nothing is filled, and the image section keeps its layout default
        // visibility.
        if (keyCarInfo == null) return;
        if (keyCarInfo.memberInfo != null) {
            tv_memName.setText(keyCarInfo.memberInfo.name);
            tv_memType.setText(getMemberTypeName(keyCarInfo.memberInfo.memtype));
            tv_memFormNo.setText(keyCarInfo.memberInfo.memFormNo);
            // memberArea is read from KeyCarInfo itself, but it is only shown when memberInfo is
            // non-null because it sits inside this block.
            tv_memArea.setText(keyCarInfo.memberArea);
            // The start and end of the licence period are formatted with the same pattern and
            // joined into one line with a separator.
            tv_licenseTime.setText(DateUtils.formatMillis("yyyy年MM月dd日", keyCarInfo.memberInfo.licenseTimeStart)
                    + " 到 " + DateUtils.formatMillis("yyyy年MM月dd日", keyCarInfo.memberInfo.licenseTimeEnd));
            tv_memAddress.setText(keyCarInfo.memberInfo.address);
            tv_licenseno.setText(keyCarInfo.memberInfo.licenseno);
            tv_contact.setText(keyCarInfo.memberInfo.contact);
            tv_contactPhone.setText(keyCarInfo.memberInfo.contactphone);
            tv_manager.setText(keyCarInfo.memberInfo.manager);
            tv_managerPhone.setText(keyCarInfo.memberInfo.managePhone);
            tv_safe.setText(keyCarInfo.memberInfo.safer);
            tv_safePhone.setText(keyCarInfo.memberInfo.safePhone);
        }
        // Images are appended without clearing the grid first, which works here because
        // showMemberInfo runs only from initAfterViews; the URL is the service base string plus
        // mediaThumbUrl.
        if (keyCarInfo.memberImgList != null && !keyCarInfo.memberImgList.isEmpty()) {
            ll_memImgs.setVisibility(View.VISIBLE);
            for (KeyCarInfo.KeyCarImg carImg : keyCarInfo.memberImgList) {
                ScaleImageView imageView = new ScaleImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(mContext)
                        .load(HttpFactory.getInstance(app)
                                .getService()
                                + carImg.mediaThumbUrl)
                        .override(imageSize, imageSize)
                        .into(imageView);
                gl_carMem.addViewAtEnd(imageView);
            }
        } else {
            ll_memImgs.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }

    }

    /**
     * Codes 1, 2 and 3 map to the same three fixed labels used for vehicle types; any other code
     * gives an empty string.
     */
    private static String getMemberTypeName(int memberType) {
        String memberTypeName;
        switch (memberType) {
            case 1:
                memberTypeName = "土方车";
                break;
            case 2:
                memberTypeName = "水泥砼车";
                break;
            case 3:
                memberTypeName = "砂石子车";
                break;
            default:
                memberTypeName = "";
                break;
        }
        return memberTypeName;
    }
}
