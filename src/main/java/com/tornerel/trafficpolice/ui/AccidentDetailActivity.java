/*
 * Shows one accident's details, photos and remarks, loading the detail and the remark list in
 * parallel and binding them once both requests succeed. The isQuickEntry flag from the launching
 * intent picks which detail endpoint is called, the title, and which handling screen opens.
 * bindData hands off to AccidentHandledDetailActivity when the accident's state marks it as
 * handled. Otherwise it fills the remark header, photo grid and info rows, then attaches the
 * three-page fragment adapter. Edits from AccidentUpdateActivity trigger a full reload, and
 * broadcasts either prepend a new remark or close the screen.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.adapter.AccidentDetailPagerAdapter;

import app.api.AccidentService;

import app.util.DateUtils;
import app.util.Logger;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.FragmentFrameLayout;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.bean.AccidentDetailRemark;
import com.tornerel.trafficpolice.bean.AccidentRemark;
import com.tornerel.trafficpolice.bean.PicList;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ScaleImageView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func2;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

/**
 * 事故详情
 */
@PageConfig(priority = R.layout.activity_accident_detail, order = R.layout.base_actionbar)
public class AccidentDetailActivity extends BaseToolbarActivity {
    /**
     * Passed to AccidentUpdateActivity as its request code, and onActivityResult reloads only when
     * a RESULT_OK result comes back with this same code.
     */
    public static final int REQUEST_CODE = 1;
    @FieldOption(required = true) private View iv_return;
    @FieldOption(required = true) private TextView tv_update, tv_handle, tv_remark, tv_total;
    @FieldOption private TextView tv_title;
    @FieldOption private TextView tv_remarkName;
    @FieldOption private TextView tv_remarkTime;
    @FieldOption private TextView tv_remarks;
    @FieldOption private View rl_root, rl_remark, ll_bottom;
    @FieldOption private TextView tv_cause;
    @FieldOption private TextView tv_time;
    @FieldOption private TextView tv_location;
    @FieldOption private TextView tv_address;
    @FieldOption private TextView tv_weather;
    @FieldOption private TextView tv_roadType;
    @FieldOption private TextView tv_person;
    @FieldOption private GridLayout gl_photos;
    @FieldOption private RadioGroup rg_accident;
    @FieldOption private FragmentFrameLayout ffl_fragment;
    @FieldOption private LoadingView mLoadingView;
    private long accidentId;
    private AccidentService service;
    private boolean isQuickEntry;
    private Subscription subscription;

    private AccidentDetailPagerAdapter adapter;

    private AccidentDetail accidentDetail;
    private List<AccidentRemark> remarks;
    private int imageWidth;
    private int imgCornner;
    private TextView tv;
    private boolean isInsuranceAccount;

