/*
 * Shows one collected violation record, either from a serialized IllegalCollectionBean passed in
 * the intent or from an IllegallDetail fetched from the server. The launch helpers put a record
 * id, a tag and a type into the intent, and initData reads them. initAfterViews picks the title
 * from tag and type and, when no cached bean was passed, starts loadDetail. loadDetail picks the
 * API call through getDetailObservable(tag); on a zero result code it stores the detail and calls
 * showDetail, which fills the text views, the photo grid and the abnormal photo. Photo clicks open
 * PhotoPreviewActivity, and the error button either sends a broadcast or opens
 * ReportExceptionActivity after a permission check keyed by getReportType.
 */
package com.tornerel.trafficpolice.ui;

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

import app.api.AccidentApi;
import app.api.IllegalParkApi;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IllegalCollectionBean;
import com.tornerel.trafficpolice.bean.IllegalCollectionImageBean;
import com.tornerel.trafficpolice.bean.IllegallDetail;
import com.tornerel.trafficpolice.bean.PicList;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;

import app.util.DateUtils;

import rx.android.schedulers.AndroidSchedulers;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_parked_detail, order = R.layout.base_actionbar)
public class ParkedDetailActivity
        extends BaseToolbarActivity {

    @FieldOption
    private GridLayout  gl_photos;
    @FieldOption
    private TextView    tv_plateNum;
    @FieldOption
    private TextView    tv_collectTime;
    @FieldOption
    private TextView    tv_section;
    @FieldOption
    private TextView    tv_address;
    @FieldOption
    private TextView    tv_state;
    @FieldOption
    private TextView    tv_error_pic_tip;
    @FieldOption(required = true)
    private ImageView   iv_parked;
    @FieldOption(required = true)
    private TextView    tv_error;
    @FieldOption
    private TextView    tv_time;
    @FieldOption
    private TextView    tv_title;

    @FieldOption(required = true)
    private View        iv_return;

    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption
    private View        sv_root;

    /**
     * Pixel size used as both width and height when Glide loads each grid tile and the abnormal
     * photo, so every image is decoded as a square.
     */
    private int         imageWidth;

    private Subscription applySubscription;

    private IllegalParkApi service;

    /**
     * The running detail request. loadDetail cancels any earlier one before starting another, and
     * onDestroy cancels it so no result reaches a destroyed activity.
     */
    private Subscription subscription;

    private static final String ARG_PARKED_ID = "illegallId";
    /**
     * Stays 0 when the screen is opened through launchWithCache, because that helper puts no id
     * extra.
     */
    private long                illegallId;
    private IllegallDetail      illegallDetail;

    private static final String ARG_TAG      = "tag";
    /**
     * Picks the endpoint in getDetailObservable, the title and the report permission key; handled
     * values are 0 to 4.
     */
    private int                 tag;

    /**
     * URL of the first abnormal picture, set by showDetail; clicking iv_parked previews it only
     * when it is non-empty.
     */
    String        parkedPhotoPath;

    private int           imgCornner;


    @FieldOption
    private TextView  tv_cardName;
    @FieldOption
    private TextView  tv_cardNum;

    private static final String ARG_TYPE = "type";
    /**
     * Subcategory read with a default of 1. Type 2002 hides the state and error views, and 1001 or
     * 1002 change the title when tag is 0.
     */
    private int type;

    private static final String ARG_BEAN    = "cacheBean";
    /**
     * When non-null, the screen makes no request, and photo clicks preview this bean's image paths
     * instead of illegallDetail's.
     */
    private IllegalCollectionBean cacheBean;
    private AccidentApi           apiService;

    /**
     * Puts no type extra, so initData sets type to 1, which getReportType maps to PARKING_REPORT
     * when tag is 0.
     */
    public static void launchWithTag(Context context, long illegallId, int tag) {
        Intent intent = new Intent(context, ParkedDetailActivity.class);
        intent.putExtra(ARG_PARKED_ID, illegallId);
        intent.putExtra(ARG_TAG, tag);
        context.startActivity(intent);
    }

    public static void launchWithTagAndType(Context context, long illegallId, int tag, int type) {
        Intent intent = new Intent(context, ParkedDetailActivity.class);
        intent.putExtra(ARG_PARKED_ID, illegallId);
        intent.putExtra(ARG_TAG, tag);
        intent.putExtra(ARG_TYPE, type);
        context.startActivity(intent);
    }

    /**
     * Passes the bean as a Serializable extra and no id; the error button then hides itself and
     * broadcasts instead of opening the report page.
     */
    public static void launchWithCache(Context context, int tag, int type, IllegalCollectionBean bean) {
        Intent intent = new Intent(context, ParkedDetailActivity.class);
        intent.putExtra(ARG_TAG, tag);
        intent.putExtra(ARG_TYPE, type);
        intent.putExtra(ARG_BEAN, bean);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        apiService = HttpFactory.getInstance(app).create(AccidentApi.class);
        // Using the current field value as the default keeps 0 when the extra is absent.
        illegallId = getIntent().getLongExtra(ARG_PARKED_ID, illegallId);
        tag = getIntent().getIntExtra(ARG_TAG, tag);
        type = getIntent().getIntExtra(ARG_TYPE, 1);
        cacheBean = (IllegalCollectionBean) getIntent().getSerializableExtra(ARG_BEAN);

        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Tag 0 picks its title from type, tags 1 and 3 have their own titles, and every other
        // tag, including 2 and 4, falls back to the generic parked-vehicle title.
        if (tag == 0) {
            if (type == 2002) {
                tv_title.setText(R.string.illegallyParkedVehicleDetail);
            } else {
                switch (type) {
                    case 1001:
                        tv_title.setText(R.string.illegallyParkedDirectionDetail);
                        break;
                    case 1002:
                        tv_title.setText(R.string.illegallyParkedLockDetail);
                        break;
                    default:
                        tv_title.setText(R.string.illegallyParkedDetail);
                        break;
                }
            }
        } else if (tag == 1) {
            tv_title.setText(R.string.banBreakDetail);
        } else if (tag == 3) {
            tv_title.setText("闯禁令详情");
        } else {
            tv_title.setText(R.string.illegallyParkedDetail);
        }
        // Builds the full ordered list of image paths or URLs and passes the clicked position, so
        // the preview opens on that photo. The cached bean takes precedence over the fetched
        // detail.
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (cacheBean != null) {
                    if (cacheBean.getImagePathList() != null && !cacheBean.getImagePathList().isEmpty()) {
                        ArrayList<String> list = new ArrayList<>(cacheBean.getImagePathList().size());
                        for (IllegalCollectionImageBean bean : cacheBean.getImagePathList()) {
                            list.add(bean.getPath());
                        }
                        PhotoPreviewActivity.launch(mContext, list, position, false);
                    }
                } else if (illegallDetail != null) {
                    if (illegallDetail.picList != null && !illegallDetail.picList.isEmpty()) {
                        ArrayList<String> list = new ArrayList<>(illegallDetail.picList.size());
                        for (PicList bean : illegallDetail.picList)
                            list.add(bean.imgUrl);
                        PhotoPreviewActivity.launch(mContext, list, position, false);
                    }
                }
            }
        });
        // A cached bean is shown at once with no request. Otherwise the retry listener is set
        // first, so the error state from a failed or offline load can restart loadDetail.
        if (cacheBean != null) {
            sv_root.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            onDetailReady();
        } else {
            mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
                @Override
                public void onRetry() {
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
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_error:
                // With a cached record the button hides itself and announces the abnormal mark by
                // broadcast. Otherwise the user needs the permission for this category; for
                // example, tag 0 with type 1002 requires LOCK_REPORT.
                if (cacheBean != null) {
                    tv_error.setVisibility(View.GONE);
                    sendBroadcast(new Intent("ILLEGAL_COLLECTION_ABNORMA"));
                } else {
                    String typeString = getReportType(tag, type);
                    if (AccountManager.getInstance().checkPermission(this, typeString)) {
                        ReportExceptionActivity.start(this, illegallId);
                    }
                }
                break;
            case R.id.iv_parked:
                if (!TextUtils.isEmpty(parkedPhotoPath)) {
                    ArrayList<String> list = new ArrayList<>(1);
                    list.add(parkedPhotoPath);
                    PhotoPreviewActivity.launch(mContext, list, 0, false);
                }
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // A report_error broadcast triggers a reload, so the state and error button reflect a
        // report just filed.
        return new String[]{"report_error"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);

        if ("report_error".equals(action)) {
            mLoadingView.showLoading();
            loadDetail();
        }
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (applySubscription != null) {
            applySubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void loadDetail() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The request runs on the io scheduler and its callbacks on the main thread, which lets
        // handleResult touch views directly.
        subscription = getDetailObservable(tag)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<IllegallDetail>>() {
                    @Override
                    public void onNext(HttpResult<IllegallDetail> result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLoadingView.showError();
                    }

                    // Code 0 means success: the content is shown and the loader hidden before
                    // showDetail reads the stored detail. A non-zero code shows the error view
                    // plus the server message, and a null result shows the error view alone.
                    public void handleResult(HttpResult<IllegallDetail> result) {
                        if (result != null) {
                            if (result.code == 0) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                illegallDetail = result.data;
                                showDetail();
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

    /**
     * Maps tag to an endpoint: 0 park detail, 1 through detail, 2 and 4 park info detail, and 3
     * the accident API. Other tags leave the observable null.
     */
    private Observable<HttpResult<IllegallDetail>> getDetailObservable(int tag) {
        Observable<HttpResult<IllegallDetail>> observable = null;
        switch (tag) {
            case 0:
                observable = service.getParkDetail(illegallId);
                break;
            case 1:
                observable = service.getThroughDetail(illegallId);
                break;
            case 2:
                observable = service.getParkInfoDetail(illegallId);
                break;
            case 3:
                observable = apiService.getIllegalDetail(illegallId);
                break;
            case 4:
                observable = service.getParkInfoDetail(illegallId);
            default:
                break;
        }
        return observable;
    }


    /**
     * Formats the state with collectState2 and colors only the last state.length() characters red,
     * which assumes the state ends the formatted text. For example, with 10 formatted characters
     * and a 3-character state, the span covers indices 7 to 10. An empty state leaves tv_state
     * unchanged.
     */
    private void showCollectState(String state) {
        if (!TextUtils.isEmpty(state)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.collectState2, state));
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_f14827)), builder.length() - state.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_state.setText(builder);
        }
    }

    private void showDetail() {
        // Returns without touching any view when the detail, its collect record or its picture
        // list is null.
        if (illegallDetail == null || illegallDetail.illegalCollect == null || illegallDetail.picList == null) {
            return;
        }
        String plateNum = illegallDetail.illegalCollect.carNo;
        if (!TextUtils.isEmpty(plateNum)) {
            // Same trailing-span technique as showCollectState, coloring just the plate number
            // blue.
            SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.banPlateNum, plateNum));
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_4281e8)), builder.length() - plateNum.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_plateNum.setText(builder);
        }

        tv_collectTime.setText(getString(R.string.collectTime2, DateUtils.formatDateTime(illegallDetail.illegalCollect.collectTime)));
        String section = getString(R.string.parkedSection2, illegallDetail.illegalCollect.roadName);
        // A non-empty address remark replaces the road-name section text.
        if (!TextUtils.isEmpty(illegallDetail.illegalCollect.addressRemark)) {
            section = getString(R.string.parkedSectionRemark, illegallDetail.illegalCollect.addressRemark);
        }
        tv_section.setText(section);
        tv_address.setText(getString(R.string.accidentLocation3, illegallDetail.illegalCollect.address));

        // Only tag 3 shows the driver name and id number lines; an empty value leaves just the
        // label.
        if (tag == 3) {
            tv_cardName.setVisibility(View.VISIBLE);
            tv_cardNum.setVisibility(View.VISIBLE);
            tv_cardName.setText("驾驶人姓名:" + (TextUtils.isEmpty(illegallDetail.illegalCollect.userName) ? "" : illegallDetail.illegalCollect.userName));
            tv_cardNum.setText("驾驶人身份证号:" + (TextUtils.isEmpty(illegallDetail.illegalCollect.identNo) ? "" : illegallDetail.illegalCollect.identNo));
        }

        // For type 2002 the state and error views are hidden. Otherwise the error button shows
        // only when state is 1.
        if (type == 2002) {
            tv_state.setVisibility(View.GONE);
            tv_error.setVisibility(View.GONE);
        } else {
            showCollectState(illegallDetail.illegalCollect.stateName);
            tv_error.setVisibility(illegallDetail.illegalCollect.state == 1 ? View.VISIBLE : View.GONE);
        }
        // Tag 3 with type -2 hides the error button whatever the state is.
        if (tag == 3 && type == -2) {
            tv_error.setVisibility(View.GONE);
        }
        // Clearing first keeps a reload, such as after report_error, from appending duplicate
        // tiles.
        gl_photos.removeAllViews();
        for (PicList picList : illegallDetail.picList) {
            View view = mInflater.inflate(R.layout.activity_parked_item, null);
            ImageView ivPhoto = (ImageView) view.findViewById(R.id.iv_photo);
            TextView tvPhotoName = (TextView) view.findViewById(R.id.tv_photoName);

            // Each tile is loaded as a bitmap at imageWidth by imageWidth, center-cropped, then
            // given corners of radius imgCornner.
            Glide.with(mContext).load(picList.imgUrl).asBitmap().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{
                    new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                    new RoundedCornersTransformation(mContext, imgCornner)}).into(ivPhoto);

            TextView time = (TextView) view.findViewById(R.id.tv_time);
            time.setText(DateUtils.formatMillis("HH:mm:ss", picList.uploadTime));
            tvPhotoName.setText(picList.picName);
            // Marks tiles whose name matches one of the photo-name strings checked by isPhotoName
            // as selected.
            tvPhotoName.setSelected(isPhotoName(picList.picName));
            gl_photos.addViewAtEnd(view);
        }

        // Only the first abnormal picture is shown; its URL is kept so a click on iv_parked can
        // preview it.
        if (illegallDetail.abnormalPic != null && illegallDetail.abnormalPic.size() > 0) {
            tv_error_pic_tip.setVisibility(View.VISIBLE);
            iv_parked.setVisibility(View.VISIBLE);
            tv_time.setVisibility(View.VISIBLE);
            parkedPhotoPath = illegallDetail.abnormalPic.get(0).imgUrl;
            tv_time.setText(DateUtils.formatMillis("HH:mm:ss", illegallDetail.abnormalPic.get(0).uploadTime));
            Glide.with(mContext).load(parkedPhotoPath).asBitmap().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{
                    new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                    new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_parked);
        } else {
            tv_error_pic_tip.setVisibility(View.GONE);
            iv_parked.setVisibility(View.GONE);
            tv_time.setVisibility(View.GONE);
        }
    }

    /**
     * True only for an exact match with one of the four string resources; empty or null text is
     * false.
     */
    private boolean isPhotoName(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        } else if (text.equals(getString(R.string.banBreakPhoto))) {
            return true;
        } else if (text.equals(getString(R.string.parkedPhoto))) {
            return true;
        } else if (text.equals(getString(R.string.platePhoto))) {
            return true;
        } else if (text.equals(getString(R.string.ban_break_photo))) {
            return true;
        }
        return false;
    }

    // Permission key that must be granted before an error report can be filed
    private String getReportType(int tag, int type) {
        // Tag 0 with an unlisted type, and tags outside 0 to 4, keep the initial value. Tags 0
        // (type 1) and 2 share PARKING_REPORT.
        String typeString = "";
        if (tag == 0) {
            switch (type) {
                case 1001:
                    typeString = "REVERSE_REPORT";
                    break;
                case 1002:
                    typeString = "LOCK_REPORT";
                    break;
                case 1003:
                    typeString = "INHIBIT_LINE_REPORT";
                    break;
                case 2001:
                    typeString = "MOTOR_REPORT";
                    break;
                case 1:
                    typeString = "PARKING_REPORT";
                    break;
                default:
                    break;
            }
        } else if (tag == 1) {
            typeString = "THROUGH_REPORT";
        } else if (tag == 3) {
            typeString = "THROUGH_COLLECT_REPORT";
        } else if (tag == 2) {
            typeString = "PARKING_REPORT";
        }else if (tag == 4){
            typeString = "STREETPARK_REPORT";
        }
        return typeString;
    }

    private void onDetailReady() {

    }

}
