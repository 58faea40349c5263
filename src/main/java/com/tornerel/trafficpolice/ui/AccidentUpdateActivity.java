/*
 * Edits an existing accident record. The detail object arrives in the launch intent, but the form
 * is filled only after the cause, road and road-type configuration loads from the server; until
 * then the cause, location and road-type selectors do nothing. Existing remote photos live in
 * photoList, newly picked local photos in photos, and deletions arrive by broadcast from the
 * preview screen, which also collects removed server pictures into deletePics. On confirm, the new
 * photos are compressed on an IO thread and a parameter map plus file parts are built from this
 * form and every party fragment. MapUploadDialog then posts them to the quick-entry or normal save
 * endpoint.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.adapter.AccidentUpdatePagerAdapter;

import app.api.AccidentService;
import app.api.AccidentSubmitService;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.FileUtils;
import app.util.Logger;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.FragmentFrameLayout;
import com.tornerel.trafficpolice.bean.AccidentCause;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.bean.AccidentParams;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.CommonBean2;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.PicList;
import com.tornerel.trafficpolice.bean.UserCert;
import com.tornerel.trafficpolice.bean.Weather;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.fragment.AccidentUpdateFragment;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ScaleImageView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.functions.Func1;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

/**
 * 事故录入详情
 */
@PageConfig(priority = R.layout.activity_accident_update, order = R.layout.base_actionbar)
public class AccidentUpdateActivity extends BaseToolbarActivity {

    /**
     * 相机
     */
    public static final int REQUEST_PHOTO = 1;
    /**
     * 搜索定位
     */
    public static final int REQUEST_SEARCH = 3;

    /**
     * Limit passed to the photo picker and used for the camera-entry visibility checks; when the
     * grid is rebuilt or an old photo is deleted, old and new photos together count toward it.
     */
    private static final int MAX_PHOTOS = 30;

    @FieldOption
    private TextView tv_refresh;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View iv_return;

    @FieldOption
    private RadioGroup rg_accident;
    @FieldOption
    private FragmentFrameLayout ffl_fragment;

    /**
     * Acts as the camera entry: its visibility is switched off once the photo limit is reached and
     * back on when a deletion drops the count below it.
     */
    @FieldOption(required = true)
    private View rl_photos;
    @FieldOption
    private GridLayout gl_photos;

    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption(required = true)
    private View sv_root;

    @FieldOption
    private TextView tv_time;
    @FieldOption
    private EditText et_address;
    @FieldOption
    private View ll_cause;
    @FieldOption(required = true)
    private TextView tv_cause;
    @FieldOption(required = true)
    private TextView tv_location;
    @FieldOption
    private EditText et_weather;

    @FieldOption
    private View ll_more;
    @FieldOption(required = true)
    private TextView tv_roadType;
    @FieldOption(required = true)
    private TextView tv_person;
    @FieldOption(required = true)
    private TextView tv_more;

    @FieldOption(required = true)
    private View tv_confirm;

    /**
     * Set true only by photo changes and the cause, location, road-type and person selectors in
     * this class; typing in the address or weather fields does not set it. When true, leaving the
     * screen first shows EntryBackDialog.
     */
    private boolean hasModifyed;

    /**
     * 快速录入
     */
    private boolean isQuickEntry;
    /**
     * 是保险账户
     */
    private boolean isInsuranceAccount;

    /**
     * Sent unchanged as happenTimeStr on submit; it is only ever read from accident.happenTime, so
     * it stays null when the detail has no accident object.
     */
    private String currentTime;

    /**
     * 原来的图片
     */
    private ArrayList<String> photoList = new ArrayList<>();
    /**
     * 删除的照片
     */
    private ArrayList<PicList> deletePics = new ArrayList<>();

    /**
     * 已拍的图片
     */
    private ArrayList<String> photos = new ArrayList<>();

    /**
     * Pixel size of the square thumbnails that Glide produces; imgCornner is the corner radius,
     * also in pixels, for the rounded-corner transform.
     */
    private int imageWidth;
    private int imgCornner;

    /**
     * 事故信息
     */
    private AccidentDetail accidentDetail;
    private AccidentCause accidentCause;

