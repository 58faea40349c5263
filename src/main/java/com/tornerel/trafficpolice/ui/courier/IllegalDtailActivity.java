/*
 * Shows one reported violation fetched by its id and lets the user open its photos full screen.
 * The id arrives through the "illegallId" extra set by launch and is read in initData.
 * initAfterViews wires the photo grid and the retry action, then calls loadDetail if the network
 * is up. loadDetail runs the request off the main thread and hands the reply to handleResult,
 * which stores it in illegallDetail and calls bindDetail to fill the text views and add one
 * thumbnail per picture. The grid click handler reads the same illegallDetail, so tapping a photo
 * does nothing until a load has succeeded.
 */
package com.tornerel.trafficpolice.ui.courier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.CourierService;

import app.util.Logger;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IllegalCollectionBean;
import com.tornerel.trafficpolice.bean.IllegallDetail;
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

@PageConfig(priority = R.layout.activity_illegal_dtail, order = R.layout.base_actionbar)
public class IllegalDtailActivity extends BaseToolbarActivity {


    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_plateNum;

    @FieldOption
    private TextView tv_collectTime;
    @FieldOption
    private TextView tv_remark;
    @FieldOption
    private TextView tv_address;
    @FieldOption
    private GridLayout gl_photos;
    @FieldOption
    private TextView tv_section;
    @FieldOption(required = true)
    private View iv_return;

    @FieldOption
    private View sv_root;
    @FieldOption
    private LoadingView mLoadingView;

    private CourierService service;
    private String illegallId;

    private Subscription subscription;

    /**
     * Last detail from a reply with code 0; stays null until then, and the photo click handler
     * returns early while it is null or has no pictures.
     */
    private IllegallDetail illegallDetail;
    private IllegalCollectionBean cacheBean;
    /**
     * Pixel sizes read once in initData: imageWidth is the square size each thumbnail is loaded
     * at, and imgCornner is the corner radius passed to the rounded-corner transformation.
     */
    private int imageWidth, imgCornner;

    /**
     * The extra key "illegallId" must match the key initData reads, or the request is sent with a
     * null id.
     */
    public static void launch(Context context, String illegallId) {
        Intent intent = new Intent(context, IllegalDtailActivity.class);
        intent.putExtra("illegallId", illegallId);
        context.startActivity(intent);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(CourierService.class);
        illegallId = getIntent().getStringExtra("illegallId");
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.illegal_detail);
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (illegallDetail == null || illegallDetail.picList == null || illegallDetail.picList.isEmpty())
                    return;

                // URLs are collected in picList order, which is the order bindDetail appends
                // thumbnails, so the tapped grid position picks the same picture in the preview.
                ArrayList<String> images = new ArrayList<>(illegallDetail.picList.size());
                for (PicList pic : illegallDetail.picList) {
                    images.add(pic.imgUrl);
                }
                PhotoPreviewActivity.launch(mContext, images, position, false);
            }
        });

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Without a network the retry does nothing and the loading view keeps its error
                // state.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadDetail();
                }
            }
        });

        if (checkNetworkAvailable()) {
            loadDetail();
        } else {
            mLoadingView.showError();
        }
    }

    private void loadDetail() {

        // Unsubscribes any request still running, so a retry cannot let an earlier reply bind over
        // a later one.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // The request runs on the IO scheduler and its callbacks on the main thread, which
        // handleResult needs because it changes views.
        subscription = service.getReportDetail(illegallId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e.getMessage());
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(Object o) {
                        // The Subscriber is raw, so this cast assumes getReportDetail emits an
                        // HttpResult carrying an IllegallDetail.
                        handleResult((HttpResult<IllegallDetail>) o);
                    }

                    public void handleResult(HttpResult<IllegallDetail> result) {
                        if (result != null) {
                            // Only code 0 counts as success: the content is shown and the loading
                            // view hidden. Any other code shows the error state and the server's
                            // msg as a toast, and a null reply shows the error state alone.
                            if (result.code == 0) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                illegallDetail = result.data;
                                bindDetail();
                            } else {
                                mLoadingView.showError();
                                showShortToast(result.msg);
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }
                });
    }

    private void bindDetail() {
        // Needs both the detail and its picture list; if either is null, no text field or photo is
        // filled.
        if (illegallDetail == null || illegallDetail.picList == null)
            return;
        IllegallDetail.IllegalCollect vio = illegallDetail.illegalCollect;
        //违法类型
        String types = vio.illegalType;
        // Type text is set only when non-empty. The colour span covers the last types.length()
        // characters of the formatted string. For example, with a 12-character result and types of
        // length 3, characters 9 to 12 are coloured, so the resource has to end with the inserted
        // type.
        if (!TextUtils.isEmpty(types)) {
            String actions = getString(R.string.illegalAction3, types);
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(actions);
            spanBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_4281e8)), spanBuilder.length()
                    - types.length(), spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_plateNum.setText(spanBuilder);
        }
        tv_collectTime.setText(getString(R.string.collectTime2, vio.collectTime));
        // A null or empty remark is replaced by an empty string, so the formatted text never shows
        // the word null.
        String remarkStr = getString(R.string.parkedSectionRemark, TextUtils.isEmpty(illegallDetail.illegalCollect.addressRemark)
                ? "" : illegallDetail.illegalCollect.addressRemark);
        tv_remark.setText(remarkStr);
        tv_address.setText(getString(R.string.accidentLocation3, vio.address));

        //填充照片信息
        for (PicList pic : illegallDetail.picList) {
            // Each picture gets a new item view appended to the grid; existing views are not
            // removed first.
            View itemView = mInflater.inflate(R.layout.activity_parked_item, null);
            ImageView ivPhoto = (ImageView) itemView.findViewById(R.id.iv_photo);
            // Each photo is loaded at imageWidth by imageWidth, then centre-cropped and given
            // corners of radius imgCornner. The same loading image is used as placeholder and as
            // error image.
            Glide.with(mContext)
                    .load(pic.imgUrl)
                    .fitCenter()
                    .override(imageWidth, imageWidth)
                    .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                            new RoundedCornersTransformation(mContext, imgCornner)})
                    .placeholder(getResources().getDrawable(R.mipmap.ic_car_parking_loading))
                    .error(getResources().getDrawable(R.mipmap.ic_car_parking_loading))
                    .into(ivPhoto);

            gl_photos.addViewAtEnd(itemView);
        }

    }

    @Override
    public void onClick(View view) {
        // Only the back view closes the page; clicks on any other view are ignored.
        if (view.getId() == R.id.iv_return) {
            finish();
        }
    }
}
