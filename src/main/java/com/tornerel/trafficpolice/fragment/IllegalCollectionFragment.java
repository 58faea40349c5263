/*
 * Drives a collection form for parking-type violations: the user fills in a plate, a road section
 * and an address, attaches a violation photo, a plate photo and up to 30 extra photos, and then
 * uploads the record or caches it locally with LitePal. A road list loaded from the server and a
 * location fix (automatic or manual) arrive separately, and updateSection reconciles whichever
 * comes second into the chosen section. updateConfirmState gates the confirm button on five shared
 * flags and paths. commitRecord builds a multipart parameter map and a database bean side by side,
 * uploading on network types 3 or 4 and otherwise offering to cache. parkedType, passed in through
 * newInstance, selects the upload URL, preference keys, photo label and success broadcast.
 */
package com.tornerel.trafficpolice.fragment;

import android.app.Activity;
import android.content.Intent;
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
 * 违停采集
 */
public class IllegalCollectionFragment extends BaseFragment {

    private static final String TAG = "ParkedCollectActivity";

    /**
     * Cap on extra photos; once morePhotos reaches it the add-photo entry rl_photos is hidden, and
     * deleting one shows it again.
     */
    private static final int MAX_PHOTOS = 30;//拍照最大张数

    /**
     * Request codes passed to CameraActivity, ScanActivity, LocationSearchActivity and
     * HandleLocationActivity; onActivityResult dispatches on them, so each must be distinct.
     */
    public static final int REQUEST_PHOTO = 1;// 拍照（违停照）
    public static final int REQUEST_SEARCH = 4;
    private static final int REQUEST_PHOTO_MORE = 2;
    private static final int REQUESTCODE_PLATE = 3;//扫车牌
    private static final int REQUESTCODE_PLATE_NEW = 6;//车牌
    private static final int REQUESTCODE_HANDLE = 5;//手动定位

    /**
     * Currently selected road section; a null value keeps the confirm button disabled and stops
     * queryPlateRecord from running.
     */
    private CommonBean section;
    @FieldOption
    private EditText et_plateNum;
    @FieldOption
    private EditText et_address;
    @FieldOption
    private EditText et_addressRemark;
    @FieldOption
    private CheckBox cb_location;
    @FieldOption(required = true)
    private View tv_confirm;
    @FieldOption(required = true)
    private TextView tv_plate;
    @FieldOption(required = true)
    private View rl_photos;
    @FieldOption(required = true)
    private TextView tv_section;//路段选择
    @FieldOption(required = true)
    private TextView tv_tag;
    @FieldOption
    private TextView tv_title;

    @FieldOption
    private LoadingView mLoadingView;

    @FieldOption(required = true)
    private ImageView iv_parked;
    @FieldOption(required = true)
    private TextView tv_scanPlate;// 扫车牌
    @FieldOption(required = true)
    private TextView tv_accident;
    @FieldOption(required = true)
    private ImageView iv_plate;
    @FieldOption
    private GridLayout gl_photos;
    @FieldOption
    private TextView tv_handle;
    @FieldOption
    private ScrollView sv_root;

    /**
     * One-shot location client created in initData; its listener is attached in onViewCreated and
     * it is destroyed in onDestroy.
     */
    private LocationHelper locationService;

    /**
     * Subscription to throttled clicks on tv_handle, cancelled in onDestroy.
     */
    private Subscription clickSubscription;
    /**
     * Set from the fragment arguments in initData; 1001, 1002, 1 and 2002 are the values given
     * distinct handling in this class.
     */
    private int parkedType = 1;
    /**
     * Coordinates of the current fix or applied address; commitRecord refuses to submit while it
     * is null.
     */
    private LatLng currentLatLng;
    /**
     * Street name from the last fix or stored address; updateSection looks for a road with exactly
     * this name.
     */
    private String mapLocation;//建议从地图获取的路段
    /**
     * Road list from the server; index 0 may hold a locally created entry with id 0 when the
     * located street matched no road.
     */
    private List<CommonBean> commonBeans;

    /**
     * Upload endpoint, chosen in onViewCreated from parkedType.
     */
    private String url;
    /**
     * Parallel lists, newest first: morePhotoTakeTimes.get(i) is the capture time of
     * morePhotos.get(i), so every add or remove must touch both at the same index.
     */
    private ArrayList<String> morePhotos = new ArrayList<>();
    private ArrayList<String> morePhotoTakeTimes = new ArrayList<>();
    /**
     * A path is non-null only while that photo is attached; the time is recorded when the photo
     * result arrives.
     */
    private String parkedPhotoPath, parkedCurrentTime;
    private String platePhotoPath, plateCurrentTime;
    /**
     * Plate colour from a scan or recognition result; sent only when non-null and cleared when the
     * plate photo is deleted or the form is reset.
     */
    private String carColor;

    /**
     * Validity flags kept by the text watchers and fed into updateConfirmState.
     */
    private boolean isAddressEdited;
    private boolean isPlateEdited;