    private AccidentService service;
    private AccidentSubmitService entryUploadService;
    private Subscription causeSubscription;

    // 原因
    private CommonBean cause;
    // 地点
    private CommonBean location;
    // 天气
    private Weather weather;
    // 道路类型
    private CommonBean2 roadType;
    // 人员数
    private String personCount;

    /**
     * Last seen bottom of the visible window frame; the root view is resized only when this value
     * changes.
     */
    private int mLastHeight;

    /**
     * Stays null until fillDetailViews runs after the configuration loads, so submit returns early
     * before that point.
     */
    private AccidentUpdatePagerAdapter adapter;
    /**
     * Sent to the server as the "id" parameter to identify the record being updated.
     */
    private long accidentId;

    /**
     * A null detail launches nothing. The extra keys written here must match the ones initData
     * reads back; the caller receives RESULT_OK through requestCode after a successful save.
     */
    public static void start(Activity activity, int requestCode, AccidentDetail accidentDetail, long accidentId, boolean isQuickEntry) {
        if (accidentDetail == null) {
            return;
        }
        Intent intent = new Intent(activity, AccidentUpdateActivity.class);
        intent.putExtra("accidentDetail", accidentDetail);
        intent.putExtra("isQuickEntry", isQuickEntry);
        intent.putExtra("accidentId", accidentId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Relies on start having refused a null detail. The boolean and long defaults are the
        // fields' own initial values, false and 0.
        accidentDetail = (AccidentDetail) getIntent().getSerializableExtra("accidentDetail");
        isQuickEntry = getIntent().getBooleanExtra("isQuickEntry", isQuickEntry);
        accidentId = getIntent().getLongExtra("accidentId", accidentId);

        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);

        isInsuranceAccount = AccountManager.getInstance().isInsurance();

        service = HttpFactory.getInstance(app).create(AccidentService.class);
        entryUploadService = HttpFactory.getInstance(app).createUpload(AccidentSubmitService.class);

        // Only happenTime is taken here; the rest of the accident fields are copied into the views
        // later, in fillDetailViews.
        if (accidentDetail.accident != null) {
            currentTime = accidentDetail.accident.happenTime;
        }
    }

