/*
 * Collects one parking-violation record through a single form: a violation photo, a plate photo,
 * optional extra photos, a location, a road section and a plate number. initData builds the HTTP
 * services and a one-shot location helper, initView wires the input listeners, and onViewCreated
 * picks per-type settings, restores the location mode and loads the road list. Activity results
 * and a delete broadcast write the shared photo paths, times and location fields, and each change
 * re-runs updateConfirmButton. commitData builds a multipart text map and a matching local bean,
 * then either uploads (network types 3 and 4) or offers to cache the record with LitePal. A
 * successful upload or save resets the form.
 */
package com.tornerel.trafficpolice.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.AccidentService;
import app.api.IllegalCollectApi;
import app.api.IllegalParkApi;
import app.api.LocationHelper;

import binding.EditTextChangeSource;
import binding.PlateTransformationMethod;
import binding.ViewClickSource;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.FileUtils;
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
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.BanbreakQueryRecord;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.IllegalCollectionBean;
import com.tornerel.trafficpolice.bean.IllegalCollectionImageBean;
import com.tornerel.trafficpolice.bean.LocationAddress;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.dialog.BanBreakCollectedDialog;
import com.tornerel.trafficpolice.dialog.CacheDialog;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.dialog.SecondRoadDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.BanBreakDetailActivity;
import com.tornerel.trafficpolice.ui.CameraActivity;
import com.tornerel.trafficpolice.ui.HandleLocationActivity;
import com.tornerel.trafficpolice.ui.LocationSearchActivity;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ToastUtil;
import com.google.gson.Gson;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.litepal.LitePal;

import com.bumptech.glide.Glide;

/**
 * 〈违停采集界面〉
 *
 */
public class MotorbikeCollectionFragment extends BaseFragment {
    /**
     * Tag passed to Logger.d when commitData logs the text map and the file list.
     */
    private static final String TAG = "ParkedCollectActivity";

    /**
     * Request codes that onActivityResult switches on. All seven values (1 to 7) are distinct, so
     * each camera, scan, search, handle and crop launch is routed to its own branch.
     */
    private static final int REQUEST_PHOTO_MORE = 2;
    public static final int REQUEST_PHOTO = 1;
    public static final int REQUEST_SEARCH = 4;
    public static final int CROP_PICTURE = 7;

    private static final int REQUESTCODE_PLATE = 3;
    private static final int REQUESTCODE_HANDLE = 5;
    private static final int REQUESTCODE_PLATE_NEW = 6;
    /**
     * Cap on extra photos. When morePhotos reaches 30, rl_photos is hidden so no further extra
     * photo can be started; deleting one through the preview broadcast shows it again.
     */
    private static final int MAX_PHOTOS = 30;

    /** 最近的当前位置坐标 */
    private LatLng currentLatLng;
    /** 是否手动定位的位置 */
    private int isManualPos;
    /** 当前地图位置 */
    private String mapLocation;
    /** 违停类型 */
    private int parkedType;

    /** 通用请求接口 */
    private AccidentService service;
    /** 违停采集请求接口 */
    private IllegalParkApi mCollectService;
    /** 违停采集上传接口 */
    private IllegalCollectApi collectUploadService;

    /** 定位模块 */
    private LocationHelper locationService;
    /**
     * Kept so onDestroy can unsubscribe them; roadSubscription is also replaced on every
     * loadCommonBeans call.
     */
    private Subscription clickSubscription;
    private Subscription roadSubscription;
    private Subscription uploadSubscription;

    /** 车牌照片地址 */
    private String platePhotoPath;
    /** Crop output path, taken as the plate photo once the crop returns. */
    private String cropPhotoPath;
    /** 当前选中路线 */
    private CommonBean section;
    /** 常用路线列表 */
    private List<CommonBean> commonBeans;

    private int mLastHeight;
    /**
     * Pixel sizes read from dimensions in initData: every thumbnail is loaded as an imageWidth
     * square, with imgCornner as the corner radius.
     */
    private int imageWidth;
    private int imgCornner;
    @FieldOption
    private LoadingView mLoadingView;

    // ----- 控件 -------
    @FieldOption
    private ScrollView sv_root;
    @FieldOption(required = true)
    private TextView tv_scanPlate;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_handle;
    @FieldOption(required = true)
    private TextView tv_accident;

    @FieldOption(required = true)
    private TextView tv_tag;
    @FieldOption(required = true)
    private ImageView iv_parked;

    @FieldOption(required = true)
    private TextView tv_plate;
    @FieldOption(required = true)
    private ImageView iv_plate;

    @FieldOption
    private GridLayout gl_photos;
    @FieldOption(required = true)
    private View rl_photos;

    @FieldOption(required = true)
    private TextView tv_section;
    @FieldOption
    private EditText et_plateNum;
    @FieldOption
    private EditText et_address;
    @FieldOption
    private EditText et_addressRemark;

    @FieldOption(required = true)
    private View tv_confirm;

    @FieldOption
    private CheckBox cb_location;

    /** 其他多张照片 */
    private ArrayList<String> morePhotos = new ArrayList<>();
    /**
     * Parallel to morePhotos, index for index: both lists are inserted at 0 and removed at the
     * same index, so morePhotoTakeTimes.get(i) is always the time of morePhotos.get(i).
     */
    private ArrayList<String> morePhotoTakeTimes = new ArrayList<>();
    /**
     * Set together when the camera returns a violation photo and cleared together by deletion or
     * resetForm.
     */
    private String parkedPhotoPath, parkedCurrentTime;
    private String plateCurrentTime;
    /**
     * Rebuilt from scratch on every commitData call, then attached to the bean and passed to
     * saveToCache.
     */
    private List<IllegalCollectionImageBean> illegalCollectionImageBeanList;

