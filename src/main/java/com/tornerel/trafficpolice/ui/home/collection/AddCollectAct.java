/*
 * Drives an Android screen that records an illegal-parking collection: a plate photo, a scene
 * photo, up to thirty extra photos, the plate number, an address and a road section, all uploaded
 * together as one multipart request. The address comes from a map location fix in auto mode, or
 * from an address picked on another screen in manual mode. The mode is kept in shared preferences
 * under a key that subclasses supply. The road list loaded from the server is matched against the
 * located street to choose the section, and updateSection runs whenever the list or the street
 * arrives. Subclasses build the duplicate-record query and receive both its result and the commit
 * result through onCollectResult. updateConfirmState enables the confirm button once every
 * required input is present, and it is re-run after inputs change.
 */
package com.tornerel.trafficpolice.ui.home.collection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.IllegalCollectApi;
import app.api.IllegalParkApi;
import app.api.AccidentService;
import app.api.LocationHelper;

import binding.PlateTransformationMethod;
import binding.EditTextChangeSource;
import binding.ViewClickSource;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.Logger;
import app.util.PhoneUtils;
import app.util.SharedPrefsUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.BanbreakCollect;
import com.tornerel.trafficpolice.bean.BanbreakQueryRecord;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.LocationAddress;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.RepeatCollect;
import com.tornerel.trafficpolice.dialog.BanBreakCollectedDialog;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.dialog.ReCollectDialog;
import com.tornerel.trafficpolice.dialog.SecondRoadDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.BanBreakCollectActivity;
import com.tornerel.trafficpolice.ui.BanBreakDetailActivity;
import com.tornerel.trafficpolice.ui.CameraActivity;
import com.tornerel.trafficpolice.ui.HandleLocationActivity;
import com.tornerel.trafficpolice.ui.LocationSearchActivity;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ToastUtil;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Action1;

import rx.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

/**
 * 新增采集基类
 */
@PageConfig(priority = R.layout.activity_add_collect, order = R.layout.base_actionbar)
public abstract class AddCollectAct extends BaseToolbarActivity {

    /**
     * The switch in onActivityResult tells results apart by these codes, so each one must keep a
     * distinct value (here 1 to 6).
     */
    private static final int REQUESTCODE_PLATE = 3;
    private static final int REQUESTCODE_HANDLE = 5;
    public static final int REQUEST_SEARCH = 4;
    private static final int REQUESTCODE_PLATE_NEW = 6;
    public static final int REQUEST_PHOTO = 1, REQUEST_PHOTO_MORE = 2;

    /**
     * Passed as the first argument of onCollectResult, so a subclass can tell a duplicate-query
     * result (HttpResult of BanbreakQueryRecord) from a commit result (HttpResult of
     * BanbreakCollect).
     */
    public static final int FLAG_TYPE_QUERY = 1, FLAG_TYPE_COMMINT = 2;
    /**
     * Cap on extra photos: once morePhotos holds 30 entries, the add tile rl_photos is hidden, and
     * it is shown again after a delete.
     */
    private static final int MAX_PHOTOS = 30;

    // 提交采集服务
    private IllegalCollectApi collectUploadService;
    /**
     * mCollectService loads the road list and checks road collection, service sends photos for
     * plate identification, and locationService produces location fixes for the listener set in
     * initAfterViews.
     */
    private IllegalParkApi mCollectService;
    private AccidentService service;
    private LocationHelper locationService;

    /**
     * Side length in pixels of every square thumbnail loaded with Glide; imgCornner is the corner
     * radius applied to them.
     */
    private int imageWidth;
    private int imgCornner;

    /**
     * Kept so that a new road-list load can cancel the previous one, and so that onDestroy can
     * cancel both streams.
     */
    private Subscription roadSubscription, clickSubscription;

    /**
     * None of the views in this class is assigned here, yet bindViews uses them at once, so they
     * are expected to be populated before bindViews runs.
     */
    @FieldOption(required = true)
    private TextView tv_section, tv_menu, tv_plate, tv_accident, tv_scanPlate;

    @FieldOption
    private EditText et_address, et_addressRemark, et_plateNum;

    @FieldOption(required = true)
    private ImageView iv_plate, iv_parked;
    @FieldOption
    private GridLayout gl_photos;

    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption
    private ScrollView sv_root;

    @FieldOption
    private TextView tv_handle;

    @FieldOption(required = true)
    private View tv_confirm, rl_photos, iv_return;

    @FieldOption
    private TextView tv_title;

    @FieldOption
    private TextView tv_tag;

    /**
     * morePhotos and morePhotoTakeTimes are parallel lists: the same index refers to the same
     * photo. New photos go in at index 0, and every removal has to touch both lists at the same
     * index.
     */
    private ArrayList<String> morePhotos = new ArrayList();
    private ArrayList<String> morePhotoTakeTimes = new ArrayList<>();