    @Override
    protected void bindViews(final View rootView) {
        tv_refresh.setVisibility(View.INVISIBLE);
        tv_more.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_more.getPaint().setAntiAlias(true);

        // Preview positions match grid order: new photos come first, then the old ones. For
        // example, with 2 new and 3 old photos, tapping position 3 opens photoList.get(1).
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // With no new photos, grid positions map directly onto photoList; otherwise a
                // combined copy is built so that the indices line up.
                if (photos.isEmpty()) {
                    PhotoPreviewActivity.launchFromContext(mContext, photoList, position);
                } else {
                    ArrayList<String> list = new ArrayList<>(photos);
                    list.addAll(photoList);
                    PhotoPreviewActivity.launchFromContext(mContext, list, position);
                }
            }
        });

        final View decorView = getWindow().getDecorView();
        // Whenever the visible display frame changes, for example when the soft keyboard opens,
        // the root view's height is set to the frame bottom minus the view's top, so the content
        // fits above the keyboard.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                // Without this guard, setLayoutParams would trigger another global layout on every
                // pass and the listener would keep resetting the same height.
                if (mLastHeight != rect.bottom) {
                    mLastHeight = rect.bottom;
                    ViewGroup.LayoutParams lp = rootView.getLayoutParams();
                    lp.height = rect.bottom - rootView.getTop();
                    rootView.setLayoutParams(lp);
                }
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Quick entry hides the toggle for the extra road-type and injured-count fields, and
        // insurance accounts never see the cause row, matching how submit skips those values.
        tv_more.setVisibility(isQuickEntry ? View.GONE : View.VISIBLE);
        ll_cause.setVisibility(isInsuranceAccount ? View.GONE : View.VISIBLE);
        tv_title.setText(isQuickEntry ? R.string.fastAccidentDetailUpdate : R.string.accidentDetailUpdate);

        // A retry only restarts the configuration load; the form stays hidden until that load
        // returns code 0.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadAccidentCause();
                }
            }
        });
        // With no network, the error state is shown at once and the form waits for a retry.
        if (checkNetworkAvailable()) {
            loadAccidentCause();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                if (hasModifyed) {
                    showBackConfirm();
                } else {
                    finish();
                }
                break;
            case R.id.rl_photos:
                // Only new photos are counted here. The current new selection is passed to the
                // picker as preselected, and the result replaces that selection completely in
                // onActivityResult.
                if (photos.size() < MAX_PHOTOS) { // 允许拍30张照片
                    PhotoPickerActivity.launchWithSelect(mContext, REQUEST_PHOTO, MAX_PHOTOS, true, photos);
                }
                break;
            case R.id.tv_cause:
                // These selectors need the loaded configuration lists, so taps are ignored while
                // accidentCause is still null.
                if (accidentCause != null) {
                    showCauseDialog();
                }
                break;
            case R.id.tv_location:
                if (accidentCause != null) {
                    openLocationSearch();
                }
                break;

            case R.id.tv_roadType:
                if (accidentCause != null) {
                    showRoadTypeDialog();
                }
                break;

            case R.id.tv_person:
                // The person count comes from a local string array, so this selector works even
                // before the configuration loads.
                showPersonCountDialog();
                break;

            case R.id.tv_more:
                ll_more.setVisibility(ll_more.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.tv_confirm:
                // Validation and the network-type checks happen inside submit; this only blocks
                // the call when no network is available at all.
                if (checkNetworkAvailable()) {
                    submit();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back button follows the same rule as the toolbar return button.
        if (hasModifyed) {
            showBackConfirm();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Finishes only on confirm; otherwise the dialog's default behaviour applies and the screen
     * stays open.
     */
    private void showBackConfirm() {
        EntryBackDialog backDialog = new EntryBackDialog(mContext);
        backDialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                dialog.cancel();
                finish();
            }
        });
        backDialog.show();
    }

    @Override
    protected String[] getBroadcastActions() {
        // Registers for the preview screen's deletion broadcast, which onBroadcastReceived
        // handles.
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) { // 预览页删除图片
            String photoPath = intent.getStringExtra("photoPath");
            if (photoPath == null) {
                return;
            }
            // 这里需要注意直接操作gl_photos删除view造成的错乱
            for (int i = photos.size() - 1; i >= 0; i--) { // 删除的是新增图片
                if (photoPath.equals(photos.get(i))) {
                    photos.remove(i);
                    hasModifyed = true;
                    // The last grid child is the camera entry, so an index that would reach it is
                    // never removed.
                    if (i < gl_photos.getChildCount() - 1) { // 包含相机按钮
                        gl_photos.removeViewAt(i);
                    }
                    // This branch checks only the count of new photos before showing the camera
                    // entry again.
                    if (photos.size() < MAX_PHOTOS) {
                        rl_photos.setVisibility(View.VISIBLE);
                    }
                    return;
                }
            }
            for (int i = photoList.size() - 1; i >= 0; i--) {
                if (photoPath.equals(photoList.get(i))) { // 删除的是旧图片
                    photoList.remove(i);
                    hasModifyed = true;
                    // Old photo views follow all the new ones. For example, with 2 new photos and
                    // photoList [C,B,A], deleting B (i=1) removes view index 3.
                    int index = photos.size() + i;
                    if (index < gl_photos.getChildCount() - 1) {
                        gl_photos.removeViewAt(index);
                    }
                    if (photos.size() + photoList.size() < MAX_PHOTOS) {
                        rl_photos.setVisibility(View.VISIBLE);
                    }
                    // 保存删除的图片需要保留到更新服务器数据
                    PicList picList = removePicByUrl(photoPath);
                    if (picList != null) {
                        deletePics.add(picList);
                    }
                    return;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers or searches, and results with no data, leave the current state
        // unchanged.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_PHOTO) {
                // This local list shadows the photos field; this.photos refers to the field inside
                // this branch.
                ArrayList<String> photos = data.getStringArrayListExtra("photoPaths");
                if (photos == null || photos.isEmpty()) {
                    return;
                }
                // The new selection replaces the previous one entirely, so the grid is rebuilt
                // from scratch below.
                this.photos.clear();
                hasModifyed = true;
                // Every child except the camera entry goes into a reuse cache. getCacheView may
                // return a view of another type, or none, in which case a fresh ScaleImageView is
                // created.
                gl_photos.recycleAllButLast(); // 图片更新，缓存起来重用

                // 将原有照片也添加进去，方便展示
                for (int i = photoList.size() - 1; i >= 0; i--) {
                    View photoView = gl_photos.getCacheView();
                    ScaleImageView photoIV;
                    if (photoView instanceof ScaleImageView) {
                        photoIV = (ScaleImageView) photoView;
                    } else {
                        photoIV = new ScaleImageView(mContext);
                        photoIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    // photoList is walked from its end and each view is inserted at the start, so
                    // the old photos end up in photoList order right before the camera entry.
                    String photoPath = photoList.get(i);
                    Glide.with(mContext).load(photoPath)
                            .fitCenter()
                            .override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                            .into(photoIV);
                    gl_photos.addViewAtStart(photoIV);
                }

                // Each picked path is inserted at the front of both this.photos and the grid,
                // which reverses the picker order. For example, picking [p1,p2] gives this.photos
                // [p2,p1] and views p2, p1, old photos, camera.
                for (String photo : photos) {
                    this.photos.add(0, photo); // 倒序插入
                    View photoView = gl_photos.getCacheView();
                    ScaleImageView photoIV;
                    if (photoView instanceof ScaleImageView) {
                        photoIV = (ScaleImageView) photoView;
                    } else {
                        photoIV = new ScaleImageView(mContext);
                        photoIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    Logger.log(rl_photos.getWidth() + " " + imageWidth);
                    Glide.with(mContext).load(photo)
                            .fitCenter()
                            .override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                            .into(photoIV);
                    gl_photos.addViewAtStart(photoIV);
                }
                // Old and new photos are counted together here. For example, 25 old plus 5 new
                // gives 30, which hides the camera entry.
                int count = this.photos.size() + photoList.size();
                if (count < MAX_PHOTOS) {
                    rl_photos.setVisibility(View.VISIBLE);
                } else {
                    rl_photos.setVisibility(View.GONE);
                }
            } else if (requestCode == REQUEST_SEARCH) { // 搜索
                // The chosen road comes back from LocationSearchActivity as a CommonBean. Its id
                // and name are later sent as roadId and, when the id is 0, as roadName.
                CommonBean commonBean = (CommonBean) data.getSerializableExtra("commonBean");
                if (commonBean == null) {
                    return;
                }
                location = commonBean;
                hasModifyed = true;
                tv_location.setText(commonBean.name);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a configuration request that is still pending, so its callbacks do not touch the
        // views of a destroyed activity.
        if (causeSubscription != null) {
            causeSubscription.unsubscribe();
        }
        if (gl_photos != null) {
            gl_photos.clearCache();
        }
        // Asks the application object to clear its temporary files before the screen goes away.
        app.clearTempFiles();
        super.onDestroy();
    }

    /**
     * 获取事故原因相关配置
     */
    private void loadAccidentCause() {
        // Cancelling the previous request first means a retry never leaves two loads that could
        // both fill the form.
        if (causeSubscription != null) {
            causeSubscription.unsubscribe();
        }

        // The request runs on the IO scheduler and its results are delivered on the main thread,
        // where the views are updated.
        causeSubscription = service.getAccidentCauses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<AccidentCause>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(HttpResult<AccidentCause> causeHttpResult) {
                        if (causeHttpResult != null) {
                            // Only code 0 counts as success: it reveals the form, stores the
                            // configuration and fills the fields. Any other code keeps the error
                            // view and shows the server message.
                            if (causeHttpResult.code == 0) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                accidentCause = causeHttpResult.data;
                                fillDetailViews();
                            } else {
                                mLoadingView.showError();
                                showShortToast(causeHttpResult.msg);
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mLoadingView.showError();
                    }
                });
    }

    /**
     * Runs once the configuration is loaded. It builds the photo grid and the party pages, then
     * copies the stored accident values into both the views and the selection fields that submit
     * reads.
     */
    private void fillDetailViews() {
        if (accidentDetail == null) {
            return;
        }
        // 加载图片
        loadPhotos();
        // 加载事故详情
        adapter = new AccidentUpdatePagerAdapter(getSupportFragmentManager(), accidentDetail, isQuickEntry);
        // The pager adapter builds one page per party from the same detail object, with behaviour
        // that depends on quick entry.
        ffl_fragment.setFrameAdapter(adapter);
        // Radio buttons rb_a, rb_b and rb_c select pages 0, 1 and 2; any other id is ignored.
        rg_accident.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) { // 根据单选按钮切换item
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
        // 依次切换一遍，确保三个页面都已创建
        ffl_fragment.setCurrentItem(2);
        // Visiting pages 2, 1 and then 0 leaves page 0 showing, while submit can still find the
        // other fragments through findPageFragment.
        ffl_fragment.setCurrentItem(1);
        ffl_fragment.setCurrentItem(0);

        // 事故原因
        if (!isInsuranceAccount && !TextUtils.isEmpty(accidentDetail.accident.causesName)) {
            // The cause is preselected only when a name exists. Otherwise cause stays null and
            // submit asks the user to pick one.
            tv_cause.setText(accidentDetail.accident.causesName);
            cause = new CommonBean(accidentDetail.accident.causesType, accidentDetail.accident.causesName);
        }
        tv_time.setText(DateUtils.formatDateTime(accidentDetail.accident.happenTime));
        tv_location.setText(accidentDetail.accident.roadName);
        // The location is always prefilled from the stored road, so a record loaded this way
        // passes submit's location check.
        location = new CommonBean(accidentDetail.accident.roadId, accidentDetail.accident.roadName);
        et_address.setText(accidentDetail.accident.address);
        et_address.setSelection(et_address.getText().length());
        if (!TextUtils.isEmpty(accidentDetail.accident.weather)) { // 不为空才能创建
            et_weather.setText(accidentDetail.accident.weather);
            weather = new Weather(accidentDetail.accident.weather);
        }
        // Road type and injured count are filled only outside quick entry, where their views can
        // be shown.
        if (!isQuickEntry) {
            if (!TextUtils.isEmpty(accidentDetail.accident.roadTypeName)) {
                tv_roadType.setText(accidentDetail.accident.roadTypeName);
                roadType = new CommonBean2(accidentDetail.accident.roadType, accidentDetail.accident.roadTypeName);
            }
            if (!TextUtils.isEmpty(accidentDetail.accident.injuredNum)) {
                tv_person.setText(accidentDetail.accident.injuredNum);
                personCount = accidentDetail.accident.injuredNum;
            }
        }
    }

    /**
     * Exposes the API service to code that holds a reference to this activity.
     */
    public AccidentService getService() {
        return service;
    }

    /**
     * Returns null until the configuration request succeeds.
     */
    public AccidentCause getAccidentCause() {
        return accidentCause;
    }

    /**
     * 加载原有照片
     */
    private void loadPhotos() {
        // With no stored pictures, photoList stays empty and the camera entry keeps its layout
        // default.
        if (accidentDetail.picList == null || accidentDetail.picList.isEmpty()) {
            return;
        }
        // Clearing first means a second call does not duplicate entries in photoList, although it
        // still adds new views to the grid.
        photoList.clear();
        for (PicList pic : accidentDetail.picList) {
            photoList.add(0, pic.imgUrl); // 倒序插入
            // Every call creates fresh views, without using the grid cache.
            ScaleImageView photoIV = new ScaleImageView(mContext);
            photoIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // 显示照片
            Glide.with(mContext).load(pic.imgUrl)
                    .fitCenter()
                    .override(imageWidth, imageWidth)
                    .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                    .into(photoIV);
            // Together with the reversed insert into photoList, this keeps photoList index i
            // matched to grid index i when no new photos exist.
            gl_photos.addViewAtStart(photoIV);
        }
        // 原有图片达到上限时隐藏相机
        rl_photos.setVisibility(photoList.size() >= MAX_PHOTOS ? View.GONE : View.VISIBLE);
    }

    /**
     * 选择事故原因
     */
    private void showCauseDialog() {
        // With no cause list in the configuration, the tap does nothing.
        if (accidentCause.cause == null) {
            return;
        }
        // The cast requires the configuration to hold an ArrayList instance.
        ArrayList<CommonBean> causeList = (ArrayList<CommonBean>) accidentCause.cause;
        // The current cause is passed in so the dialog can mark it as selected.
        EntrySelectDialog<CommonBean> causeDialog = new EntrySelectDialog<>(mContext, causeList, getString(R.string.accidentCause2), cause);
        causeDialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean item) {
                cause = item;
                hasModifyed = true;
                tv_cause.setText(cause.name);
            }
        });
        causeDialog.show();
    }

    /**
     * 选择地点
     */
    private void openLocationSearch() {
        if (accidentCause.road == null) {
            return;
        }
        // The cast requires the road list to be an ArrayList instance.
        ArrayList<CommonBean> roads = (ArrayList<CommonBean>) accidentCause.road;
        String name = tv_location.getText().toString();
        // The current location text is passed along; the result arrives in onActivityResult under
        // REQUEST_SEARCH.
        LocationSearchActivity.launch(mContext, roads, name, REQUEST_SEARCH);
    }

    /**
     * 选择人员数量
     */
    private void showPersonCountDialog() {
        ArrayList<String> people = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.PersonCount)));
        // personCount is passed as the current selection and may be null before anything is
        // chosen.
        EntrySelectDialog<String> personDialog = new EntrySelectDialog<>(mContext, people, getString(R.string.accidentPerson2), personCount);
        personDialog.setListener(new EntrySelectDialog.EntrySelectListener<String>() {
            @Override
            public void onSelect(String item) {
                personCount = item;
                hasModifyed = true;
                tv_person.setText(personCount);
            }
        });
        personDialog.show();
    }

    /**
     * 选择道路类型
     */
    private void showRoadTypeDialog() {
        // With no road-type list in the configuration, the tap does nothing.
        if (accidentCause.roadType == null) {
            return;
        }
        ArrayList<CommonBean2> roadTypes = (ArrayList<CommonBean2>) accidentCause.roadType;
        EntrySelectDialog<CommonBean2> typeDialog = new EntrySelectDialog<>(mContext, roadTypes, getString(R.string.accidentRoadType2), roadType);
        typeDialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean2>() {
            @Override
            public void onSelect(CommonBean2 item) {
                roadType = item;
                hasModifyed = true;
                tv_roadType.setText(roadType.name);
            }
        });
        typeDialog.show();
    }

    /**
     * Checks run in order: cause (skipped for insurance accounts), location, address, loaded
     * pages, network type, and then validation of the first page. The first failing check shows
     * its message and stops, except for the network-type warning, which only shows a toast.
     */
    private void submit() {
        if (!isInsuranceAccount && cause == null) {
            showShortToastRes(R.string.addicentSelect);
            return;
        }
        if (location == null) {
            showShortToastRes(R.string.addressSelect);
            return;
        }
        final String address = et_address.getText().toString().trim();
        final String weatherText = et_weather.getText().toString().trim();
        // The address is trimmed first, so input made only of spaces is rejected.
        if (TextUtils.isEmpty(address)) {
            showShortToastRes(R.string.addressInput);
            return;
        }
        // A null adapter means the configuration never loaded and no party pages exist.
        if (adapter == null) {
            return;
        }
        int type = AppUtils.getNetworkType((Context) mContext);
        // Type 0 stops the submit. Types 3 and 4 continue silently, and any other type shows a
        // warning toast but still continues.
        switch (type) {
            case 0: // 无网络
                showShortToastRes(R.string.loadNetworkError);
                return;
            case 3:
            case 4:
                break;
            default:
                showShortToastRes(R.string.loadNetwork4GError);
                break;
        }
        // Page 0 is the recording party; if it is not an attached AccidentUpdateFragment, submit
        // stops without any message.
        final Fragment fragment = adapter.findPageFragment(ffl_fragment, 0);
        if (!(fragment instanceof AccidentUpdateFragment) || fragment.isDetached()) {
            return;
        }
        final AccidentUpdateFragment updateFragment = (AccidentUpdateFragment) fragment;
        if (updateFragment.validateInput()) {
            // 压缩图片
            Observable.<ArrayList<String>>just(photos)
                    .map(new Func1<ArrayList<String>, ArrayList<String>>() {
                        @Override
                        public ArrayList<String> call(ArrayList<String> photoPaths) {
                            // Runs on the IO scheduler through subscribeOn. Only the new local
                            // photos go through compression; old remote photos are never
                            // re-uploaded, and only their deletions are sent.
                            ArrayList<String> uploadPaths = new ArrayList<String>();
                            for (String photoPath : photoPaths) {
                                uploadPaths.add(FileUtils.compressImageIfNeeded(app, photoPath));
                            }
                            return uploadPaths;
                        }
                    })
                    .map(new Func1<ArrayList<String>, AccidentParams>() {
                        @Override
                        public AccidentParams call(ArrayList<String> photoPaths) {
                            Map<String, String> params = new HashMap<>();
                            List<MultipartBean> multipartBeanList = new ArrayList<>();
                            params.put("id", String.valueOf(accidentId));
                            // happenTimeStr always comes from the stored value; tv_time is only
                            // displayed and cannot change it.
                            params.put("happenTimeStr", currentTime);
                            params.put("roadId", String.valueOf(location.id));
                            if (location.id == 0) { // id==0为自定义路名
                                params.put("roadName", location.name);
                            }
                            params.put("address", address);
                            // Insurance accounts never send causesType, and for other accounts the
                            // earlier check guarantees that cause is non-null here.
                            if (!isInsuranceAccount) {
                                params.put("causesType", String.valueOf(cause.id));
                            }
                            // Weather is taken from the trimmed text field and is omitted when
                            // empty; the weather object built in fillDetailViews is not used here.
                            if (!TextUtils.isEmpty(weatherText)) {
                                params.put("weather", weatherText);
                            }
                            if (!TextUtils.isEmpty(personCount)) {
                                params.put("injuredNum", personCount);
                            }
                            if (roadType != null) {
                                params.put("roadType", String.valueOf(roadType.type));
                            }
                            // 上传记录方信息
                            params.putAll(updateFragment.buildFormData());

                            // 上传事故现场图片
                            for (String photo : photoPaths) {
                                File photoFile = new File(photo);
                                // Paths that do not point to an existing regular file are skipped
                                // silently and not uploaded. Every photo part is sent under the
                                // name "files".
                                if (photoFile != null && photoFile.isFile()) {
                                    multipartBeanList.add(new MultipartBean("files", photoFile));
                                }
                            }

                            List<String> certRemarks = new ArrayList<>();
                            // The first page's certificate remarks and files are added first, and
                            // the other pages' data is appended after them in collectFragmentData.
                            UserCert cert = updateFragment.buildUserCert();
                            certRemarks.addAll(cert.certRemarks);
                            multipartBeanList.addAll(cert.multipartBeanList);

                            // 收集其他司机和驾驶证数据
                            collectFragmentData(params, certRemarks, multipartBeanList);
                            // Both joins are called only on non-empty lists, because the joiners
                            // remove a trailing comma that would not exist otherwise.
                            if (!certRemarks.isEmpty()) {
                                params.put("certRemarks", joinCertRemarks(certRemarks));
                            }
                            if (deletePics != null && !deletePics.isEmpty()) {
                                params.put("delImageIds", joinDeletePicIds());
                            }
                            // The params map and file list are handed to the main-thread
                            // subscriber, which passes them on to the upload dialog.
                            return new AccidentParams(params, multipartBeanList);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<AccidentParams>() {
                        @Override
                        public void onStart() {
                            // onStart runs on the thread that subscribes, which is the click
                            // handler's thread, so the progress dialog appears before compression
                            // begins.
                            showProgressDialog();
                        }

                        @Override
                        public void onNext(AccidentParams accidentParams) {
                            dismissProgressDialog();
                            if (accidentParams != null) {
                                // 上传数据
                                uploadAccident(accidentParams);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // A failure during compression or parameter building only closes the
                            // progress dialog; no message is shown.
                            dismissProgressDialog();
                        }

                        @Override
                        public void onCompleted() {
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * 提交录入信息
     */
    private void uploadAccident(final AccidentParams accidentParams) {
        // MapUploadDialog receives the raw map and beans and calls onUpload with them converted
        // into request bodies and multipart parts.
        MapUploadDialog dialog = new MapUploadDialog(mContext, accidentParams.params,
                accidentParams.multipartBeanList) {
            @Override
            protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> params, List<MultipartBody.Part> files) {
                // Quick entry posts to saveFastAccident and all other entries post to
                // saveAccident; both share the same result handling.
                if (isQuickEntry) {
                    entryUploadService.saveFastAccident(params, files)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<HttpResult<String>>() {
                                @Override
                                public void onCompleted() {
                                    dialog.cancel();
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    dialog.cancel();
                                    Logger.error(throwable);
                                }

                                @Override
                                public void onNext(HttpResult<String> httpResult) {
                                    if (httpResult != null) {
                                        // On code 0, RESULT_OK goes back to the caller that used
                                        // start. Any other code keeps the screen open and shows
                                        // the server message, and onCompleted then closes the
                                        // dialog.
                                        if (httpResult.code == 0) {
                                            showShortToastRes(R.string.addSuccess);
                                            // 回调改变状态
                                            setResult(RESULT_OK);
                                            finish();
                                        } else {
                                            showShortToast(httpResult.msg);
                                        }
                                    }
                                }
                            });
                } else {
                    entryUploadService.saveAccident(params, files)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<HttpResult<String>>() {
                                @Override
                                public void onCompleted() {
                                    dialog.cancel();
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    dialog.cancel();
                                    Logger.error(throwable);
                                }

                                @Override
                                public void onNext(HttpResult<String> httpResult) {
                                    // A null result shows nothing; only onCompleted closing the
                                    // dialog follows.
                                    if (httpResult != null) {
                                        if (httpResult.code == 0) {
                                            showShortToastRes(R.string.addSuccess);
                                            // 回调改变状态
                                            setResult(RESULT_OK);
                                            finish();
                                        } else {
                                            showShortToast(httpResult.msg);
                                        }
                                    }
                                }
                            });
                }
            }
        };
        dialog.show();
    }

    /**
     * Adds data from every attached party page after page 0. Because putAll is used, a key
     * repeated by a later page replaces the value from an earlier one, while remarks and files are
     * appended in page order.
     */
    private void collectFragmentData(Map<String, String> params, List<String> cerRemarks, List<MultipartBean> multipartBeanList) {
        // 从页面1开始，第一个是记录方
        for (int i = 1; i < adapter.getCount(); i++) {
            Fragment fragment = adapter.findPageFragment(ffl_fragment, i);
            if (fragment instanceof AccidentUpdateFragment && !fragment.isDetached()) {
                AccidentUpdateFragment updateFragment = (AccidentUpdateFragment) fragment;
                params.putAll(updateFragment.buildFormData());
                UserCert cert = updateFragment.buildUserCert();
                cerRemarks.addAll(cert.certRemarks);
                multipartBeanList.addAll(cert.multipartBeanList);
            }
        }
    }

    /**
     * Joins the remarks with commas. For example, ["a","b"] becomes "a,b," and then "a,b". The
     * list must be non-empty, because deleteCharAt(-1) throws.
     */
    private String joinCertRemarks(List<String> certRemarks) {
        StringBuilder builder = new StringBuilder();
        for (String remark : certRemarks) {
            builder.append(remark).append(",");
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * Removes and returns the first picture in accidentDetail.picList whose URL matches. It
     * returns null when there is no match or no list, and in that case no deletion id is recorded.
     */
    private PicList removePicByUrl(String url) {
        if (accidentDetail.picList == null || accidentDetail.picList.isEmpty()) {
            return null;
        }
        Iterator<PicList> iterator = accidentDetail.picList.iterator();
        while (iterator.hasNext()) {
            PicList picList = iterator.next();
            if (url.equals(picList.imgUrl)) {
                iterator.remove();
                return picList;
            }
        }
        return null;
    }

    /**
     * Joins the ids of the deleted pictures with commas, in deletion order. For example, ids 7 and
     * 9 give "7,9". As with joinCertRemarks, deletePics must be non-empty.
     */
    private String joinDeletePicIds() {
        StringBuilder builder = new StringBuilder();
        for (PicList picList : deletePics) {
            builder.append(picList.id).append(",");
        }
        Logger.log(builder.toString());
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }
}
