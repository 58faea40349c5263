/*
 * Shows one accident record passed in through the arguments. The display has a grid of its photos,
 * text lines for cause, time, road, address, weather, road type, injured count and caller, and a
 * tabbed pager with one child page per entry in accidentList. The quick-entry flag hides the
 * road-type, injured-count and caller lines, and an insurance account hides the cause. initData
 * reads the record and flags, initView wires the listeners, and onViewCreated fills the content
 * but does nothing when no record was passed.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.FragmentListPagerAdapter2;

import app.api.AccidentService;

import app.util.DateUtils;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.bean.PicList;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.ScaleImageView;
import com.tornerel.trafficpolice.widget.WrapContentHeightViewPager;

import rx.Subscription;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

/**
 * 事故详情
 *
 */

public class AccidentDetailFragment extends BaseFragment {

    private AccidentService service;
    private Subscription subscription;

    @FieldOption
    private TextView tv_cause;
    @FieldOption
    private TextView tv_time;
    @FieldOption
    private TextView tv_location;
    @FieldOption
    private TextView tv_address;
    @FieldOption
    private TextView tv_weather;
    @FieldOption
    private TextView tv_person;
    @FieldOption(required = true)
    private TextView tv_total;
    @FieldOption(required = true)
    private TextView tv_handle;
    @FieldOption
    private View ll_bottom;
    @FieldOption
    private TextView tv_roadType;


    @FieldOption(required = true)
    private TextView tv_remark;
    @FieldOption
    private View rl_remark;
    @FieldOption
    private TextView tv_remarks;
    @FieldOption
    private TextView tv_remarkName;
    @FieldOption
    private TextView tv_remarkTime;
    @FieldOption(required = true)
    private TextView tv_update;

    private TextView tv;

    @FieldOption
    View tv_alarm1, v_alarm2;
    @FieldOption
    private TextView tv_alarm_phone, tv_alarm_name;

    /**
     * Deserialized from the "accidentDetail" argument; when it is null, the photo grid, text lines
     * and pager stay unfilled.
     */
    private AccidentDetail accidentDetail;

    /**
     * Pixel size from size_100dp, used as both the width and the height when each photo is loaded.
     */
    private int imageWidth;
    /**
     * Corner radius in pixels from size_03dp, applied after the center crop.
     */
    private int imgCornner;
    @FieldOption
    private GridLayout gl_photos;

    @FieldOption
    private WrapContentHeightViewPager vp_list;
    @FieldOption
    private TabLayout pager_tabs;
    /**
     * Read once from AccountManager; when true the cause line is always hidden.
     */
    private boolean isInsuranceAccount;
    /**
     * Hides the caller name, phone and their separator views in initView, and the road type and
     * injured count in showAccidentInfo. It is also passed to each child page.
     */
    private boolean isQuickEntry;


    /**
     * The record travels in the Bundle as a Serializable, with the flag stored beside it.
     */
    public static AccidentDetailFragment newInstance(AccidentDetail accidentDetail, boolean isQuickEntry) {
        Bundle args = new Bundle();
        args.putSerializable("accidentDetail", accidentDetail);
        args.putBoolean("isQuickEntry", isQuickEntry);
        AccidentDetailFragment fragment = new AccidentDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_accident_detail;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        isQuickEntry = getArguments().getBoolean("isQuickEntry");
        accidentDetail = (AccidentDetail) getArguments().getSerializable("accidentDetail");

        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);