    /**
     * Preference keys chosen by parkedType in initView: offonKey stores whether automatic location
     * is on, and lastKey stores the last manually used address.
     */
    private String offonKey, lastKey;

    /**
     * Upload path chosen in onViewCreated: type 2002 posts to the saveCarNo path, and every other
     * type posts to the save path.
     */
    private String url;

    private String carColor;// 车辆颜色

    /**
     * True when the trimmed text is non-empty; both flags are part of the submit gate in
     * updateConfirmButton.
     */
    private boolean isPlateEdited;
    private boolean isAddressEdited;

    /**
     * The type travels in the fragment arguments so that initData can read it back under the same
     * "parkedType" key.
     */
    public static MotorbikeCollectionFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("parkedType", type);

        MotorbikeCollectionFragment fragment = new MotorbikeCollectionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        illegalCollectionImageBeanList = new ArrayList<>();
        // Relies on the arguments written by newInstance; everything else that depends on the type
        // (preference keys, URL, tag text, query and upload fields) reads this field.
        parkedType = getArguments().getInt("parkedType");

        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);

        mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);

        service = HttpFactory.getInstance(app).create(AccidentService.class);
        // The option is created by createOnceClientOption, and each startLocation call in this
        // class asks for one fix, which arrives in the listener set in onViewCreated.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
    }

    @Override
    protected void initView(View view) {
        // INVISIBLE rather than GONE, so the scan entry is hidden but keeps its space in the
        // layout.
        tv_scanPlate.setVisibility(View.INVISIBLE);

        ViewClickSource viewClickSource = new ViewClickSource();
        viewClickSource.bind(tv_handle);
        // throttleFirst lets only the first click in each one-second window through, so rapid taps
        // on tv_handle open HandleLocationActivity once, not several times.
        clickSubscription = Observable.create(viewClickSource).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(new rx.functions.Action1<View>() {
            @Override
            public void call(View view) {
                handleClick(view);
            }

            public void handleClick(View view) {
                if (view.getId() == R.id.tv_handle) {
                    HandleLocationActivity.start(MotorbikeCollectionFragment.this, REQUESTCODE_HANDLE);
                }
            }
        });

        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Maps a grid position to an index in the preview list, with extra photos starting
                // at grid position 2. Example: both main photos present, position 2 gives i = 0 +
                // 2 = 2, which is morePhotos[0] after the two main paths; with only the violation
                // photo, i = 1, again morePhotos[0].
                int i = position - 2;
                ArrayList<String> photos = new ArrayList<>();
                if (parkedPhotoPath != null) {
                    photos.add(parkedPhotoPath);
                    i++;
                }
                if (platePhotoPath != null) {
                    photos.add(platePhotoPath);
                    i++;
                }
                photos.addAll(morePhotos);
                PhotoPreviewActivity.launchFromContext(mContext, photos, i);
            }
        });
        EditTextChangeSource editTextChangeSource = new EditTextChangeSource();
        editTextChangeSource.bind(et_plateNum);
        // debounce emits on the main thread one second after the last edit, so the plate-record
        // query runs once typing pauses rather than on every keystroke.
        Observable.create(editTextChangeSource).debounce(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onError(Throwable x) {
            }

            @Override
            public void onNext(String s) {
                handlePlateInput(s);
            }

            public void handlePlateInput(String s) {
                // Trimming and upper-casing only affect the emptiness test here; queryPlateRecord
                // reads the field again and normalises it the same way for the request.
                isPlateEdited = !TextUtils.isEmpty(s.toString().trim().toUpperCase());
                et_plateNum.setSelected(isPlateEdited);
                updateConfirmButton();
                queryPlateRecord();
            }

            @Override
            public void onCompleted() {
            }
        });
        // Unlike the plate field, the address watcher runs synchronously on every change, because
        // it only updates the flag and the button and sends no request.
        et_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                isAddressEdited = !TextUtils.isEmpty(s.toString().trim());
                et_address.setSelected(isAddressEdited);
                updateConfirmButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
        // Types 1001 and 1002 get their own keys; every other type, including 1 and 2002, shares
        // the park keys, so their toggle and last address are shared.
        switch (parkedType) {
            case 1001:
                offonKey = "location_handle_direction";
                lastKey = "location_address_direction";
                break;
            case 1002:
                offonKey = "location_handle_lock";
                lastKey = "location_address_lock";
                break;
            default:
                offonKey = "location_handle_park";
                lastKey = "location_address_park";
                break;
        }
        // 定位开关
        cb_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle is persisted first, and the manual-location entry is only enabled
                // while automatic location is off.
                SharedPrefsUtil.putValue(mContext, offonKey, isChecked);
                tv_handle.setEnabled(!isChecked);
                if (isChecked) {
                    useCurrentLocation();
                } else {
                    // Turning automatic location off restores the last address saved under
                    // lastKey; if none was saved, applyLocationAddress returns at once and the
                    // fields stay as they are.
                    LocationAddress lastLocationAddress = SharedPrefsUtil.getLocationAddress(mContext, lastKey);
                    applyLocationAddress(lastLocationAddress);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_parkedcollect;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Chosen here rather than in initData, but it only depends on parkedType, which initData
        // has already set.
        url = parkedType == 2002 ? "app/illegalPark/saveCarNo.json" : "app/illegalPark/save.json";

        // Types without a case here (for example 2002) keep whatever text the layout gives tv_tag.
        switch (parkedType) {
            case 1:
                tv_tag.setText(R.string.parkedPhoto);
                break;

            case 1001:
                tv_tag.setText(R.string.parkedDirectionPhoto);
                break;

            case 1002:
                tv_tag.setText(R.string.parkedLockedPhoto);
                break;
        }

        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // A fix can arrive after the host activity is finishing; returning early keeps it
                // from touching the views or showing toasts.
                if (mContext.isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                if (amapLocation == null) {
                    showToastResId(R.string.refreshLocationError);
                    return;
                }
                int errorCode = amapLocation.getErrorCode();
                // Any non-zero error code is handled like a missing fix: a toast is shown and the
                // previous location fields are left unchanged.
                if (errorCode != 0) {
                    showToastResId(R.string.refreshLocationError);
                    return;
                }
                currentLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                // The street name becomes mapLocation, which selectSectionByLocation compares with
                // the road names, while the full address goes into the editable address field.
                mapLocation = LocationHelper.getStreet(amapLocation);

                et_address.setText(LocationHelper.getAddress(amapLocation));
                et_address.setSelection(et_address.getText().length());

                selectSectionByLocation();

                updateConfirmButton();

                // Marks this position as automatic; applyLocationAddress and the handle result set
                // it to 1, and commitData sends it as isManualPos.
                isManualPos = 0;
            }
        });

        // The default is true, so automatic location is on until the user turns it off once.
        boolean checked = (Boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
        cb_location.setChecked(checked);
        tv_handle.setEnabled(!checked);
        // In manual mode the saved address is applied straight away, because no location fix will
        // be requested.
        if (!checked) {
            applyLocationAddress(SharedPrefsUtil.getLocationAddress(mContext, lastKey));
        }
        // Retry does nothing without network. With network, roads load again, and location too
        // when automatic location is on.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetwork()) {
                    mLoadingView.showLoading();
                    loadCommonBeans();
                    if (cb_location.isChecked()) {
                        locationService.startLocation();
                    }
                }

            }
        });

        // Without network, only the error view is shown; the roads and the first fix are then
        // requested through the retry listener above.
        if (checkNetwork()) {
            loadCommonBeans();
            if (cb_location.isChecked()) {
                locationService.startLocation();
            }
        } else {
            mLoadingView.showError();
        }
    }

    /**
     * 选择最靠近当前位置的路段
     */
    private void selectSectionByLocation() {
        if (commonBeans != null && !TextUtils.isEmpty(mapLocation)) {
            for (CommonBean commonBean : commonBeans) {
                // An exact name match selects that existing road, shows the second-road dialog
                // when it applies, and queries records for the plate on that road before
                // returning.
                if (mapLocation.equals(commonBean.name)) {
                    section = commonBean;
                    tv_section.setText(commonBean.name);
                    showSecondRoadDialog();
                    queryPlateRecord();
                    return;
                }
            }
            // Without a match, a new entry with id 0 and the street name is put at index 0 and
            // selected; removeNewSection, hasNoSavedSection and commitData recognise it by that id
            // and position.
            CommonBean commonBean = new CommonBean();
            commonBean.id = 0L;
            commonBean.name = mapLocation;
            commonBeans.add(0, commonBean);
            section = commonBean;

            tv_section.setText(commonBean.name);

            showSecondRoadDialog();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // Leaves at once only when plate text and both photo paths are empty; any
                // collected input triggers the confirmation dialog.
                if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath)
                        && TextUtils.isEmpty(parkedPhotoPath)) {
                    mContext.finish();
                } else {
                    showExitDialog();
                }
                break;
            case R.id.iv_plate:
                if (platePhotoPath != null) {
                    // The preview list is violation photo, plate photo, then extras, and i points
                    // at the plate. Example: with a violation photo, list is [parked, plate, ...]
                    // and i = 1; without one, the plate is first and i = 0.
                    ArrayList<String> photos = new ArrayList<>(2 + morePhotos.size());
                    int i = 0;
                    if (parkedPhotoPath != null) {
                        photos.add(parkedPhotoPath);
                        i++;
                    }
                    photos.add(platePhotoPath);
                    if (!morePhotos.isEmpty()) {
                        photos.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromFragment(this, photos, i);
                }
                break;
            case R.id.iv_parked:
                if (parkedPhotoPath != null) {
                    // The violation photo always comes first, so the preview opens at index 0.
                    ArrayList<String> photos = new ArrayList<>(2 + morePhotos.size());
                    photos.add(parkedPhotoPath);
                    if (platePhotoPath != null) {
                        photos.add(platePhotoPath);
                    }
                    if (!morePhotos.isEmpty()) {
                        photos.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromFragment(this, photos, 0);
                }
                break;
            case R.id.tv_section:
                openSectionSearch();
                break;
            case R.id.tv_accident:
                CameraActivity.start(this, REQUEST_PHOTO);
                break;
            case R.id.rl_photos:
                CameraActivity.start(this, REQUEST_PHOTO_MORE);
                break;
            case R.id.tv_plate:
                CameraActivity.start(MotorbikeCollectionFragment.this, REQUESTCODE_PLATE_NEW);
                break;
            case R.id.tv_scanPlate:
                ScanActivity.start(MotorbikeCollectionFragment.this, 1, false, REQUESTCODE_PLATE);
                break;
            case R.id.tv_confirm:
                // The gate is evaluated again at tap time, so commitData only runs when plate
                // text, address, both photo paths and a section are all present.
                if (updateConfirmButton()) {
                    commitData();
                }
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String photoPath = intent.getStringExtra("photoPath");
            if (photoPath == null) {
                return;
            }
            if (photoPath.equals(platePhotoPath)) {
                platePhotoPath = null;
                plateCurrentTime = null;
                tv_plate.setVisibility(View.VISIBLE);
                iv_plate.setImageDrawable(null);
                iv_plate.setVisibility(View.GONE);
                // carColor came with the plate (from a scan or recognition), so it is dropped
                // together with the plate photo.
                carColor = null;
                updateConfirmButton();
            } else if (photoPath.equals(parkedPhotoPath)) {
                parkedPhotoPath = null;
                parkedCurrentTime = null;
                tv_accident.setVisibility(View.VISIBLE);
                iv_parked.setImageDrawable(null);
                iv_parked.setVisibility(View.GONE);
                updateConfirmButton();
            } else {
                // Searches from the end and stops at the first match, removing the path and its
                // time at the same index so the two lists stay aligned.
                for (int i = morePhotos.size() - 1; i >= 0; i--) {
                    if (photoPath.equals(morePhotos.get(i))) {
                        morePhotos.remove(i);
                        morePhotoTakeTimes.remove(i);
                        // the extra photos start after the first two grid children
                        if (i + 2 < gl_photos.getChildCount() - 1) {
                            gl_photos.removeViewAt(i + 2);
                        }
                        // After a removal the count is below the cap, so the add-photo tile is
                        // shown again if it was hidden.
                        if (morePhotos.size() < MAX_PHOTOS) {
                            rl_photos.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch, including the crop result which does not read the Intent, needs RESULT_OK
        // and a non-null Intent.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String photoPath;
        int vis;
        String alarmPath;
        switch (requestCode) {
            case REQUESTCODE_HANDLE:
                // A hand-picked location goes through the same path as a restored address, and the
                // position is marked manual.
                LocationAddress locationAddress = (LocationAddress) data.getSerializableExtra("locationAddress");
                applyLocationAddress(locationAddress);
                isManualPos = 1;
                break;
            case REQUESTCODE_PLATE_NEW:
                photoPath = data.getStringExtra("photoPath");
                platePhotoPath = photoPath;
                // The time is taken when the result arrives, not read from the photo, and is later
                // sent as this photo's take time.
                plateCurrentTime = DateUtils.getCurrentDateTime();

                tv_plate.setVisibility(View.GONE);
                iv_plate.setVisibility(View.VISIBLE);
                // Center-crop first, then rounded corners, at an imageWidth square; the same chain
                // is used for every thumbnail in this class.
                Glide.with(mContext).load(photoPath).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_plate);
                updateConfirmButton();
                break;
            // The crop writes to the cropPhotoPath set in cropImage, so this branch takes that
            // path as the plate photo and stamps a new time.
            case CROP_PICTURE:
                // cropImage set cropPhotoPath before launching the crop, and the crop writes its
                // output there.
                platePhotoPath = cropPhotoPath;
                plateCurrentTime = DateUtils.getCurrentDateTime();

                tv_plate.setVisibility(View.GONE);
                iv_plate.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(platePhotoPath).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_plate);
                updateConfirmButton();
                break;
            case REQUEST_PHOTO:
                photoPath = data.getStringExtra("photoPath");
                if (photoPath == null) {
                    return;
                }
                parkedPhotoPath = photoPath;
                parkedCurrentTime = DateUtils.getCurrentDateTime();

                tv_accident.setVisibility(View.GONE);
                iv_parked.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(parkedPhotoPath).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_parked);
                updateConfirmButton();

                // After the violation photo is shown, a copy of it is cropped, and that crop
                // result (CROP_PICTURE) becomes the plate photo.
                processPlateImage(photoPath);
                break;

            case REQUEST_PHOTO_MORE:
                photoPath = data.getStringExtra("photoPath");
                if (photoPath == null) {
                    return;
                }
                // Newest first: inserting at index 0 in both lists and at grid index 2 keeps grid
                // child i + 2 showing morePhotos[i], which the click and delete handlers rely on.
                morePhotos.add(0, photoPath);
                morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());

                View photoView = mInflater.inflate(R.layout.public_morephoto_collect, null);
                ImageView iv_more = (ImageView) photoView.findViewById(R.id.iv_more);
                Glide.with(mContext).load(photoPath).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_more);
                gl_photos.addViewAtIndexTwo(photoView);
                // Example: after the 30th extra photo the size is 30, which is not below
                // MAX_PHOTOS, so the add tile is hidden.
                vis = morePhotos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE;
                rl_photos.setVisibility(vis);
                break;

            // carColor from the scan is kept until the plate photo is deleted or the form is
            // reset. A number failing PhoneUtils.isCarNo empties the field rather than
            // keeping the old text.
            case REQUESTCODE_PLATE:
                IdentifyResult identifyResult = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                alarmPath = data.getStringExtra("photoPath");
                platePhotoPath = alarmPath;
                plateCurrentTime = DateUtils.getCurrentDateTime();

                // The color is taken from the scan even when the number fails the check below.
                carColor = identifyResult.color;
                if (PhoneUtils.isCarNo(identifyResult.carNo)) {
                    et_plateNum.setText(identifyResult.carNo);
                    et_plateNum.setSelection(et_plateNum.getText().length());
                } else {
                    et_plateNum.setText("");
                    ToastUtil.show(mContext);
                }

                tv_plate.setVisibility(View.GONE);
                iv_plate.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(platePhotoPath).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_plate);
                updateConfirmButton();
                break;

            case REQUEST_SEARCH:// 搜索道路
                // A null road leaves the current section, button state and records untouched.
                CommonBean commonBean = (CommonBean) data.getSerializableExtra("commonBean");
                if (commonBean == null) {
                    return;
                }
                // A searched road replaces the section without going through
                // selectSectionByLocation, so no second-road dialog is shown, but records are
                // queried for the new road.
                this.section = commonBean;
                tv_section.setText(commonBean.name);
                updateConfirmButton();
                queryPlateRecord();
                break;
        }
    }

    /**
     * processPlateImage:裁剪车牌图片. <br/>
     *
     * @param imagePath 要裁剪的图片路径
     */
    public void processPlateImage(String imagePath) {
        Observable
                .just(imagePath)
                .delay(1L, TimeUnit.SECONDS)
                .map(new rx.functions.Func1<String, String>() {
                    @Override
                    public String call(String path) {
                        // The copy target is passed on to cropImage, which sets the crop output
                        // path.
                        String copyPath = FileUtils.createPhotoFilePath(mContext);
                        return FileUtils.copyFile(path, copyPath);
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onError(Throwable x) {
                    }

                    @Override
                    public void onNext(String s) {
                        handleCroppedPath(s);
                    }

                    public void handleCroppedPath(String s) {
                        cropImage(s, CROP_PICTURE);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * 图片裁剪方法
     *
     * @param photoPath 需要裁剪的图片路径
     * @param resultCode 请求码
     */
    public void cropImage(String photoPath, int resultCode) {
        File file = new File(photoPath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        cropPhotoPath = FileUtils.createPhotoFilePath(mContext);

        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri inuriFromFile = Uri.fromFile(file);
        Uri outuriFromFile = Uri.fromFile(new File(cropPhotoPath));
        intent.setDataAndType(inuriFromFile, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("output", outuriFromFile); // 传递裁剪后的URI地址
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", false);// 如果为true 返回一个bitmap
        startActivityForResult(intent, resultCode);
    }

    @Override
    public void onDestroy() {
        // Releases the location client and all three stored subscriptions before the base class
        // tears down.
        if (locationService != null) {
            locationService.destroy();
        }
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        if (clickSubscription != null) {
            clickSubscription.unsubscribe();
        }
        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * A null address is ignored. Otherwise the address's coordinates, section name and text
     * replace the current location, and a section is chosen from its section name.
     */
    private void applyLocationAddress(LocationAddress locationAddress) {
        if (locationAddress == null) {
            return;
        }
        // 如果已经将新区加到常用路列表了
        removeNewSection();

        currentLatLng = locationAddress.latLng.toGaodeLatLng();
        mapLocation = locationAddress.section;
        et_address.setText(locationAddress.address);
        et_address.setSelection(et_address.getText().length());

        selectSectionByLocation();

        updateConfirmButton();
        isManualPos = 1;
    }

    /**
     * 更新提交按钮状态，返回是否可以提交
     */
    private boolean updateConfirmButton() {
        boolean enable = isPlateEdited
                && isAddressEdited && platePhotoPath != null
                && parkedPhotoPath != null && section != null;
        tv_confirm.setEnabled(enable);
        return enable;
    }

    private void loadCommonBeans() {
        // Cancels an earlier road request so a stale response cannot overwrite the list from a
        // newer one.
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        roadSubscription = mCollectService.getRoadList().subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
            @Override
            public void onError(Throwable x) {
                mLoadingView.showError();
                dismissProgressDialog();
            }

            @Override
            public void onNext(HttpResult<List<CommonBean>> commonBeanHttpResult) {
                handleRoadResult(commonBeanHttpResult);
            }

            public void handleRoadResult(HttpResult<List<CommonBean>> commonBeanHttpResult) {
                if (commonBeanHttpResult != null) {
                    // Only code 0 with data shows the form and stores the list; a non-zero code
                    // shows the error view and the server message, and a null result shows the
                    // error view alone.
                    if (commonBeanHttpResult.code == 0 && commonBeanHttpResult.data != null) {
                        sv_root.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);

                        commonBeans = commonBeanHttpResult.data;

                        // The list may arrive after a location fix, so the section match is tried
                        // here too.
                        selectSectionByLocation();
                    } else {
                        mLoadingView.showError();
                        showToast(commonBeanHttpResult.msg);
                    }
                } else {
                    mLoadingView.showError();
                }
            }

            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }
        });
    }

    private void openSectionSearch() {
        // With no roads loaded there is nothing to search, so the tap does nothing.
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        LocationSearchActivity.launchFromFragment(this, (ArrayList<CommonBean>) commonBeans, tv_section.getText().toString(), REQUEST_SEARCH);
    }

    /**
     * Shown only when there is a logged-in account whose orgCode is "SSJJ" and whose secRoadStatus
     * is "1", and the road list is non-empty; the dialog gets the roads and the current section
     * text.
     */
    private void showSecondRoadDialog() {
        Account account = AccountManager.getInstance().getAccount();
        if (account == null) {
            return;
        }
        if ("SSJJ".equals(account.orgCode)) {
            if (account.secRoadStatus.equals("1")) {
                if (commonBeans == null || commonBeans.isEmpty()) {
                    return;
                }
                ArrayList<CommonBean> roads = (ArrayList<CommonBean>) commonBeans;
                String name = tv_section.getText().toString();

                SecondRoadDialog dialog = new SecondRoadDialog(mContext, roads, name);
                dialog.setListener(new SecondRoadDialog.RoadSelectListener() {
                    @Override
                    public void onRoadSelected(CommonBean commonBean) {
                        // The picked road is applied only if the list contains it, and the list's
                        // own element is stored as the section.
                        if (commonBeans.contains(commonBean)) {
                            section = commonBeans.get(commonBeans.indexOf(commonBean));
                            tv_section.setText(commonBean.name);
                        }
                    }

                    @Override
                    public void onRoadSelectError(String message) {
                        showToast(message);
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Does nothing without network. Otherwise it drops any id-0 road, clears the address and
     * section text, and sets currentLatLng to null so commitData refuses to submit until the new
     * fix arrives.
     */
    private void useCurrentLocation() {
        if (checkNetwork()) {
            removeNewSection();

            showProgressDialog();
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            locationService.startLocation();
            updateConfirmButton();
        }
    }

    private void queryPlateRecord() {
        final String plateNum = et_plateNum.getText().toString().trim().toUpperCase();
        // Needs both a non-empty plate and a section; it is called after plate edits, section
        // matches and road searches, so it runs once both are present.
        if (!isPlateEdited || section == null) {
            return;
        }
        mCollectService.queryParkCarNoRecord(plateNum, section.id, parkedType).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<BanbreakQueryRecord>>() {
            @Override
            public void onError(Throwable x) {
                dismissProgressDialog();
            }

            @Override
            public void onNext(HttpResult<BanbreakQueryRecord> banbreakQueryRecordHttpResult) {
                handleQueryResult(banbreakQueryRecordHttpResult);
            }

            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }

            public void handleQueryResult(HttpResult<BanbreakQueryRecord> recordHttpResult) {
                // Only codes 110 and 1 open the record dialog with the returned data; any other
                // code is ignored.
                if (recordHttpResult != null && (recordHttpResult.code == 110 || recordHttpResult.code == 1)) {
                    dismissProgressDialog();

                    showBanBreakDialog(recordHttpResult.data.deckCarNo, recordHttpResult.data.syleTo, recordHttpResult.code);
                }
            }
        });
    }

    /**
     * Confirm resets the form only when the query returned code 110; cancel finishes the host
     * activity; tapping a record opens its detail at that position.
     */
    private void showBanBreakDialog(String image, List<BanbreakQueryRecord.SyleTo> list, final int code) {
        BanBreakCollectedDialog banBreakCollectedDialog = new BanBreakCollectedDialog(mContext, image, list, code);
        banBreakCollectedDialog.setListener(new BanBreakCollectedDialog.ActionListener() {
            @Override
            public void onConfirm() {
                if (code == 110) {
                    resetForm();
                }
            }

            @Override
            public void onCancel() {
                mContext.finish();
            }

            @Override
            public void onRecordSelected(int position) {
                BanBreakDetailActivity.start(mContext, position);
            }
        });
        banBreakCollectedDialog.show();
    }

    /**
     * Removes the road at index 0 only when its id is 0, which is where selectSectionByLocation
     * puts the road it adds from the location.
     */
    private void removeNewSection() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        if (commonBeans.get(0).id == 0) {
            Logger.log("remove new...");
            commonBeans.remove(0);
        }
    }

    /**
     * 显示退出提示框
     */
    private void showExitDialog() {
        // Confirming closes the dialog and finishes the host activity, discarding the form.
        EntryBackDialog dialog = new EntryBackDialog(mContext);
        dialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog entryBackDialog) {
                entryBackDialog.cancel();
                mContext.finish();
            }
        });
        dialog.show();
    }

    /**
     * 数据提交
     */
    private void commitData() {
        // currentLatLng is assigned by a successful location fix or an applied address and is
        // cleared when a new fix is requested. Without it no record is built.
        if (currentLatLng == null) {
            showToast("请重新定位");
            return;
        }

        final IllegalCollectionBean illegalCollectionBean = new IllegalCollectionBean();
        // The same values go into two places: textMap for the multipart upload and
        // illegalCollectionBean for the local cache, so both paths carry the same record.
        illegalCollectionBean.setUserId(AccountManager.getInstance().getUserIdString());

        long time = System.currentTimeMillis();
        // 车牌号
        String plate = et_plateNum.getText().toString().trim().toUpperCase();
        String address = et_address.getText().toString().trim();
        String addressRemark = et_addressRemark.getText().toString().trim();

        Map<String, String> textMap = new HashMap<>();
        textMap.put("roadId", String.valueOf(section.id));
        illegalCollectionBean.setRoadId(String.valueOf(section.id));

        illegalCollectionBean.setRoadName(section.name);
        // For an id-0 road from the location, the road name is also put in the text map; the bean
        // gets the name for every road.
        if (section.id == 0) {
            textMap.put("roadName", section.name);
            illegalCollectionBean.setRoadName(section.name);
        }

        textMap.put("carNo", plate);
        illegalCollectionBean.setCarNo(plate);

        // Color and address remark are sent only when present.
        if (carColor != null) {
            textMap.put("carColor", carColor);
            illegalCollectionBean.setCarColor(carColor);
        }

        textMap.put("address", address);
        illegalCollectionBean.setAddress(address);

        if (!TextUtils.isEmpty(addressRemark)) {
            textMap.put("addressRemark", addressRemark);
            illegalCollectionBean.setAddressRemark(addressRemark);
        }
        textMap.put("longitude", String.valueOf(currentLatLng.longitude));
        illegalCollectionBean.setLongitude(currentLatLng.longitude);
        textMap.put("latitude", String.valueOf(currentLatLng.latitude));
        illegalCollectionBean.setLatitude(currentLatLng.latitude);
        textMap.put("type", String.valueOf(parkedType));

        illegalCollectionBean.setType(parkedType);
        textMap.put("isManualPos", String.valueOf(isManualPos));
        illegalCollectionBean.setIsManualPos(isManualPos);
        // The creation time is the moment of submission, formatted to the minute.
        illegalCollectionBean.setCreatTime(DateUtils.formatDateMinute(time + ""));
        illegalCollectionBean.setStatus(0);

        List<MultipartBean> files = new ArrayList<>();

        StringBuilder remarks = new StringBuilder();
        StringBuilder photoTakeTimes = new StringBuilder();

        // Cleared first because the list is a field reused on every attempt, including a retry
        // from the cache dialog.
        illegalCollectionImageBeanList.clear();
        IllegalCollectionImageBean illegalCollectionImageBean = new IllegalCollectionImageBean();
        illegalCollectionImageBean.setIllegalCollectionBean(illegalCollectionBean);

        File photoFile = new File(platePhotoPath);
        boolean hasNext = false;
        // The plate photo is uploaded as a file only when it is a local file. Otherwise its path
        // is sent as cutImageUrl with its own taketime, and it is not added to remarks or
        // taketimes.
        if (photoFile != null && photoFile.isFile()) {
            files.add(new MultipartBean("files", photoFile));
            remarks.append(getString(R.string.platePhoto));
            photoTakeTimes.append(plateCurrentTime);
            hasNext = true;
        } else {
            textMap.put("cutImageUrl", platePhotoPath);
            textMap.put("taketime", plateCurrentTime);
        }

        // The plate image bean is stored with type 1 whether or not the plate was a local file, so
        // the cached record always lists the plate image.
        illegalCollectionImageBean.setType(1);
        illegalCollectionImageBean.setPath(platePhotoPath);
        illegalCollectionImageBean.setImageName(getString(R.string.platePhoto));
        illegalCollectionImageBean.setCreatTime(plateCurrentTime);
        illegalCollectionImageBeanList.add(illegalCollectionImageBean);

        photoFile = new File(parkedPhotoPath);
        if (photoFile != null && photoFile.isFile()) {
            files.add(new MultipartBean("files", photoFile));
            // hasNext says whether the plate entry was written, so the separator comes only after
            // it. Example: plate file, violation file and one extra give three comma-separated
            // remarks and three comma-separated times.
            if (hasNext) {
                remarks.append(",");
                photoTakeTimes.append(",");
            }
            remarks.append(getString(R.string.parkedPhoto));
            photoTakeTimes.append(parkedCurrentTime);

            illegalCollectionImageBean = new IllegalCollectionImageBean();
            illegalCollectionImageBean.setIllegalCollectionBean(illegalCollectionBean);
            illegalCollectionImageBean.setType(0);
            illegalCollectionImageBean.setPath(parkedPhotoPath);
            illegalCollectionImageBean.setImageName(getString(R.string.parkedPhoto));
            illegalCollectionImageBean.setCreatTime(parkedCurrentTime);
            illegalCollectionImageBeanList.add(illegalCollectionImageBean);
        }

        if (!morePhotos.isEmpty()) {
            // Extras are added in list order, newest first, and only those that are still files;
            // each gets a leading comma in both strings.
            for (int i = 0; i < morePhotos.size(); i++) {
                photoFile = new File(morePhotos.get(i));
                if (photoFile != null && photoFile.isFile()) {
                    files.add(new MultipartBean("files", photoFile));
                    remarks.append(",");
                    remarks.append(getString(R.string.parkedMorePhoto));
                    photoTakeTimes.append(",");
                    photoTakeTimes.append(morePhotoTakeTimes.get(i));

                    illegalCollectionImageBean = new IllegalCollectionImageBean();
                    illegalCollectionImageBean.setIllegalCollectionBean(illegalCollectionBean);
                    illegalCollectionImageBean.setType(0);
                    illegalCollectionImageBean.setPath(photoFile.getPath());
                    illegalCollectionImageBean.setImageName(getString(R.string.parkedMorePhoto));
                    illegalCollectionImageBean.setCreatTime(morePhotoTakeTimes.get(i));
                    illegalCollectionImageBeanList.add(illegalCollectionImageBean);
                }
            }
        }
        illegalCollectionBean.setImagePathList(illegalCollectionImageBeanList);

        textMap.put("remarks", remarks.toString());
        textMap.put("taketimes", photoTakeTimes.toString());

        // In manual mode this address becomes the one restored under lastKey next time.
        if (!cb_location.isChecked()) {
            SharedPrefsUtil.saveLocationAddress(mContext, new LocationAddress(
                    currentLatLng.latitude, currentLatLng.longitude, section.name, address), lastKey);
        }

        Logger.d(TAG, "commitDatas: " + new Gson().toJson(textMap));
        Logger.d(TAG, "commitDatas: " + new Gson().toJson(files));
        // Network types 3 and 4 go through the upload dialog; every other type goes straight to
        // the cache dialog.
        switch (AppUtils.getNetworkType(mContext)) {
            case 3:
            case 4:
                new MapUploadDialog(mContext, textMap, files) {
                    @Override
                    protected void onUpload(final MapUploadDialog uploadDialog, Map<String, RequestBody> textMap, List<MultipartBody.Part> files) {
                        // The dialog hands over its own request bodies and parts; the subscription
                        // is stored so onDestroy can cancel an upload still running.
                        uploadSubscription = collectUploadService.uploadParkIllegal(url, textMap, files).subscribeOn(rx.schedulers.Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<HttpResult<String>>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        // A failed upload closes the dialog, reports the error and
                                        // offers to cache the same bean and image list.
                                        uploadDialog.cancel();
                                        showToastResId(R.string.commitError);
                                        Logger.error(e);
                                        saveToCache(illegalCollectionBean, illegalCollectionImageBeanList);
                                    }

                                    @Override
                                    public void onNext(HttpResult<String> stringHttpResult) {
                                        handleUploadResult(stringHttpResult);
                                    }

                                    public void handleUploadResult(HttpResult<String> stringHttpResult) {
                                        if (stringHttpResult != null) {
                                            // Only code 0 resets the form; any other code shows
                                            // the server message and keeps the form so it can be
                                            // sent again.
                                            if (stringHttpResult.code == 0) {
                                                showToastResId(R.string.commitSuccess);
                                                uploadDialog.cancel();
                                                resetForm();
                                            } else {
                                                showToast(stringHttpResult.msg);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCompleted() {
                                        uploadDialog.cancel();
                                    }
                                });
                    }
                }.show();
                break;
            default:
                saveToCache(illegalCollectionBean, illegalCollectionImageBeanList);
                break;
        }
    }

    /**
     * In the dialog, the cancel action saves all image beans and then the bean with LitePal, and
     * only when the bean saves does it reset the form and broadcast
     * "SAVE_ILLEGAL_COLLECTION_CACHE"; the confirm action runs commitData again.
     */
    private void saveToCache(final IllegalCollectionBean illegalCollectionBean, final List<IllegalCollectionImageBean> imageBeans) {

        CacheDialog dialog = new CacheDialog(mContext);
        dialog.setListener(new CacheDialog.CacheActionListener() {
            @Override
            public void onCancel(CacheDialog dialog) {
                LitePal.saveAll(imageBeans);
                if (illegalCollectionBean.save()) {
                    resetForm();
                    showToast("保存数据成功");
                    sendLocalBroadcast(new Intent("SAVE_ILLEGAL_COLLECTION_CACHE"));
                }
            }

            @Override
            public void onConfirm(CacheDialog dialog) {
                commitData();
            }
        });
        dialog.show();
    }

    private void resetForm() {
        // Clearing the plate text makes the debounced watcher set isPlateEdited to false about a
        // second later.
        et_plateNum.setText("");
        carColor = null;

        // recycle、clear old photos
        parkedPhotoPath = null;
        platePhotoPath = null;
        morePhotos.clear();
        morePhotoTakeTimes.clear();
        parkedCurrentTime = null;
        plateCurrentTime = null;
        // Extras are dropped from both lists and the grid together, so grid positions and list
        // indexes still match for new extras.
        gl_photos.recycleMiddleViews();

        tv_plate.setVisibility(View.VISIBLE);
        iv_plate.setImageDrawable(null);
        iv_plate.setVisibility(View.GONE);

        tv_accident.setVisibility(View.VISIBLE);
        iv_parked.setImageDrawable(null);
        iv_parked.setVisibility(View.GONE);

        tv_confirm.setEnabled(false);

        // A list that is missing, empty or headed by an id-0 road is cleared so it can be fetched
        // again; a list from the server is kept with every selection flag reset.
        if (hasNoSavedSection()) {
            commonBeans.clear();
        } else {
            for (CommonBean commonBean : commonBeans) {
                commonBean.isSelect = false;
            }
        }
        resetLocationFields();

        // Checked after the clear above, so a cleared list always leads to a reload, or to the
        // error view with the form hidden when there is no network.
        if (hasNoSavedSection()) {
            if (checkNetwork()) {
                showProgressDialog();
                loadCommonBeans();
            } else {
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
    }

    private void resetLocationFields() {
        // If automatic location is on,
        // clear the address and section and locate again.
        if (cb_location.isChecked()) {
            et_address.setText("");
            tv_section.setText("");

            currentLatLng = null;
            mapLocation = null;
            // mapLocation is cleared too, so no section is matched until the new fix supplies a
            // street name.
            locationService.startLocation();
        }
    }

    private boolean hasNoSavedSection() {
        // True when there are no roads, or when the first road is the id-0 entry added from a
        // location.
        return commonBeans == null || commonBeans.isEmpty() || commonBeans.get(0).id == 0;
    }

    /**
     * Does nothing for a null path or a path that is not an existing file. Otherwise it posts the
     * file as part "file" with a text part "1" and an 8 second timeout; a response with code 0 and
     * a cutImageUrl becomes the plate photo, plate number and color.
     */
    private void recognizePlate(String path) {

        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.isFile() || !file.exists()) {
            return;
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        RequestBody image = RequestBody.create(null, "1");

        service.identifyImage(image, part)
                .timeout(8L, TimeUnit.SECONDS)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        Logger.error(e);
                        showToastResId(R.string.uploadTimeout);
                    }

                    @Override
                    public void onNext(HttpResult<IdentifyResult> result) {
                        handleIdentifyResult(result);
                    }

                    public void handleIdentifyResult(HttpResult<IdentifyResult> result) {
                        // A non-zero code or missing data ends silently; only a timeout or network
                        // error shows the upload-timeout toast.
                        if (result == null || result.code != 0 || result.data == null) {
                            return;
                        }
                        IdentifyResult identifyResult = result.data;
                        if (identifyResult == null || identifyResult.cutImageUrl == null) {
                            return;
                        }
                        // The plate path here is the returned cutImageUrl, which commitData sends
                        // as cutImageUrl when it is not a local file.
                        platePhotoPath = identifyResult.cutImageUrl;
                        plateCurrentTime = DateUtils.getCurrentDateTime();

                        et_plateNum.setText(identifyResult.carNo);
                        carColor = identifyResult.color;
                        et_plateNum.setSelection(et_plateNum.getText().length());

                        tv_plate.setVisibility(View.GONE);
                        iv_plate.setVisibility(View.VISIBLE);

                        Glide.with(mContext).load(platePhotoPath).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_plate);
                        updateConfirmButton();
                    }

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }
                });
    }
}