    /**
     * Holds either a local file path or, after identification succeeds, the server's cutImageUrl.
     * commitCollect uploads it as a file in the first case and sends it as the text field
     * cutImageUrl otherwise.
     */
    private String platePhotoPath;
    private String parkedPhotoPath;
    /**
     * Comes only from an identification result; it is cleared when the plate photo is deleted or
     * the form is reset.
     */
    private String carColor;
    private String title = "";
    /**
     * Capture times are taken from DateUtils when a photo result arrives, not from the image file.
     */
    private String plateCurrentTime;
    private String parkedCurrentTime;

    /**
     * Stays null until a location fix or a picked address sets it. commitCollect refuses to submit
     * while it is null.
     */
    private LatLng currentLatLng;
    /**
     * Street name that updateSection compares against road names to choose the section.
     */
    private String mapLocation;
    /**
     * Last visible-frame bottom seen by the layout listener, so rootView is resized only when that
     * value changes.
     */
    private int mLastHeight;
    /**
     * Chosen road section. An id of 0 marks an entry that was inserted locally from the located
     * street rather than loaded from the server list.
     */
    private CommonBean section;
    private List<CommonBean> commonBeans;
    /**
     * True only when the trimmed, upper-cased plate text passes PhoneUtils.isCarNo.
     */
    private boolean isPlateEdited;
    /**
     * True when the address field is non-blank after trimming.
     */
    private boolean isAddressEdited;
    /**
     * Sent as the isManualPos field: 1 after an address is applied from a manual pick, 0 after an
     * auto-mode fix.
     */
    private int isManualPos;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Reads the "name" extra that startCollect puts into the launch intent.
        this.title = getIntent().getStringExtra("name");
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);

        mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        // The location client is created here, but its listener is attached in initAfterViews,
        // before any startLocation call in this class.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
    }

    @Override
    protected void bindViews(View rootView) {
        tv_title.setText(title);
        final View decorView = getWindow().getDecorView();
        // Resizes rootView so its height equals the visible frame bottom minus its own top. This
        // keeps the form inside the visible area when that area shrinks. For example, a bottom of
        // 1200 and a top of 100 give a height of 1100. Because setLayoutParams causes another
        // layout pass, the mLastHeight comparison is what stops the listener from resizing again
        // on every pass.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                // 获取屏幕的可见区域高度
                decorView.getWindowVisibleDisplayFrame(r);
                int height = r.bottom;
                if (mLastHeight != height) {
                    mLastHeight = height;
                    ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                    // Despite its name, this holds rootView's top offset, and that offset is
                    // subtracted from the visible bottom.
                    int left = rootView.getTop();
                    layoutParams.height = height - left;
                    rootView.setLayoutParams(layoutParams);
                }
            }
        });
        ViewClickSource viewClickSource = new ViewClickSource();
        viewClickSource.bind(tv_handle);

        // throttleFirst keeps the first tap in each one-second window and drops the rest, so quick
        // repeated taps open the manual-location screen once. tv_handle is the only view bound to
        // this source.
        clickSubscription = Observable.create(viewClickSource)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<View>() {
                    @Override
                    public void call(View view) {
                        switch (view.getId()) {
                            case R.id.tv_handle:
                                HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
                                break;
                        }
                    }
                });

        // Grid positions 0 and 1 hold the plate and scene thumbnails, and extra photos start at
        // position 2. The preview list holds only the photos that exist, so the index starts at
        // position minus 2 and goes up by one for each fixed photo that is present. Example: only
        // the scene photo is present and position 3 is tapped, so index is 1 + 1 = 2, which
        // selects morePhotos[1] in [parked, more0, more1].
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // 前面两个是车牌和违停现场照
                int index = position - 2;
                ArrayList<String> photos = new ArrayList<>();
                if (parkedPhotoPath != null) {
                    photos.add(parkedPhotoPath);
                    index++;
                }

                if (platePhotoPath != null) {
                    photos.add(platePhotoPath);
                    index++;
                }
                photos.addAll(morePhotos);
                PhotoPreviewActivity.launchFromContext(mContext, photos, index);
            }
        });

        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
        final EditTextChangeSource editTextChangeSource = new EditTextChangeSource();
        editTextChangeSource.bind(et_plateNum);
        // The debounce waits until typing has paused for one second, then validates the plate once
        // and queries for duplicates once, instead of doing so on every keystroke. Errors from
        // this stream are ignored.
        Observable.create(editTextChangeSource)
                .debounce(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(String plate) {
                        // Trimming and upper-casing here match the normalisation used later by
                        // queryRepeatRecord and commitCollect. The selected state shows on the
                        // field whether the plate is valid.
                        isPlateEdited = PhoneUtils.isCarNo(plate.toString().trim().toUpperCase());
                        et_plateNum.setSelected(isPlateEdited);
                        updateConfirmState();
                        queryRepeatRecord();
                    }
                });


        et_address.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, whether typed by the user or set by the location code, so
                // the confirm gate follows programmatic changes too.
                isAddressEdited = !TextUtils.isEmpty(s.toString().trim());
                et_address.setSelected(isAddressEdited);
                updateConfirmState();
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.banBreakCollect);
        // The tag is set only when a subclass returns non-empty text, because the default
        // getTagText returns an empty string.
        if (!TextUtils.isEmpty(getTagText())) {
            tv_tag.setText(getTagText());
        }
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // A fix that arrives while the activity is finishing is dropped, so no views are
                // touched.
                if (isFinishing()) {
                    return;
                }
                // Closes the progress dialog opened by resetLocation or resetForm before the fix
                // is checked, so the dialog also closes when the fix fails.
                dismissProgressDialog();
                if (amapLocation == null) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }
                // In AMap a non-zero error code means the fix failed, so the address is left as it
                // was and a toast is shown.
                if (amapLocation.getErrorCode() != 0) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }

                // In manual mode the picked address, section and coordinates stay.
                if (!isLocationAutoMode()) {
                    return;
                }
                // Coordinates and street are assigned before updateSection because it matches
                // sections against mapLocation. isManualPos is set back to 0 because this address
                // came from an automatic fix.
                currentLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                mapLocation = LocationHelper.getStreet(amapLocation);
                et_address.setText(LocationHelper.getAddress(amapLocation));
                et_address.setSelection(et_address.getText().length());
                updateSection();
                updateConfirmState();
                isManualPos = 0;
            }
        });

        // The setting defaults to auto mode. In manual mode updateHandleMenu applies the saved
        // address right away. The road list is not loaded yet at that point, so updateSection
        // returns early, and the section is matched later when loadCommonBeans receives the list.
        boolean isAutoLocation = (Boolean) SharedPrefsUtil.getValue(mContext, getLocationSettingKey(), true);
        updateHandleMenu(isAutoLocation);

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // A retry starts only when the network is available; it then reloads the roads and
                // requests a new location fix.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadCommonBeans();
                    locationService.startLocation();
                }
            }
        });
        // sv_root becomes visible only when loadCommonBeans succeeds, so without a network only
        // the error view is shown.
        if (checkNetworkAvailable()) {
            loadCommonBeans();
            locationService.startLocation();
        } else {
            mLoadingView.showError();
        }
    }

    /**
     * Needs both the road list and a street, and is called from the location listener and from the
     * road-list response, so whichever arrives second does the match. A road whose name equals the
     * street exactly is chosen, then the second-road dialog, the repeat-collect check and the
     * duplicate query follow. If no road matches, a synthetic entry with id 0 is put at the head
     * of the list; this path skips both server checks. Callers update the confirm gate themselves.
     */
    private void updateSection() {
        if (commonBeans == null) {
            return;
        }
        if (TextUtils.isEmpty(mapLocation)) {
            return;
        }
        for (CommonBean bean : commonBeans) {
            if (mapLocation.equals(bean.name)) {
                section = bean;
                tv_section.setText(bean.name);
                showSecondRoadDialog();
                if (isSecondRoadEnabled()) {
                    checkRepeatCollect();
                }
                queryRepeatRecord();
                return;
            }
        }

        CommonBean map = new CommonBean();
        map.id = 0L;
        map.name = mapLocation;
        commonBeans.add(0, map);

        section = map;
        tv_section.setText(map.name);
        showSecondRoadDialog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                // Leaving with a plate, plate photo or scene photo present asks for confirmation
                // first; otherwise the screen closes at once.
                if (hasUnsavedInput()) {
                    showEntryBackDialog();
                } else {
                    finish();
                }
                break;
            case R.id.tv_menu:
                // 改变当前地址获取方式
                boolean isAutoLocation = (Boolean) SharedPrefsUtil.getValue(mContext, getLocationSettingKey(), true);
                // The stored mode is flipped and saved before updateHandleMenu runs. Switching to
                // manual restores the saved address through updateHandleMenu, and switching to
                // auto clears the address and requests a new fix.
                isAutoLocation = !isAutoLocation;
                SharedPrefsUtil.putValue(mContext, getLocationSettingKey(), isAutoLocation);
                updateHandleMenu(isAutoLocation);
                if (isAutoLocation) {
                    resetLocation();
                }
                break;
            case R.id.tv_section:
                openSectionSearch();
                break;
            case R.id.tv_accident:
                CameraActivity.start(mContext, REQUEST_PHOTO);
                break;
            case R.id.rl_photos:
                CameraActivity.start(mContext, REQUEST_PHOTO_MORE);
                break;
            case R.id.tv_plate:
                CameraActivity.start(mContext, REQUESTCODE_PLATE_NEW);
                break;
            case R.id.tv_scanPlate:
                ScanActivity.start(mContext, 1, false, REQUESTCODE_PLATE);
                break;
            case R.id.tv_confirm:
                // The gate is checked again here, so a stale enabled state cannot start a commit
                // with missing inputs.
                if (updateConfirmState() && checkNetworkAvailable()) {
                    commitCollect();
                }
                break;
            // The preview list is [parked if present, plate, extras...], so the start index points
            // at the plate: 1 when a scene photo exists and 0 otherwise.
            case R.id.iv_plate:
                if (platePhotoPath != null) {
                    ArrayList<String> previewPhotos = new ArrayList<>(morePhotos.size() + 2);
                    int index = 0;
                    if (parkedPhotoPath != null) {
                        previewPhotos.add(parkedPhotoPath);
                        index = 1;
                    }
                    previewPhotos.add(platePhotoPath);
                    if (!morePhotos.isEmpty()) {
                        previewPhotos.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromContext(mContext, previewPhotos, index);
                }
                break;
            case R.id.iv_parked:
                // The scene photo is always first in this list, so the preview opens at index 0.
                if (parkedPhotoPath != null) {
                    ArrayList<String> previewPhotos = new ArrayList<>(morePhotos.size() + 2);
                    previewPhotos.add(parkedPhotoPath);
                    if (platePhotoPath != null) {
                        previewPhotos.add(platePhotoPath);
                    }
                    if (!morePhotos.isEmpty()) {
                        previewPhotos.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromContext(mContext, previewPhotos, 0);
                }
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // Registers for the delete action that onBroadcastReceived handles.
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent data) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String deletePhotoPath = data.getStringExtra("photoPath");
            if (deletePhotoPath == null) {
                return;
            }
            // Deleting the plate photo also clears carColor, because the colour came from the same
            // identification.
            if (deletePhotoPath.equals(platePhotoPath)) {
                platePhotoPath = null;
                plateCurrentTime = null;
                tv_plate.setVisibility(View.VISIBLE);
                iv_plate.setImageDrawable(null);
                iv_plate.setVisibility(View.GONE);
                carColor = null;
                updateConfirmState();
            } else if (deletePhotoPath.equals(parkedPhotoPath)) {
                parkedPhotoPath = null;
                parkedCurrentTime = null;
                tv_accident.setVisibility(View.VISIBLE);
                iv_parked.setImageDrawable(null);
                iv_parked.setVisibility(View.GONE);
                updateConfirmState();
            } else {
                // The removal applies to both parallel lists at the same index. The grid child is
                // i + 2 because of the two fixed thumbnails, and the check against childCount - 1
                // means this branch never removes the last child. Example: with 3 extras there are
                // 6 children, so deleting i = 1 removes child 3.
                for (int i = morePhotos.size() - 1; i >= 0; i--) {
                    if (deletePhotoPath.equals(morePhotos.get(i))) {
                        morePhotos.remove(i);
                        morePhotoTakeTimes.remove(i);
                        int index = i + 2;
                        if (index < gl_photos.getChildCount() - 1) {
                            gl_photos.removeViewAt(index);
                        }
                        if (morePhotos.size() < MAX_PHOTOS) {
                            rl_photos.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, and results that carry no intent, are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String path;
        switch (requestCode) {
            case REQUEST_PHOTO:
                path = data.getStringExtra("photoPath");
                if (path == null) {
                    return;
                }
                // After the scene photo is stored and shown, it is also sent for identification
                // when the network is available. On success the returned crop replaces the plate
                // photo and fills in the plate text.
                parkedPhotoPath = path;
                parkedCurrentTime = DateUtils.getCurrentDateTime();
                tv_accident.setVisibility(View.GONE);
                iv_parked.setVisibility(View.VISIBLE);
                // The image is centre-cropped to an imageWidth square, then its corners are
                // rounded with imgCornner.
                Glide.with(mContext).load(parkedPhotoPath).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new CenterCrop(mContext),
                        new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_parked);
                updateConfirmState();
                if (AppUtils.isNetworkAvailable(mContext)) {
                    uploadPlatePhoto(parkedPhotoPath);
                }
                break;
            case REQUESTCODE_PLATE:
                // 扫车牌
                IdentifyResult idResult = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                platePhotoPath = data.getStringExtra("photoPath");
                plateCurrentTime = DateUtils.getCurrentDateTime();
                carColor = idResult.color;

                String carNo = idResult.carNo;
                if (PhoneUtils.isCarNo(carNo)) {
                    et_plateNum.setText(carNo);
                    et_plateNum.setSelection(et_plateNum.getText().length());
                } else {
                    et_plateNum.setText("");
                    ToastUtil.show(mContext);
                }
                Logger.log("carColor " + idResult.color);
                tv_plate.setVisibility(View.GONE);
                iv_plate.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(platePhotoPath).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new CenterCrop(mContext),
                        new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_plate);
                updateConfirmState();
                break;
            case REQUESTCODE_PLATE_NEW:
                // 拍车牌
                platePhotoPath = data.getStringExtra("photoPath");
                plateCurrentTime = DateUtils.getCurrentDateTime();
                tv_plate.setVisibility(View.GONE);
                iv_plate.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(platePhotoPath).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new CenterCrop(mContext),
                        new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_plate);
                updateConfirmState();
                break;
            case REQUEST_PHOTO_MORE:
                path = data.getStringExtra("photoPath");
                if (path == null) {
                    return;
                }
                // New extras go to the head of both lists and to grid child 2, so the newest photo
                // comes first. This keeps index i in the lists equal to grid child i + 2, which
                // the delete handler relies on.
                morePhotos.add(0, path);
                morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());
                View view = mInflater.inflate(R.layout.public_morephoto_collect, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv_more);
                Glide.with(mContext).load(path).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new CenterCrop(mContext),
                        new RoundedCornersTransformation(mContext, imgCornner)}).into(imageView);
                gl_photos.addViewAtIndexTwo(view);
                if (morePhotos.size() < MAX_PHOTOS) {
                    rl_photos.setVisibility(View.VISIBLE);
                } else {
                    rl_photos.setVisibility(View.GONE);
                }
                break;
            case REQUEST_SEARCH:
                // A section picked in the search screen replaces the current one, then the
                // duplicate query and, when enabled, the repeat-collect check run for it.
                CommonBean bean = (CommonBean) data.getSerializableExtra("commonBean");
                if (bean != null) {
                    section = bean;
                    tv_section.setText(bean.name);
                    updateConfirmState();
                    queryRepeatRecord();
                    if (isSecondRoadEnabled()) {
                        checkRepeatCollect();
                    }
                }
                break;

            case REQUESTCODE_HANDLE:
                LocationAddress locationAddress = (LocationAddress) data.getSerializableExtra("locationAddress");
                applyLocationAddress(locationAddress);
                // Marks the next commit as manually positioned, even when the result carried no
                // address.
                isManualPos = 1;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (hasUnsavedInput()) {
            showEntryBackDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the location client and cancels the road load and the click stream, so their
        // callbacks cannot touch views after the activity is destroyed.
        if (locationService != null) {
            locationService.destroy();
        }

        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        if (clickSubscription != null) {
            clickSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void applyLocationAddress(LocationAddress locationAddress) {
        // A null address, when nothing was saved or picked, leaves the current location untouched.
        if (locationAddress == null) {
            return;
        }
        // The previous synthetic section is removed before updateSection may insert a new one, so
        // at most one entry with id 0 sits at the head of the list.
        removeNewSection();
        currentLatLng = locationAddress.latLng.toGaodeLatLng();
        mapLocation = locationAddress.section;
        et_address.setText(locationAddress.address);
        et_address.setSelection(et_address.getText().length());
        updateSection();
        updateConfirmState();
        isManualPos = 1;
    }

    /**
     * Returns the same value it applies to the button, so onClick can reuse the check. Example:
     * the plate is valid, the address is filled and both photos exist, but section is null, so the
     * button stays disabled.
     */
    private boolean updateConfirmState() {
        boolean enabled = isPlateEdited && isAddressEdited
                && platePhotoPath != null && parkedPhotoPath != null
                && section != null;
        tv_confirm.setEnabled(enabled);
        return enabled;
    }

    /**
     * 加载道路列表
     */
    private void loadCommonBeans() {
        // Cancelling the previous request ensures that only the latest road-list response is
        // applied. Success needs code 0 and non-null data; anything else shows the error view
        // together with the server message if one was given. onCompleted and onError close the
        // progress dialog that resetForm may have opened.
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        roadSubscription = mCollectService.getRoadList().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
                    @Override
                    public void onNext(HttpResult<List<CommonBean>> listHttpResult) {
                        if (listHttpResult != null) {
                            if (listHttpResult.code == 0 && listHttpResult.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                commonBeans = listHttpResult.data;
                                updateSection();
                            } else {
                                mLoadingView.showError();
                                showShortToast(listHttpResult.msg);
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mLoadingView.showError();
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * 选择路段搜索
     */
    private void openSectionSearch() {
        // The list and the current section text go to the search screen, and the picked road
        // returns through REQUEST_SEARCH.
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        ArrayList<CommonBean> commonBeansList = (ArrayList<CommonBean>) commonBeans;
        String name = tv_section.getText().toString();
        LocationSearchActivity.launch(mContext, commonBeansList, name, REQUEST_SEARCH);
    }

    private void showSecondRoadDialog() {
        Account account = AccountManager.getInstance().getAccount();
        if (account == null) {
            return;
        }
        // Shown only for an account whose orgCode is "SSJJ" and whose secRoadStatus is "1".
        if (!"SSJJ".equals(account.orgCode) || !account.secRoadStatus.equals("1")) {
            return;
        }

        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        ArrayList<CommonBean> commonBeansList = (ArrayList<CommonBean>) commonBeans;
        String name = tv_section.getText().toString();
        SecondRoadDialog dialog = new SecondRoadDialog(mContext, commonBeansList, name);
        dialog.setListener(new SecondRoadDialog.RoadSelectListener() {
            @Override
            public void onRoadSelected(CommonBean commonBean) {
                // The selection is applied only if the list contains an equal entry, and section
                // is set to the list's own instance of that entry.
                if (commonBeans.contains(commonBean)) {
                    section = commonBeans.get(commonBeans.indexOf(commonBean));
                    tv_section.setText(commonBean.name);
                }
            }

            @Override
            public void onRoadSelectError(String errorMessage) {
                showShortToast(errorMessage);
            }
        });
        dialog.show();
    }

    /**
     * 重新定位
     */
    private void resetLocation() {
        // Does nothing without a network. Otherwise it drops the synthetic section, clears the
        // shown address and section, and nulls the coordinates, so commits are refused until the
        // new fix arrives. The location listener closes the progress dialog.
        if (checkNetworkAvailable()) {
            removeNewSection();
            showProgressDialog();
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            locationService.startLocation();
            updateConfirmState();
        }
    }

    /**
     * 查询重复涉案车辆
     */
    private void queryRepeatRecord() {
        // Runs only with a valid plate and a chosen section, so the many callers can trigger it
        // freely. The request comes from the subclass, and its result is passed back with
        // FLAG_TYPE_QUERY while a progress dialog is shown.
        String plateNum = et_plateNum.getText().toString().trim().toUpperCase();
        if (!isPlateEdited || section == null || !PhoneUtils.isCarNo(plateNum)) {
            return;
        }

        createQueryObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<BanbreakQueryRecord>>() {
            @Override
            public void onNext(HttpResult<BanbreakQueryRecord> httpResult) {
                onCollectResult(FLAG_TYPE_QUERY, httpResult);
            }

            @Override
            public void onError(Throwable throwable) {
                dismissProgressDialog();
            }

            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }

            @Override
            public void onStart() {
                showProgressDialog();
            }
        });
    }

    /**
     * Receives either a query or a commit HttpResult, and code tells which one it is.
     */
    protected abstract void onCollectResult(int code, Object o);

    /**
     * Builds the duplicate-record request for the current plate and section; this class subscribes
     * to it on the IO scheduler.
     */
    protected abstract Observable<HttpResult<BanbreakQueryRecord>> createQueryObservable();

    protected void showCollectedDialog(String errorMsg, List<BanbreakQueryRecord.SyleTo> illegal, final int code) {
        BanBreakCollectedDialog dialog = new BanBreakCollectedDialog(mContext, errorMsg, illegal, code);
        dialog.setListener(new BanBreakCollectedDialog.ActionListener() {
            @Override
            public void onConfirm() {
                // Only when the code passed in is 110 does confirming clear the form for a new
                // entry; with any other code the form is kept. Cancelling closes the screen.
                if (code == 110) {
                    resetForm();
                }
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onRecordSelected(int id) {
                BanBreakDetailActivity.start(mContext, id);
            }
        });
        dialog.show();
    }

    private void removeNewSection() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        // The synthetic entry is recognised as id 0 at index 0, which is where updateSection
        // inserts it.
        if (commonBeans.get(0).id == 0) {
            Logger.log("remove new...");
            commonBeans.remove(0);
        }
    }

    private void showEntryBackDialog() {
        EntryBackDialog dialog = new EntryBackDialog(mContext);
        dialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog entryBackDialog) {
                // The dialog is cancelled before finish.
                entryBackDialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Same dialog as showCollectedDialog, but confirming always leaves the form as it is.
     */
    protected void showCollectedDialogWithoutRetry(String errorMsg, List<BanbreakQueryRecord.SyleTo> illegal, final int code) {
        BanBreakCollectedDialog banBreakCollectedDialog = new BanBreakCollectedDialog(mContext, errorMsg, illegal, code);
        banBreakCollectedDialog.setListener(new BanBreakCollectedDialog.ActionListener() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onRecordSelected(int id) {
                BanBreakDetailActivity.start(mContext, id);
            }
        });
        banBreakCollectedDialog.show();
    }

    private void commitCollect() {
        // A collection without coordinates is refused, for example right after resetLocation.
        if (currentLatLng == null) {
            showShortToast("请重新定位");
            return;
        }
        int networkType = AppUtils.getNetworkType(mContext);
        if (networkType == 0) {
            showShortToastRes(R.string.loadNetworkError);
            return;
        }
        // Network types 3 and 4 pass without a message. Any other non-zero type shows a warning
        // toast, but the upload still goes ahead because that branch does not return.
        switch (networkType) {
            case 3:
            case 4:
                break;
            default:
                showShortToastRes(R.string.loadNetwork4GError);
                break;
        }
        Map<String, String> textParams = new HashMap<>();
        List<MultipartBean> fileParams = new ArrayList<>();
        String plateNum = et_plateNum.getText().toString().trim().toUpperCase();
        String addressStr = et_address.getText().toString().trim();
        String addressRemarkStr = et_addressRemark.getText().toString().trim();

        // A synthetic section has id 0, so its name is also sent as roadName.
        textParams.put("roadId", String.valueOf(section.id));
        if (section.id == 0) {
            textParams.put("roadName", section.name);
        }
        textParams.put("carNo", plateNum);
        if (carColor != null) {
            textParams.put("carColor", carColor);
        }
        textParams.put("address", addressStr);
        if (!TextUtils.isEmpty(addressRemarkStr)) {
            textParams.put("addressRemark", addressRemarkStr);
        }
        textParams.put("longitude", String.valueOf(currentLatLng.longitude));
        textParams.put("latitude", String.valueOf(currentLatLng.latitude));
        textParams.put("isManualPos", String.valueOf(isManualPos));

        StringBuilder remarkBuilder = new StringBuilder();
        StringBuilder takeTimesBuilder = new StringBuilder();
        // Each photo that is a local file becomes a "files" part. Labels go into remarks and
        // capture times into taketimes, comma-joined in the same order as the parts. Example:
        // plate file, scene file and two extras give four parts, with remarks
        // "plate,scene,more,more". When the plate path is an identification URL, it is sent as
        // cutImageUrl with its own taketime instead.
        File platePhoto = new File(platePhotoPath);

        boolean isTakePhoto = false;
        if (platePhoto != null && platePhoto.isFile()) {
            fileParams.add(new MultipartBean("files", platePhoto));
            isTakePhoto = true;
            remarkBuilder.append(getString(R.string.platePhoto));
            takeTimesBuilder.append(plateCurrentTime);
        } else {
            textParams.put("cutImageUrl", platePhotoPath);
            textParams.put("taketime", plateCurrentTime);
        }

        File parkedPhoto = new File(parkedPhotoPath);
        if (parkedPhoto != null && parkedPhoto.isFile()) {
            fileParams.add(new MultipartBean("files", parkedPhoto));
            // The comma goes before the scene label only when a plate label was already appended.
            if (isTakePhoto) {
                remarkBuilder.append(",");
                takeTimesBuilder.append(",");
            }
            remarkBuilder.append(getString(R.string.banBreakPhoto));
            takeTimesBuilder.append(parkedCurrentTime);
        }

        if (!morePhotos.isEmpty()) {
            for (int i = 0; i < morePhotos.size(); i++) {
                String path = morePhotos.get(i);
                File photo = new File(path);
                if (photo != null && photo.isFile()) {
                    fileParams.add(new MultipartBean("files", photo));
                    remarkBuilder.append(",").append(getString(R.string.parkedMorePhoto));
                    takeTimesBuilder.append(",").append(morePhotoTakeTimes.get(i));
                }
            }
        }

        textParams.put("remarks", remarkBuilder.toString());
        textParams.put("taketimes", takeTimesBuilder.toString());

        // In manual mode the submitted coordinates, section name and address are saved under the
        // key location_address_ban.
        if (!isLocationAutoMode()) {
            // 记录手工定位地址
            LocationAddress locationAddress = new LocationAddress(currentLatLng.latitude, currentLatLng.longitude,
                    section.name, addressStr);
            SharedPrefsUtil.saveLocationAddress(mContext, locationAddress, "location_address_ban");
        }

        // The dialog is given the raw maps and hands onUpload request bodies and parts built from
        // them. The result goes to the subclass with FLAG_TYPE_COMMINT, and the dialog is
        // cancelled on completion or error.
        MapUploadDialog dialog = new MapUploadDialog(mContext, textParams, fileParams) {
            @Override
            protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> textParams, List<MultipartBody.Part> fileParams) {
                collectUploadService.saveThroughIllegal(textParams, fileParams).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<BanbreakCollect>>() {
                            @Override
                            public void onNext(HttpResult<BanbreakCollect> albHttpResult) {
                                onCollectResult(FLAG_TYPE_COMMINT, albHttpResult);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                dialog.cancel();
                                Logger.error(throwable);
                                showShortToastRes(R.string.commitError);
                            }

                            @Override
                            public void onCompleted() {
                                dialog.cancel();
                            }
                        });
            }
        };
        dialog.show();
    }

    /**
     * Clears the plate, the photos and the middle grid views, and disables confirm directly.
     * Clearing the plate text also reaches the debounced watcher, which sets isPlateEdited to
     * false a second later.
     */
    private void resetForm() {
        et_plateNum.setText("");
        carColor = null;
        parkedPhotoPath = null;
        platePhotoPath = null;
        morePhotos.clear();
        morePhotoTakeTimes.clear();
        parkedCurrentTime = null;
        plateCurrentTime = null;
        gl_photos.recycleMiddleViews();
        tv_plate.setVisibility(View.VISIBLE);
        iv_plate.setImageDrawable(null);
        iv_plate.setVisibility(View.GONE);

        tv_accident.setVisibility(View.VISIBLE);
        iv_parked.setImageDrawable(null);
        iv_parked.setVisibility(View.GONE);
        tv_confirm.setEnabled(false);

        // A list that is empty or headed by a synthetic entry is cleared so that it can be
        // reloaded. A server list is kept, and only its isSelect flags are cleared.
        if (isCommonBeansUnsynced()) {
            commonBeans.clear();
        } else {
            for (CommonBean commonBean : commonBeans) {
                commonBean.isSelect = false;
            }
        }

        resetAddress();

        // Checked again after the clear: an emptied list now counts as unsynced, so the road list
        // is reloaded, or the error view is shown when there is no network.
        if (isCommonBeansUnsynced()) {
            if (checkNetworkAvailable()) {
                showProgressDialog();
                loadCommonBeans();
            } else {
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
    }

    private void resetAddress() {
        // A manually chosen address survives a reset, while in auto mode the address is cleared
        // and a new fix is requested.
        if (isLocationAutoMode()) {
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            mapLocation = null;
            locationService.startLocation();
        }
    }

    private boolean isCommonBeansUnsynced() {
        // Example: [X(id 0), A, B] counts as unsynced because its head is synthetic, and so does
        // an empty or null list.
        return commonBeans == null || commonBeans.isEmpty() || commonBeans.get(0).id == 0;
    }

    private void uploadPlatePhoto(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.isFile() || !file.exists()) {
            return;
        }
        // The photo goes as form part "file" with a type field of "1", and the request is
        // abandoned after 8 seconds, which ends in onError with a toast.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part photoPart = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        RequestBody type = RequestBody.create(null, "1");
        service.identifyImage(type, photoPart)
                .timeout(8, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onNext(HttpResult<IdentifyResult> result) {
                // A non-zero code, or a missing crop URL, leaves the form untouched. The progress
                // dialog still closes in onCompleted.
                if (result == null || result.code != 0) {
                    return;
                }
                IdentifyResult idResult = result.data;
                if (idResult == null || idResult.cutImageUrl == null) {
                    return;
                }
                // The plate photo becomes the server's crop URL, which commitCollect then sends as
                // cutImageUrl instead of as a file. The plate text and colour are filled from the
                // same result.
                platePhotoPath = idResult.cutImageUrl;
                plateCurrentTime = DateUtils.getCurrentDateTime();
                et_plateNum.setText(idResult.carNo);
                carColor = idResult.color;
                et_plateNum.setSelection(et_plateNum.getText().length());
                tv_plate.setVisibility(View.GONE);
                iv_plate.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(platePhotoPath).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_plate);
                updateConfirmState();
            }

            @Override
            public void onError(Throwable throwable) {
                dismissProgressDialog();
                Logger.error(throwable);
                showShortToastRes(R.string.uploadTimeout);
            }

            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }
        });
    }

    private void updateHandleMenu(boolean isAutoLocation) {
        // The manual-location button works only in manual mode, and entering that mode applies the
        // address saved under the subclass's key.
        tv_handle.setEnabled(!isAutoLocation);
        if (!isAutoLocation) {
            LocationAddress locationAddress = SharedPrefsUtil.getLocationAddress(mContext, getLocationAddressKey());
            applyLocationAddress(locationAddress);

        }
        // The icon shows the mode (on for auto, off for manual) and is drawn to the right of the
        // text.
        Drawable dl;
        if (isAutoLocation) {
            dl = getResources().getDrawable(R.mipmap.ic_routine_patrol_on);
        } else {
            dl = getResources().getDrawable(R.mipmap.ic_routine_patrol_off);
        }
        // 大小.位置固定
        dl.setBounds(0, 0, dl.getMinimumWidth(), dl.getMinimumHeight());
        // 设置图片在文字的哪个方向
        tv_menu.setCompoundDrawables(null, null, dl, null);// 设置图片位置
        tv_menu.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.size_05dp));// 设置图片和text之间的间距
        tv_menu.setGravity(Gravity.CENTER_VERTICAL);
    }

    private boolean hasUnsavedInput() {
        // True when the plate text is non-empty, or a plate photo exists, or a scene photo exists.
        // Extra photos and the address do not count. Example: empty plate, no plate photo, scene
        // photo present gives true.
        return TextUtils.isEmpty(et_plateNum.getText()) ? TextUtils.isEmpty(platePhotoPath) ? !TextUtils.isEmpty(parkedPhotoPath) : true : true;
    }

    private boolean isLocationAutoMode() {
        // The preference is read on each call, so a toggle in onClick takes effect at once. It
        // defaults to auto mode.
        return (Boolean) SharedPrefsUtil.getValue(mContext, getLocationSettingKey(), true);
    }

    /**
     * Hooks for subclasses: tag text, the key of the saved manual address, and the key of the
     * location-mode setting.
     */
    protected String getTagText() {
        return "";
    }

    protected String getLocationAddressKey() {
        return "";
    }

    protected String getLocationSettingKey() {
        return "";
    }

    /**
     * When this returns false, checkRepeatCollect is skipped after a section is chosen.
     */
    protected boolean isSecondRoadEnabled() {
        return true;
    }

    /**
     * Callers run this only after section is set, because section.id is read directly. When the
     * server reports isCollect equal to 0, a dialog opens in which cancelling closes the screen
     * and confirming keeps it open.
     */
    public void checkRepeatCollect() {
        mCollectService.checkRoadCollect(String.valueOf(section.id)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<RepeatCollect>>() {
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<RepeatCollect> result) {
                        if (result == null || result.code != 0) {
                            return;
                        } else {
                            if (result.data != null) {
                                if (result.data.getIsCollect() == 0) {
                                    ReCollectDialog reCollectDialog = new ReCollectDialog(mContext);
                                    reCollectDialog.setListener(new ReCollectDialog.OnCollectListener() {
                                        @Override
                                        public void onConfirm() {
                                        }

                                        @Override
                                        public void onCancel() {
                                            finish();
                                        }
                                    });
                                    reCollectDialog.show();
                                }
                            }
                            dismissProgressDialog();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dismissProgressDialog();
                    }
                });
    }

    public static void startCollect(Context context, String name) {
        // Launches BanBreakCollectActivity with the "name" extra that initData reads.
        Intent intent = new Intent(context, BanBreakCollectActivity.class);
        intent.putExtra("name", name);
        context.startActivity(intent);
    }
}