        isInsuranceAccount = AccountManager.getInstance().isInsurance();

    }

    @Override
    protected void initView(View view) {
        if (isQuickEntry) {
            tv_alarm1.setVisibility(View.GONE);
            v_alarm2.setVisibility(View.GONE);

            tv_alarm_phone.setVisibility(View.GONE);
            tv_alarm_name.setVisibility(View.GONE);
        }
        view.setBackgroundColor(getCompatColor(R.color.white));

        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Taps are ignored when there are no photos to preview.
                if (accidentDetail == null || accidentDetail.picList == null || accidentDetail.picList.isEmpty())
                    return;

                // URLs are inserted at the front, which reverses picList, because showPhotos also
                // adds each view at the start of the grid. Both lists end up in the same order, so
                // the tapped position picks the matching URL. For picList [a, b, c] the grid shows
                // c, b, a and urlList is [c, b, a], so position 0 opens c.
                ArrayList<String> urlList = new ArrayList<>();
                for (PicList accidentPhoto : accidentDetail.picList) {
                    urlList.add(0, accidentPhoto.imgUrl);
                }
                PhotoPreviewActivity.launch(mContext, urlList, position, false);
            }
        });



        // Asks the pager's parent not to intercept touch events, so swipes reach the pager.
        vp_list.getParent().requestDisallowInterceptTouchEvent(true);
        vp_list.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // updateHeight is called with each newly selected page index, and once below with
                // 0 for the first page.
                vp_list.updateHeight(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        vp_list.updateHeight(0);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (accidentDetail == null) return;
        showPhotos();
        showAccidentInfo();

        setupViewPager();

    }

    private void setupViewPager() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        // One child page for each entry in accidentList; each page is given only its index and the
        // quick flag. An empty list gives no pages and no tabs.
        for (int i = 0; i < accidentDetail.accidentList.size(); i++) {
            fragments.add(AccidentDetailFragmentABC2.newInstance(isQuickEntry, i));
        }
        FragmentListPagerAdapter2 pagerAdapter = new FragmentListPagerAdapter2(getChildFragmentManager(), fragments);
        vp_list.setAdapter(pagerAdapter);
        // The tabs are created from the pager's adapter, one for each page.
        pager_tabs.setupWithViewPager(vp_list);
    }

    private void showPhotos() {
        if (accidentDetail.picList != null && !accidentDetail.picList.isEmpty()) {

            for (PicList accidentPhoto : accidentDetail.picList) {
                ScaleImageView imageView = new ScaleImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each photo is loaded at imageWidth by imageWidth, center-cropped and then given
                // rounded corners, with no animation.
                Glide.with(mContext)
                        .load(accidentPhoto.imgUrl)
                        .dontAnimate()
                        .override(imageWidth, imageWidth)
                        .transform(new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner))
                        .into(imageView);
                // Each view goes to the start of the grid, so the photos appear in reverse picList
                // order.
                gl_photos.addViewAtStart(imageView);
            }
        }
    }

    private void showAccidentInfo() {
        // Without the accident part, none of the text lines are filled.
        if (accidentDetail.accident == null) return;

        // The cause line shows only for a non-insurance account and only when causesName is
        // non-empty.
        if (!isInsuranceAccount && !TextUtils.isEmpty(accidentDetail.accident.causesName)) {
            tv_cause.setVisibility(View.VISIBLE);
            tv_cause.setText(getString(R.string.accidentCause3, accidentDetail.accident.causesName));
        } else {
            tv_cause.setVisibility(View.GONE);
        }

        tv_time.setText(getString(R.string.accidentTime2, DateUtils.formatDateTime(accidentDetail.accident.happenTime)));

        // The location line is hidden when roadName is null or empty.
        if (TextUtils.isEmpty(accidentDetail.accident.roadName)) {
            tv_location.setVisibility(View.GONE);
        } else {
            tv_location.setVisibility(View.VISIBLE);
            tv_location.setText(getString(R.string.accidentLocation3, TextUtils.isEmpty(accidentDetail.accident.roadName) ? "" : accidentDetail.accident.roadName));
        }

        tv_address.setText(getString(R.string.accidentAddress2, accidentDetail.accident.address));

        // Weather is hidden only when it is null; an empty string still shows the label.
        if (accidentDetail.accident.weather == null) {
            tv_weather.setVisibility(View.GONE);
        } else {
            tv_weather.setVisibility(View.VISIBLE);
            String weatherName = getString(R.string.accidentWeather3, accidentDetail.accident.weather);
            tv_weather.setText(weatherName);
        }

        // Road type and injured count appear only outside quick entry, and only when their text is
        // non-empty.
        if (!isQuickEntry) {
            if (TextUtils.isEmpty(accidentDetail.accident.roadTypeName)) {
                tv_roadType.setVisibility(View.GONE);
            } else {
                tv_roadType.setVisibility(View.VISIBLE);
                tv_roadType.setText(getString(R.string.accidentRoadType3, accidentDetail.accident.roadTypeName));
            }

            if (TextUtils.isEmpty(accidentDetail.accident.injuredNum)) {
                tv_person.setVisibility(View.GONE);
            } else {
                tv_person.setVisibility(View.VISIBLE);
                tv_person.setText(getString(R.string.accidentPerso3, accidentDetail.accident.injuredNum));
            }

            // A missing caller phone or name still shows the label, with an empty value after it,
            // rather than hiding the line.
            tv_alarm_phone.setText("报警人手机:" + (TextUtils.isEmpty(accidentDetail.accident.callpoliceManPhone) ? "" : accidentDetail.accident.callpoliceManPhone));
            tv_alarm_name.setText("报警人姓名:" + (TextUtils.isEmpty(accidentDetail.accident.callpoliceMan) ? "" : accidentDetail.accident.callpoliceMan));
        } else {
            tv_roadType.setVisibility(View.GONE);
            tv_person.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

    }

}