    /**
     * Both extras are read back in initData under the same keys, so renaming a key here requires
     * the same change there.
     */
    public static void start(Context context, long accidentId, boolean isQuickEntry) {
        Intent intent = new Intent(context, AccidentDetailActivity.class);
        intent.putExtra("accidentId", accidentId);
        intent.putExtra("isQuickEntry", isQuickEntry);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        // The fallback is the field's current value, which is still 0 at this point, so a missing
        // extra gives id 0.
        accidentId = getIntent().getLongExtra("accidentId", accidentId);
        isQuickEntry = getIntent().getBooleanExtra("isQuickEntry", isQuickEntry);
        // A single pixel size is used for both thumbnail dimensions in addPhotos, so every photo
        // is decoded as a square.
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        // Read once per screen instance, and used in bindAccidentInfo to hide the cause row for
        // insurance accounts.
        isInsuranceAccount = AccountManager.getInstance().isInsurance();
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(isQuickEntry ? R.string.fastAccidentDetail : R.string.accidentDetail);

        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // The guard covers taps that arrive before loading finishes and taps after reload
                // has reset accidentDetail to null.
                if (accidentDetail != null && accidentDetail.picList != null && !accidentDetail.picList.isEmpty()) {
                    ArrayList<String> imgList = new ArrayList<String>();
                    // Inserting each URL at index 0 builds the preview list in reverse picList
                    // order, the same start-inserting pattern addPhotos uses with addViewAtStart,
                    // so the clicked grid index and the list index follow the same ordering.
                    for(PicList pic : accidentDetail.picList){
                        imgList.add(0, pic.imgUrl);
                    }
                    PhotoPreviewActivity.launch(mContext, imgList, index, false);
                }
            }
        });
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // A retry with no network does nothing, so the loading view stays in its error
                // state instead of showing a spinner that can never finish.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadData();
                }
            }
        });

        if (checkNetworkAvailable()) {
            loadData();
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
            case R.id.tv_update:
                // Until the detail has loaded there is nothing to pass to the edit screen, so the
                // tap is ignored.
                if(accidentDetail == null){
                    return;
                }
                AccidentUpdateActivity.start(mContext, REQUEST_CODE, accidentDetail, accidentId, isQuickEntry);
                break;
            case R.id.tv_handle:
                // Quick entries need only the id, while normal entries also pass accidentDetail,
                // which is still null if the tap comes before loading completes.
                if (isQuickEntry) {
                    AccidentFastHandleActivity.start(mContext, accidentId);
                } else {
                    AccidentHandleActivity.start(mContext, accidentId, accidentDetail);
                }
                break;
            case R.id.tv_remark:
                AccidentRemarkActivity.start(mContext, accidentId, isQuickEntry);
                break;
            case R.id.tv_total:
                if(remarks != null && !remarks.isEmpty()){
                    // The remarks are copied into an ArrayList because the launch method takes
                    // that concrete type.
                    ArrayList<AccidentRemark> arrayRemark = new ArrayList<AccidentRemark>(remarks);
                    RemarkListActivity.launch(mContext, accidentId, isQuickEntry, arrayRemark);
                }
                break;
        }
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("ACCIDENT_REMARK".equals(action)) {
            AccidentRemark remark = (AccidentRemark) intent.getSerializableExtra("remark");
            if(remark != null){
                if(remarks == null){
                    remarks = new ArrayList<AccidentRemark>();
                }
                // The new remark is placed at index 0 because bindRemark always shows the first
                // element as the latest remark and counts the whole list.
                remarks.add(0, remark);
                bindRemark();
            }
        } else if ("ACCIDENT_HANDLER".equals(action) || "ACCIDENT_HANDLER_FAST".equals(action)) {
            // Once the accident has been handled elsewhere this detail screen is no longer valid,
            // so it closes itself.
            finish();
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // These action strings must match the ones checked in onBroadcastReceived, or those
        // broadcasts are never delivered here.
        return new String[]{"ACCIDENT_REMARK", "ACCIDENT_HANDLER", "ACCIDENT_HANDLER_FAST"};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            reload();
        }
    }

    /**
     * Resets everything the last bind added, because addPhotos only appends to gl_photos and would
     * otherwise duplicate every thumbnail on a second load.
     */
    private void reload() {
        gl_photos.removeAllViews();
        ffl_fragment.clear();
        accidentDetail = null;
        if (remarks != null) {
            remarks.clear();
        }
        remarks = null;
        // The content stays hidden until onDetailLoaded makes it visible again with the fresh
        // data.
        rl_root.setVisibility(View.INVISIBLE);
        mLoadingView.showLoading();
        if (checkNetworkAvailable()) {
            loadData();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a request that is still running so its callbacks cannot touch views after the
        // activity is destroyed.
        if(subscription != null){
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void loadData() {
        // unsubscribe() is called on any earlier subscription before the field is replaced, so
        // onDestroy only has to deal with the latest one.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // zip waits for one result from each request and combines them, so the screen binds only
        // when both the detail and the remark list have arrived.
        subscription = Observable.zip(isQuickEntry ? service.getFastAccidentDetail(accidentId) : service.getAccidentDetail(accidentId), service.listRemarks(accidentId),
                new Func2<HttpResult<AccidentDetail>, HttpResult<List<AccidentRemark>>, AccidentDetailRemark>() {
                    @Override
                    public AccidentDetailRemark call(HttpResult<AccidentDetail> accidentDetailHttpResult, HttpResult<List<AccidentRemark>> listHttpResult) {
                        // A null response or a non-zero code from either request makes the
                        // combined value null, and onDetailLoaded then shows the error view
                        // instead of binding partial data.
                        if(accidentDetailHttpResult != null && listHttpResult != null && accidentDetailHttpResult.code == 0 && listHttpResult.code == 0){
                            return new AccidentDetailRemark(accidentDetailHttpResult.data, listHttpResult.data);
                        }
                        return null;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Subscriber<AccidentDetailRemark>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(AccidentDetailRemark detailRemark) {
                        onDetailLoaded(detailRemark);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e);
                        // A network or parsing failure in either zipped request ends up here and
                        // shows the retryable error view.
                        mLoadingView.showError();
                    }

                    public void onDetailLoaded(AccidentDetailRemark detailRemark){
                        if(detailRemark != null){
                            // Showing the content before bindData matters because bindData may
                            // immediately finish the activity and open the handled-detail screen
                            // instead.
                            rl_root.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);

                            accidentDetail = detailRemark.detail;
                            remarks = detailRemark.remarks;

                            bindData();
                        } else{
                            mLoadingView.showError();
                        }
                    }
                }
        );
    }

    private void bindData() {
        // Returns early when the load produced no detail object, leaving the views as reload or
        // initial layout left them.
        if (accidentDetail == null) {
            return;
        }

        // An accident in the handled state opens the handled detail screen instead
        if(accidentDetail.accident != null){
            if(isQuickEntry){
                // Quick entries compare the state with 9 and normal entries with 1. After
                // launching the handled screen, finish plus return stops the rest of the binding.
                if(accidentDetail.accident.state == 9){
                    AccidentHandledDetailActivity.startById(mContext, accidentId, true);
                    finish();
                    return;
                }
            } else{
                if(accidentDetail.accident.state == 1){
                    AccidentHandledDetailActivity.startById(mContext, accidentId, false);
                    finish();
                    return;
                }
            }
        }

        // Remarks, photos and info are bound before the fragment adapter is attached, so fragments
        // created by the adapter can already read getAccidentDetail.
        bindRemark();

        addPhotos();

        bindAccidentInfo();

        // A new adapter is created on every bind, so a reload replaces the pages that
        // ffl_fragment.clear() removed.
        adapter = new AccidentDetailPagerAdapter(getSupportFragmentManager(), isQuickEntry);
        ffl_fragment.setFrameAdapter(adapter);

        rg_accident.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Radio buttons rb_a, rb_b and rb_c map to pages 0, 1 and 2 of the adapter, and
                // any other id leaves the page unchanged.
                switch (checkedId) {
                    case R.id.rb_a:
                        ffl_fragment.setCurrentItem(0);
                        break;
                    case R.id.rb_b:
                        ffl_fragment.setCurrentItem(1);
                        break;
                    case R.id.rb_c:
                        ffl_fragment.setCurrentItem(2);
                        break;
                }
            }
        });
        // Page 0 is shown explicitly because setting the listener does not fire for the initially
        // checked button.
        ffl_fragment.setCurrentItem(0);
    }

    private void addPhotos() {
        // A null or empty photo list adds nothing and leaves the grid empty.
        if (accidentDetail.picList == null || accidentDetail.picList.isEmpty()) {
            return;
        }
        for (PicList pic : accidentDetail.picList) {
            ScaleImageView iv = new ScaleImageView(mContext);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // With a 100dp size and a 3dp radius, Glide decodes each image at 100x100 dp in
            // pixels, center-crops it to that square, then rounds its corners, so the corners sit
            // on the cropped square.
            Glide.with(mContext).load(pic.imgUrl).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)}).into(iv);
            gl_photos.addViewAtStart(iv);
        }
    }

    private void bindAccidentInfo() {
        if (accidentDetail.accident == null) {
            return;
        }

        // The cause row is hidden for insurance accounts even when a cause name exists, and for
        // everyone when the name is empty.
        if (!isInsuranceAccount && !TextUtils.isEmpty(accidentDetail.accident.causesName)) {
            tv_cause.setVisibility(View.VISIBLE);
            tv_cause.setText(getString(R.string.accidentCause3, accidentDetail.accident.causesName));
        } else {
            tv_cause.setVisibility(View.GONE);
        }

        tv_time.setText(getString(R.string.accidentTime2, DateUtils.formatDateTime(accidentDetail.accident.happenTime)));
        tv_location.setText(getString(R.string.accidentLocation3, accidentDetail.accident.roadName));
        tv_address.setText(getString(R.string.accidentAddress2, accidentDetail.accident.address));

        // Weather is hidden only when it is null, so an empty string still shows the row with an
        // empty value.
        if (accidentDetail.accident.weather == null) {
            tv_weather.setVisibility(View.GONE);
        } else {
            tv_weather.setVisibility(View.VISIBLE);
            String weather = getString(R.string.accidentWeather3, accidentDetail.accident.weather);
            tv_weather.setText(weather);
        }

        // Road type and injured count are only shown for normal entries, and each is hidden when
        // its text is empty. Quick entries always hide both rows.
        if (!isQuickEntry) {
            if (TextUtils.isEmpty(accidentDetail.accident.roadTypeName)) {
                tv_roadType.setVisibility(View.GONE);
            } else{
                tv_roadType.setVisibility(View.VISIBLE);
                tv_roadType.setText(getString(R.string.accidentRoadType3, accidentDetail.accident.roadTypeName));
            }

            if(TextUtils.isEmpty(accidentDetail.accident.injuredNum)){
                tv_person.setVisibility(View.GONE);
            } else{
                tv_person.setVisibility(View.VISIBLE);
                tv_person.setText(getString(R.string.accidentPerso3, accidentDetail.accident.injuredNum));
            }
        } else{
            tv_roadType.setVisibility(View.GONE);
            tv_person.setVisibility(View.GONE);
        }
    }

    private void bindRemark(){
        // With no remarks the remark views are left as they are, so rl_remark is never hidden
        // again by this method.
        if (remarks == null || remarks.isEmpty()) {
            return;
        }
        rl_remark.setVisibility(View.VISIBLE);
        AccidentRemark remark = remarks.get(0);
        // The total count appears only when there are more remarks than the single one shown, for
        // example 3 remarks show a count of 3. INVISIBLE keeps its space in the layout.
        if(remarks.size() > 1){
            tv_total.setVisibility(View.VISIBLE);
            tv_total.setText(getString(R.string.totalIntroduce, remarks.size()));
        } else{
            tv_total.setVisibility(View.INVISIBLE);
        }
        tv_remarkName.setText(getString(R.string.detailRemarkName, remark.createName));
        tv_remarkTime.setText(getString(R.string.detailRemarkTime, DateUtils.formatDateTime(remark.createTime)));
        tv_remarks.setText(remark.contents);
    }


    /**
     * Returns null before the first successful load and again after reload resets it.
     */
    public AccidentDetail getAccidentDetail() {
        return accidentDetail;
    }
}