    private int mLastHeight;

    /**
     * 是否拖动：1=是,0=否
     */
    private int isManualPos;

    /**
     * Preference keys: offonKey holds whether automatic location is on, lastKey holds the last
     * manually used address; both depend on parkedType and are set in initView.
     */
    private String offonKey, lastKey;// gps模式存储
    /**
     * Pixel size used to load every thumbnail square, and the corner radius applied after the
     * centre crop.
     */
    private int imageWidth, imgCornner;
    private IllegalParkApi mCollectService;
    private Subscription roadSubscription;
    private Subscription uploadSubscription;
    private IllegalCollectApi collectUploadService;
    private AccidentService service;
    /**
     * Image rows for the record being committed; cleared and refilled on each commitRecord call,
     * then handed to the cache or the upload error path.
     */
    private List<IllegalCollectionImageBean> illegalCollectionImageBeanList;

    /**
     * Factory that stores the type in the arguments, where initData reads it back as parkedType.
     */
    public static IllegalCollectionFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("parkedType", type);
        IllegalCollectionFragment fragment = new IllegalCollectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_parkedcollect;
    }

    /**
     * Reads parkedType and builds the three API clients and the location helper; the upload client
     * comes from createUpload while the others come from create.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        illegalCollectionImageBeanList = new ArrayList<>();
        parkedType = getArguments().getInt("parkedType");
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
    }

    @Override
    protected void initView(View mContentView) {
        ViewClickSource clickSource = new ViewClickSource();
        clickSource.bind(tv_handle);
        // throttleFirst passes only the first click in each 1000 ms window, so a quick double tap
        // opens the manual location screen once.
        clickSubscription = Observable.create(clickSource).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(new rx.functions.Action1() {
            // 手动选择定位
            @Override
            public void call(Object view) {
                handleClick((View) view);
            }

            public void handleClick(View view) {
                if (view.getId() == R.id.tv_handle) {
                    HandleLocationActivity.start(IllegalCollectionFragment.this, REQUESTCODE_HANDLE);
                }
            }
        });
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The extra-photo views sit from grid index 2 onwards, so position minus 2 indexes
                // morePhotos; each present main photo shifts it up by one in the preview list.
                // Example: position 3 with both main photos set gives 1 + 2 = 3, which is
                // morePhotos[1] in [parked, plate, more0, more1].
                int currentIndex = position - 2;
                ArrayList<String> infos = new ArrayList<>();
                if (null != parkedPhotoPath) {
                    infos.add(parkedPhotoPath);
                    currentIndex++;
                }
                if (null != platePhotoPath) {
                    infos.add(platePhotoPath);
                    currentIndex++;
                }
                // Preview order is parked, plate, then extras, the same order onClick uses for the
                // two thumbnails.
                infos.addAll(morePhotos);
                PhotoPreviewActivity.launchFromContext(mContext, infos, currentIndex);
            }
        });

        // Plate edits are debounced for 1000 ms on the main thread, so validation and the record
        // lookup run once the user pauses typing rather than on every key.
        EditTextChangeSource changeSource = new EditTextChangeSource();
        changeSource.bind(et_plateNum);
        Observable.create(changeSource).debounce(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            public void handleText(String text) {
                // Validity is checked on the trimmed upper-case text, the same form commitRecord
                // and queryPlateRecord send.
                isPlateEdited = PhoneUtils.isCarNo(text.toString().trim().toUpperCase());
                et_plateNum.setSelected(isPlateEdited);
                updateConfirmState();
                // queryPlateRecord returns at once unless the plate is valid and a section is
                // chosen.
                queryPlateRecord();
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(Object s) {
                handleText((String) s);
            }

            @Override
            public void onCompleted() {
            }
        });
        et_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
                // The address only has to be non-blank; whitespace alone leaves the confirm button
                // disabled.
                isAddressEdited = !TextUtils.isEmpty(text.toString().trim());
                et_address.setSelected(isAddressEdited);
                updateConfirmState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));

        // Types 1001 and 1002 get their own preference keys; every other type, 1 and 2002
        // included, shares the park keys.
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
        // Toggling the switch stores the choice under offonKey and enables manual location only
        // while automatic location is off.
        cb_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPrefsUtil.putValue(mContext, offonKey, isChecked);
                tv_handle.setEnabled(!isChecked);
                if (isChecked) {
                    onLocationSwitchOn();
                } else {
                    // When switching to manual, the last address saved under lastKey by
                    // commitRecord is restored; nothing changes if none was saved.
                    LocationAddress locationAddress = SharedPrefsUtil.getLocationAddress(mContext, lastKey);
                    applyLocationAddress(locationAddress);
                }
            }
        });
    }

    /**
     * Depends on offonKey and lastKey, so initView must have run first; loads the road list and
     * starts locating when the network check passes.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Type 2002 posts to saveCarNo.json; all others post to save.json.
        url = parkedType == 2002 ? "app/illegalPark/saveCarNo.json" : "app/illegalPark/save.json";

        // Only types 1001, 1002 and 1 change the photo label; any other type keeps the label from
        // the layout.
        switch (parkedType) {
            case 1001:
                tv_tag.setText(R.string.parkedDirectionPhoto);
                break;
            case 1002:
                tv_tag.setText(R.string.parkedLockedPhoto);
                break;
            case 1:
                tv_tag.setText(R.string.parkedPhoto);
                break;
        }

        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // The fix can arrive after the host activity has begun finishing, so the callback
                // stops before touching views.
                if (mContext.isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                if (aMapLocation == null) {
                    showToastResId(R.string.refreshLocationError);
                    return;
                }
                if (aMapLocation.getErrorCode() != 0) {
                    showToastResId(R.string.refreshLocationError);
                    return;
                }
                // A successful fix replaces the coordinates, street and address text and clears
                // the manual flag, overwriting any earlier manual address.
                currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                mapLocation = LocationHelper.getStreet(aMapLocation);
                et_address.setText(LocationHelper.getAddress(aMapLocation));
                et_address.setSelection(et_address.getText().length());

                // If the road list has not loaded yet, updateSection returns and loadCommonBeans
                // resolves the section later from the stored street.
                updateSection();
                updateConfirmState();
                isManualPos = 0;
            }
        });

        // Automatic location defaults to on when no preference is stored yet.
        boolean isRefreshLocation = (boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
        cb_location.setChecked(isRefreshLocation);
        tv_handle.setEnabled(!isRefreshLocation);
        if (!isRefreshLocation) {
            LocationAddress locationAddress = SharedPrefsUtil.getLocationAddress(mContext, lastKey);
            applyLocationAddress(locationAddress);
        }

        // Retry repeats the initial load only when the network check passes, locating again only
        // if automatic mode is on.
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
        // Without network the form stays behind the error view until retry succeeds.
        if (checkNetwork()) {
            loadCommonBeans();
            if (isRefreshLocation) {
                locationService.startLocation();
            }
        } else {
            mLoadingView.showError();
        }
    }

    /**
     * Needs both the road list and a street name; whichever of loadCommonBeans or the location
     * callback finishes second completes the match.
     */
    private void updateSection() {
        if (commonBeans == null || TextUtils.isEmpty(mapLocation)) {
            return;
        }
        // A road whose name equals the street exactly is selected, and the plate record is checked
        // for that road.
        for (CommonBean commonBean : commonBeans) {
            if (mapLocation.equals(commonBean.name)) {
                section = commonBean;
                tv_section.setText(commonBean.name);
                queryPlateRecord();
                return;
            }
        }
        // With no match, the street becomes a new road with id 0 at the front of the list;
        // commitRecord then also sends its name, and removeNewSection and isSectionNew recognise
        // it by that id.
        CommonBean commonBean = new CommonBean();
        commonBean.id = 0L;
        commonBean.name = mapLocation;
        commonBeans.add(0, commonBean);
        section = commonBean;
        tv_section.setText(commonBean.name);
    }

    /**
     * Click handler for the form's buttons; this class does not bind it, so the listener hookup
     * for these ids is done outside this file.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_confirm: // 上传
                // updateConfirmState is checked again here, so a click is refused if the form has
                // become incomplete.
                if (updateConfirmState()) {
                    commitRecord();
                }
                break;
            case R.id.tv_accident: // 违停照
                CameraActivity.start(this, REQUEST_PHOTO);
                break;
            case R.id.rl_photos: // 加拍
                CameraActivity.start(this, REQUEST_PHOTO_MORE);
                break;
            case R.id.tv_scanPlate:
                ScanActivity.start(this, 1, false, REQUESTCODE_PLATE);
                break;
            case R.id.iv_return:
                // Leaves at once when no plate text and neither main photo exist; otherwise the
                // user confirms discarding the entry.
                if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath) && TextUtils.isEmpty(parkedPhotoPath)) {
                    mContext.finish();
                } else {
                    confirmExit();
                }
                break;
            case R.id.iv_parked:
                if (null != parkedPhotoPath) {
                    // The parked photo previews at index 0 because it always comes first in the
                    // list.
                    ArrayList<String> infos = new ArrayList<>(morePhotos.size() + 2);
                    infos.add(parkedPhotoPath);
                    if (null != platePhotoPath) {
                        infos.add(platePhotoPath);
                    }
                    if (!morePhotos.isEmpty()) {
                        infos.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromFragment(this, infos, 0);
                }
                break;
            case R.id.iv_plate:
                if (null != platePhotoPath) {
                    ArrayList<String> infos = new ArrayList<>(morePhotos.size() + 2);
                    // The plate photo index is 1 when a parked photo precedes it, otherwise 0.
                    int currentIndex = 0;
                    if (null != parkedPhotoPath) {
                        infos.add(parkedPhotoPath);
                        currentIndex++;
                    }
                    infos.add(platePhotoPath);
                    if (!morePhotos.isEmpty()) {
                        infos.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromFragment(this, infos, currentIndex);
                }
                break;
            case R.id.tv_plate:
                CameraActivity.start(this, REQUESTCODE_PLATE_NEW);
                break;
            case R.id.tv_section:
                showSectionPicker();
                break;
        }
    }

    /**
     * The preview screen broadcasts this action when the user deletes a photo; the base class
     * registers for the actions returned here.
     */
    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    /**
     * The deleted path is matched against the plate photo, then the parked photo, then the extras;
     * only the first match is removed.
     */
    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String photoPath = intent.getStringExtra("photoPath");
            if (photoPath == null) return;
            // Deleting the plate photo also clears carColor, since the colour came with that
            // photo.
            if (photoPath.equals(platePhotoPath)) {
                platePhotoPath = null;
                plateCurrentTime = null;
                tv_plate.setVisibility(View.VISIBLE);
                iv_plate.setImageDrawable(null);
                iv_plate.setVisibility(View.GONE);
                carColor = null;
                updateConfirmState();
            } else if (photoPath.equals(parkedPhotoPath)) {
                parkedPhotoPath = null;
                parkedCurrentTime = null;
                tv_accident.setVisibility(View.VISIBLE);
                iv_parked.setImageDrawable(null);
                iv_parked.setVisibility(View.GONE);
                updateConfirmState();
            } else {
                // Searching from the end removes the last occurrence if the same path was added
                // twice, keeping both parallel lists aligned at index i.
                for (int i = morePhotos.size() - 1; i >= 0; i--) {
                    String item = morePhotos.get(i);
                    if (photoPath.equals(item)) {
                        morePhotos.remove(i);
                        morePhotoTakeTimes.remove(i);
                        // Extra photo i is grid child i + 2; the guard removes it only when that
                        // index lies before the grid's last child.
                        if (i + 2 < gl_photos.getChildCount() - 1) {
                            gl_photos.removeViewAt(i + 2);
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

    /**
     * Results are handled only when the activity returned RESULT_OK with data; a cancelled camera
     * or picker leaves the form untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Activity activity = mContext;
        if (activity.RESULT_OK == resultCode && null != data) {
            String photoPath;
            switch (requestCode) {
                case REQUEST_PHOTO:
                    photoPath = data.getStringExtra("photoPath");
                    if (photoPath == null) return;
                    parkedPhotoPath = photoPath;
                    // The time recorded is when the result arrived, not read from the image file.
                    parkedCurrentTime = DateUtils.getCurrentDateTime();
                    tv_accident.setVisibility(View.GONE);

                    iv_parked.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(parkedPhotoPath).fitCenter().override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                            .into(iv_parked);
                    updateConfirmState();
                    // Plate recognition is attempted on the parked photo only when the network is
                    // available; a success fills in the plate photo and number.
                    if (AppUtils.isNetworkAvailable(mContext)) {
                        identifyPlate(parkedPhotoPath);
                    }
                    break;
                case REQUEST_PHOTO_MORE:
                    photoPath = data.getStringExtra("photoPath");
                    if (photoPath == null) return;
                    // Inserting at 0 matches addViewAtIndexTwo, so morePhotos index i keeps
                    // corresponding to grid child i + 2.
                    morePhotos.add(0, photoPath);
                    morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());
                    View moreView = mInflater.inflate(R.layout.public_morephoto_collect, null);
                    ImageView iv_more = (ImageView) moreView.findViewById(R.id.iv_more);
                    Glide.with(mContext).load(photoPath).fitCenter().override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                            .into(iv_more);
                    gl_photos.addViewAtIndexTwo(moreView);
                    // The add-photo entry hides once MAX_PHOTOS extras exist.
                    rl_photos.setVisibility(morePhotos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);
                    break;
                case REQUESTCODE_PLATE:
                    // The scan supplies the plate crop, its colour and the recognised number; an
                    // invalid number empties the plate field and shows a toast instead.
                    IdentifyResult result = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                    platePhotoPath = data.getStringExtra("photoPath");
                    plateCurrentTime = DateUtils.getCurrentDateTime();
                    carColor = result.color;
                    if (PhoneUtils.isCarNo(result.carNo)) {
                        et_plateNum.setText(result.carNo);
                        et_plateNum.setSelection(et_plateNum.getText().length());
                    } else {
                        et_plateNum.setText("");
                        ToastUtil.show(mContext);
                    }
                    tv_plate.setVisibility(View.GONE);

                    iv_plate.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(platePhotoPath).fitCenter().override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                            .into(iv_plate);
                    updateConfirmState();
                    break;
                // A section picked from the search screen replaces the located one and triggers a
                // plate record check.
                case REQUEST_SEARCH:
                    CommonBean commonBean = (CommonBean) data.getSerializableExtra("commonBean");
                    if (commonBean == null) return;
                    section = commonBean;
                    tv_section.setText(section.name);
                    updateConfirmState();
                    queryPlateRecord();
                    break;
                // A manually chosen location is marked with isManualPos = 1, which commitRecord
                // sends.
                case REQUESTCODE_HANDLE:
                    applyLocationAddress((LocationAddress) data.getSerializableExtra("locationAddress"));
                    isManualPos = 1;
                    break;
                // A plain camera photo of the plate leaves carColor and the plate text as they
                // were.
                case REQUESTCODE_PLATE_NEW:
                    platePhotoPath = data.getStringExtra("photoPath");
                    plateCurrentTime = DateUtils.getCurrentDateTime();
                    tv_plate.setVisibility(View.GONE);
                    iv_plate.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(platePhotoPath).fitCenter().override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                            .into(iv_plate);
                    updateConfirmState();
                    break;
            }
        }
    }

    /**
     * Releases the location client and cancels the road-list, click and upload subscriptions
     * before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (null != locationService) {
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
     * Shared by the manual location result, the switch turning off and startup in manual mode; a
     * null address changes nothing.
     */
    private void applyLocationAddress(LocationAddress locationAddress) {
        if (locationAddress == null) {
            return;
        }
        // Any id-0 road created for an earlier street is dropped first, so at most one synthetic
        // entry sits at the list front.
        removeNewSection();
        mapLocation = locationAddress.section;
        currentLatLng = locationAddress.latLng.toGaodeLatLng();
        et_address.setText(locationAddress.address);
        et_address.setSelection(et_address.getText().length());
        updateSection();
        updateConfirmState();
        isManualPos = 1;
    }

    /**
     * Confirm is enabled only with a valid plate, a non-blank address, both main photos and a
     * section; the result is returned so onClick can reuse the check.
     */
    private boolean updateConfirmState() {
        boolean canClick = isPlateEdited && isAddressEdited && null != platePhotoPath && null != parkedPhotoPath && section != null;
        tv_confirm.setEnabled(canClick);
        return canClick;
    }

    /**
     * Fetches the road list on an IO thread and handles it on the main thread; a failure or
     * non-zero code leaves the error view showing for retry.
     */
    private void loadCommonBeans() {
        // Cancels a previous request so two responses cannot both overwrite commonBeans.
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        roadSubscription = mCollectService.getRoadList().subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onError(Throwable throwable) {
                        mLoadingView.showError();
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(Object httpResult) {
                        handleResult((HttpResult) httpResult);
                    }

                    // Code 0 with data counts as success; a null result or missing data shows the
                    // error view.
                    public void handleResult(HttpResult<List<CommonBean>> httpResult) {
                        if (httpResult != null) {
                            if (httpResult.code == 0 && httpResult.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);

                                // Storing the list lets updateSection match the street from a fix
                                // that may have arrived earlier.
                                commonBeans = httpResult.data;
                                updateSection();
                            } else {
                                mLoadingView.showError();
                                showToast(httpResult.msg);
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

    /**
     * Opens the section search with the current list and the shown section name; does nothing
     * before the list has loaded or when it is empty.
     */
    private void showSectionPicker() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        ArrayList<CommonBean> items = (ArrayList<CommonBean>) commonBeans;
        LocationSearchActivity.launchFromFragment(this, items, tv_section.getText().toString(), REQUEST_SEARCH);
    }

    /**
     * Clears address, section text and coordinates so nothing stale can be submitted before the
     * new fix arrives; skipped entirely without network.
     */
    private void onLocationSwitchOn() {
        if (checkNetwork()) {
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
     * Asks the server whether this plate already has a record on this road for this type; results
     * other than codes 110 and 1 are ignored.
     */
    private void queryPlateRecord() {
        String carNo = et_plateNum.getText().toString().trim().toUpperCase();
        // All three must hold, so typing a plate before a section is chosen triggers no request
        // until a section is set.
        if (!isPlateEdited || section == null || !PhoneUtils.isCarNo(carNo)) {
            return;
        }
        mCollectService.queryParkCarNoRecord(carNo, section.id, parkedType).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object httpResult) {
                handleResult((HttpResult) httpResult);
            }

            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable throwable) {
                dismissProgressDialog();
            }

            public void handleResult(HttpResult<BanbreakQueryRecord> httpResult) {
                if (httpResult != null) {
                    if (httpResult.code == 110 || httpResult.code == 1) {
                        dismissProgressDialog();
                        showBanBreakDialog(httpResult.data.deckCarNo, httpResult.data.syleTo, httpResult.code);
                    }
                }
            }
        });
    }

    /**
     * Shows the existing-record dialog: confirming resets the form only for code 110, cancelling
     * closes the host activity, and picking a record opens its detail screen.
     */
    private void showBanBreakDialog(String deckCarNo, List<BanbreakQueryRecord.SyleTo> syleTo, int code) {
        BanBreakCollectedDialog banBreakCollectedDialog = new BanBreakCollectedDialog(mContext, deckCarNo, syleTo, code);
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
            public void onRecordSelected(int illegalId) {
                BanBreakDetailActivity.start(mContext, illegalId);
            }
        });
        banBreakCollectedDialog.show();
    }

    /**
     * Only an entry at index 0 with id 0 is removed, which is where updateSection places a
     * synthetic road.
     */
    private void removeNewSection() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        CommonBean section = commonBeans.get(0);
        if (section.id == 0) {
            Logger.log("remove new...");
            commonBeans.remove(0);
        }
    }

    /**
     * Asks before leaving; on confirm the dialog is cancelled and the host activity finishes.
     */
    private void confirmExit() {
        EntryBackDialog entryBackDialog = new EntryBackDialog(mContext);
        entryBackDialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                dialog.cancel();
                mContext.finish();
            }
        });
        entryBackDialog.show();
    }

    /**
     * Builds a parameter map for the upload and an IllegalCollectionBean for the cache from the
     * same fields, so both paths carry the same record data.
     */
    private void commitRecord() {
        // currentLatLng is set by a successful location fix or an applied address, and both the
        // upload and the cache need coordinates.
        if (currentLatLng == null) {
            showToast("请重新定位");
            return;
        }
        IllegalCollectionBean illegalCollectionBean = new IllegalCollectionBean();
        illegalCollectionBean.setUserId(AccountManager.getInstance().getUserIdString());
        long start = System.currentTimeMillis();
        String carNo = et_plateNum.getText().toString().trim().toUpperCase();
        String address = et_address.getText().toString().trim();
        String remark = et_addressRemark.getText().toString().trim();
        Map<String, String> params = new HashMap<>();
        // The road id always goes in the map; the name goes in as well only for a synthetic road
        // with id 0, since the server cannot know it by id.
        params.put("roadId", String.valueOf(section.id));
        illegalCollectionBean.setRoadId(String.valueOf(section.id));
        illegalCollectionBean.setRoadName(section.name);

        if (section.id == 0) {
            params.put("roadName", section.name);
            illegalCollectionBean.setRoadName(section.name);
        }
        params.put("carNo", carNo);
        illegalCollectionBean.setCarNo(carNo);
        // Colour and remark are left out entirely when absent rather than sent empty.
        if (carColor != null) {
            params.put("carColor", carColor);
            illegalCollectionBean.setCarColor(carColor);
        }
        params.put("address", address);
        illegalCollectionBean.setAddress(address);
        if (!TextUtils.isEmpty(remark)) {
            params.put("addressRemark", remark);
            illegalCollectionBean.setAddressRemark(remark);
        }
        params.put("longitude", String.valueOf(currentLatLng.longitude));
        illegalCollectionBean.setLongitude(currentLatLng.longitude);
        params.put("latitude", String.valueOf(currentLatLng.latitude));
        illegalCollectionBean.setLatitude(currentLatLng.latitude);
        params.put("type", String.valueOf(parkedType));
        illegalCollectionBean.setType(parkedType);
        params.put("isManualPos", String.valueOf(isManualPos));
        illegalCollectionBean.setIsManualPos(isManualPos);
        illegalCollectionBean.setCreatTime(DateUtils.formatDateMinute(start + ""));
        illegalCollectionBean.setStatus(0);
        // remarks and taketimes are comma-joined lists in the same order as files. Example: a
        // local plate crop, the parked photo and two extras give four files and remarks of plate,
        // parked, extra, extra names.
        List<MultipartBean> files = new ArrayList<>();
        StringBuilder imgNames = new StringBuilder();
        StringBuilder timesString = new StringBuilder();
        // The list is reused, so rows from an earlier attempt are dropped before rebuilding.
        illegalCollectionImageBeanList.clear();
        IllegalCollectionImageBean illegalCollectionImageBean;
        illegalCollectionImageBean = new IllegalCollectionImageBean();
        illegalCollectionImageBean.setIllegalCollectionBean(illegalCollectionBean);
        // After identifyPlate, platePhotoPath may hold the server's crop URL instead of a local
        // file; then no file is uploaded and the URL and time are sent as cutImageUrl and
        // taketime.
        File plateFile = new File(platePhotoPath);
        boolean isFirstSingle = false;
        if (plateFile != null && plateFile.isFile()) {
            files.add(new MultipartBean("files", plateFile));
            isFirstSingle = true;
            imgNames.append(getString(R.string.platePhoto));
            timesString.append(plateCurrentTime);
        } else {
            // The plate image row is saved with the path either way, so the cache keeps the URL
            // when the crop is not local.
            params.put("cutImageUrl", platePhotoPath);
            params.put("taketime", plateCurrentTime);
        }
        illegalCollectionImageBean.setType(1);
        illegalCollectionImageBean.setPath(platePhotoPath);
        illegalCollectionImageBean.setImageName(getString(R.string.platePhoto));
        illegalCollectionImageBean.setCreatTime(plateCurrentTime);
        illegalCollectionImageBeanList.add(illegalCollectionImageBean);

        // A missing parked file adds neither a part nor an image row, and the later entries follow
        // straight on.
        File parkedFile = new File(parkedPhotoPath);
        if (parkedFile != null && parkedFile.isFile()) {
            files.add(new MultipartBean("files", parkedFile));
            // The comma is only written when the plate entry came first in the joined strings.
            if (isFirstSingle) {
                imgNames.append(",");
                timesString.append(",");
            }

            imgNames.append(getString(R.string.parkedPhoto));
            timesString.append(parkedCurrentTime);
            illegalCollectionImageBean = new IllegalCollectionImageBean();
            illegalCollectionImageBean.setIllegalCollectionBean(illegalCollectionBean);
            illegalCollectionImageBean.setType(0);
            illegalCollectionImageBean.setPath(parkedPhotoPath);
            illegalCollectionImageBean.setImageName(getString(R.string.parkedPhoto));
            illegalCollectionImageBean.setCreatTime(parkedCurrentTime);
            illegalCollectionImageBeanList.add(illegalCollectionImageBean);
        }
        // Extras whose files no longer exist are skipped; their names and times are left out so
        // the strings stay aligned with files.
        if (!morePhotos.isEmpty()) {
            for (int i = 0; i < morePhotos.size(); i++) {
                File file = new File(morePhotos.get(i));
                if (file != null && file.isFile()) {
                    files.add(new MultipartBean("files", file));
                    imgNames.append(",").append(getString(R.string.parkedMorePhoto));
                    timesString.append(",").append(morePhotoTakeTimes.get(i));
                    illegalCollectionImageBean = new IllegalCollectionImageBean();
                    illegalCollectionImageBean.setIllegalCollectionBean(illegalCollectionBean);
                    illegalCollectionImageBean.setType(0);
                    illegalCollectionImageBean.setPath(file.getPath());
                    illegalCollectionImageBean.setImageName(getString(R.string.parkedMorePhoto));
                    illegalCollectionImageBean.setCreatTime(morePhotoTakeTimes.get(i));
                    illegalCollectionImageBeanList.add(illegalCollectionImageBean);
                }
            }
        }
        illegalCollectionBean.setImagePathList(illegalCollectionImageBeanList);
        // Only extras joined by these lists reach the upload; the main photo names and times are
        // already at their head.
        params.put("remarks", imgNames.toString());
        params.put("taketimes", timesString.toString());

        // In manual mode the address just submitted is saved under lastKey, so the next form in
        // manual mode starts from it.
        if (!cb_location.isChecked()) {
            SharedPrefsUtil.saveLocationAddress(mContext, new LocationAddress(currentLatLng.latitude, currentLatLng.longitude, section.name, address), lastKey);
        }
        Logger.d(TAG, "commitDatas: " + new Gson().toJson(params));
        Logger.d(TAG, "commitDatas: " + new Gson().toJson(files));
        // Only network types 3 and 4 from AppUtils.getNetworkType upload directly; any other type
        // goes straight to the cache dialog.
        switch (AppUtils.getNetworkType(mContext)) {
            case 3:
            case 4:
                new MapUploadDialog(mContext, params, files) {

                    @Override
                    protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> paramsx, List<MultipartBody.Part> filesx) {
                        // The dialog turns the map and files into request bodies and parts; the
                        // upload goes to the URL chosen by parkedType.
                        uploadSubscription = collectUploadService.uploadParkIllegal(url, paramsx, filesx)
                                .subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber() {

                                    @Override
                                    public void onNext(Object httpResult) {
                                        handleResult((HttpResult) httpResult);
                                    }

                                    @Override
                                    public void onCompleted() {
                                        dialog.cancel();
                                    }

                                    // A failed upload offers to cache the same bean and image rows
                                    // instead of discarding the entry.
                                    @Override
                                    public void onError(Throwable throwable) {
                                        dialog.cancel();
                                        showToastResId(R.string.commitError);
                                        Logger.error(throwable);
                                        saveToCache(illegalCollectionBean, illegalCollectionImageBeanList);
                                    }

                                    // A non-zero code shows the server message and keeps the form
                                    // so the user can retry; code 0 resets it.
                                    public void handleResult(HttpResult<String> httpResult) {
                                        if (httpResult != null) {
                                            if (httpResult.code == 0) {
                                                showToastResId(R.string.commitSuccess);
                                                dialog.cancel();
                                                // Other screens learn of a success through a
                                                // type-specific broadcast; type 2002 and others send
                                                // none.
                                                switch (parkedType) {
                                                    case 1001:
                                                        mContext.sendBroadcast(new Intent("DIRECTION_COLLECTED"));
                                                        break;
                                                    case 1002:
                                                        mContext.sendBroadcast(new Intent("LOCK_COLLECTED"));
                                                        break;
                                                    case 1:
                                                        mContext.sendBroadcast(new Intent("PARKED_COLLECTED"));
                                                        break;
                                                }
                                                resetForm();
                                            } else {
                                                showToast(httpResult.msg);
                                            }
                                        }
                                    }
                                });
                    }

                }.show();
                break;
            default:
                // Offline or on other network types the record is offered for local saving instead
                // of upload.
                saveToCache(illegalCollectionBean, illegalCollectionImageBeanList);
                break;
        }
    }

    /**
     * Confirming saves the image rows, then the record, and resets and notifies only if the record
     * saved; cancelling runs commitRecord again, which rechecks the network type.
     */
    private void saveToCache(final IllegalCollectionBean illegalCollectionBean, final List<IllegalCollectionImageBean> illegalCollectionImageBeanList) {
        CacheDialog cacheDialog = new CacheDialog(mContext);
        cacheDialog.setListener(new CacheDialog.CacheActionListener() {
            @Override
            public void onConfirm(CacheDialog cacheDialog) {
                LitePal.saveAll(illegalCollectionImageBeanList);
                if (illegalCollectionBean.save()) {
                    resetForm();
                    showToast("保存数据成功");
                    sendLocalBroadcast(new Intent("SAVE_ILLEGAL_COLLECTION_CACHE"));
                }
            }

            @Override
            public void onCancel(CacheDialog cacheDialog) {
                commitRecord();
            }
        });
        cacheDialog.show();

    }

    /**
     * Clears the plate, colour, photos and thumbnails, then relocates and reloads roads as needed
     * so the next violation starts clean.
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
        // Removes the extra-photo views between the grid's fixed children, matching the cleared
        // lists.
        gl_photos.recycleMiddleViews();

        tv_plate.setVisibility(View.VISIBLE);
        iv_plate.setImageDrawable(null);
        iv_plate.setVisibility(View.GONE);

        tv_accident.setVisibility(View.VISIBLE);
        iv_parked.setImageDrawable(null);
        iv_parked.setVisibility(View.GONE);

        tv_confirm.setEnabled(false);

        // Relocates only in automatic mode; in manual mode the address and section stay for the
        // next entry.
        resetLocation();
        // A synthetic road is the first list entry when one is in use, so the list is refetched to
        // drop it; without network the form is hidden behind the error view.
        if (isSectionNew()) {
            commonBeans.clear();
            if (checkNetwork()) {
                showProgressDialog();
                loadCommonBeans();
            } else {
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
    }

    private void resetLocation() {
        if (cb_location.isChecked()) {
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            mapLocation = null;
            locationService.startLocation();
        }
    }

    /**
     * True when there is no list, an empty list, or an id-0 road at the front, the cases where
     * resetForm refetches the road list.
     */
    private boolean isSectionNew() {
        return commonBeans == null
                || commonBeans.isEmpty()
                || commonBeans.get(0).id == 0;
    }

    /**
     * Sends the parked photo to the recognition service; a missing path or file sends nothing.
     */
    private void identifyPlate(String filePath) {
        if (null == filePath) {
            return;
        }
        File file = new File(filePath);
        if (!file.isFile() || !file.exists()) {
            return;
        }
        // The image is sent as a form part named file with its own file name.
        RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileBody);

        RequestBody parts = RequestBody.create(null, "1");

        // Recognition gives up after 8 seconds, and the error handler shows the upload-timeout
        // message while the form stays usable.
        service.identifyImage(parts, part)
                .timeout(8L, TimeUnit.SECONDS)// 8秒超时
                .subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object httpResult) {
                        handleResult((HttpResult) httpResult);
                    }

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dismissProgressDialog();
                        Logger.error(throwable);
                        showToastResId(R.string.uploadTimeout);
                    }

                    // Only a code-0 result with a crop URL changes the form; other results leave
                    // the plate fields as they were.
                    public void handleResult(HttpResult<IdentifyResult> httpResult) {
                        if (httpResult != null && httpResult.code == 0 && httpResult.data != null) {
                            IdentifyResult data = httpResult.data;
                            if (data != null && data.cutImageUrl != null) {
                                // The crop URL replaces any plate photo taken before, along with
                                // its time, number and colour, so commitRecord sends it as
                                // cutImageUrl.
                                platePhotoPath = data.cutImageUrl;
                                plateCurrentTime = DateUtils.getCurrentDateTime();
                                et_plateNum.setText(data.carNo);
                                carColor = data.color;
                                et_plateNum.setSelection(et_plateNum.getText().length());

                                tv_plate.setVisibility(View.GONE);
                                iv_plate.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(platePhotoPath).fitCenter()
                                        .override(imageWidth, imageWidth)
                                        .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                                        .into(iv_plate);
                                updateConfirmState();
                            }
                        }
                    }
                });
    }
}
