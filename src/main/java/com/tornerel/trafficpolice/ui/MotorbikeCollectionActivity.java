/*
 * Runs a single-screen form for recording a motorbike parking offence: a plate typed on a custom
 * plate keyboard, a plate photo taken by CameraActivity and cropped in place with UCrop, an
 * address from a one-shot location fix or from a manual pick, and a road section chosen from a
 * server-loaded list. initData reads the launch extras and builds the HTTP and location services,
 * bindViews wires the listeners and sets the two preference keys, and initAfterViews picks the
 * upload path, installs the location callback and starts the road load and the first fix. The
 * fields isPlateEdited, isAddressEdited, platePhotoPath and section are shared by every callback,
 * and refreshConfirmButton turns them into the enabled state of the confirm button.
 * submitCollection turns the form into a multipart upload, and resetForm clears it so the next
 * record can be taken.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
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

import app.api.AccidentService;
import app.api.IllegalCollectApi;
import app.api.IllegalParkApi;
import app.api.LocationHelper;

import com.bumptech.glide.Glide;

import binding.EditTextChangeSource;
import binding.PlateTransformationMethod;
import binding.ViewClickSource;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.FileUtils;
import app.util.Logger;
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
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.carkeyboard.CarKeyBordLayout;
import com.google.gson.Gson;
import com.yalantis.ucrop.UCrop;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.litepal.LitePal;

/**
 * The form state lives in instance fields and is changed by view callbacks, Rx subscribers,
 * activity results and a broadcast, all of them delivered on the main thread (the network results
 * are observed on AndroidSchedulers.mainThread()).
 */
@PageConfig(priority = R.layout.activity_parkedentry, order = R.layout.base_actionbar)
public class MotorbikeCollectionActivity extends BaseToolbarActivity {

    /**
     * Request code for HandleLocationActivity. Its result carries a LocationAddress, which
     * onActivityResult applies as a manually chosen position.
     */
    private static final int REQUESTCODE_HANDLE = 0x05;
    private static final int REQUESTCODE_CAR_NUM = 0x07;

    private final static String TAG = "ParkedCollectActivity";

    @FieldOption
    private EditText et_address, et_addressRemark, et_plateNum;

    @FieldOption(required = true)
    private ImageView iv_menu, iv_plate;
    @FieldOption(required = true)
    private TextView tv_section, tv_menu, tv_scanPlate, tv_plate;
    @FieldOption
    private TextView tv_title, tv_handle;

    @FieldOption(required = true)
    private View rl_photos, tv_confirm, iv_return;

    @FieldOption
    private CarKeyBordLayout cl_car_palate_keyboard; // 车牌键盘

    /**
     * Upload path, set in initAfterViews from parkedType: 2002 selects saveCarNo.json and any
     * other value selects save.json. Only the upload in submitCollection uses it.
     */
    private String url;

    /**
     * Preference key for the location switch. A missing value reads as true, so location starts
     * out on. It is assigned at the end of bindViews and read from initAfterViews onward, so
     * bindViews must run first.
     */
    private String offonKey;
    /**
     * Preference key for the last address. submitCollection saves it when location is off, and
     * applyLocationMode restores it.
     */
    private String lastKey;

    @FieldOption
    private ScrollView sv_root;

    @FieldOption
    private LoadingView mLoadingView;

    /**
     * Request code for CameraActivity. The returned photo path goes straight into UCrop, and the
     * crop result ends the photo step.
     */
    public static final int REQUEST_PHOTO = 1;
    /**
     * Holds a local file path after the camera and crop, a cutImageUrl after plate recognition, or
     * null when there is no photo. Null keeps confirm disabled, and submitCollection tests whether
     * the path is a file to choose how the photo is sent.
     */
    private String platePhotoPath;
    /**
     * Time string of the current photo, set when cropping or recognition finishes. It is sent as
     * the photo's take time.
     */
    private String plateCurrentTime;

    /**
     * Request code for LocationSearchActivity. Its result is a CommonBean that becomes the
     * selected section.
     */
    public static final int REQUEST_SEARCH = 4;
    /**
     * Offence type from the "type" extra, 0 if absent. It decides the upload path and is sent with
     * the record query and the upload.
     */
    private int parkedType;
    private String title;
    private int imageWidth;
    private int imgCornner;
    /**
     * Last bottom edge of the visible window frame. The root view is resized only when this value
     * changes.
     */
    private int mLastHeight;
    /**
     * Selected road section. An id of 0 marks a temporary entry built from the located street
     * name, and submitCollection then also sends its name.
     */
    private CommonBean section;
    private boolean isAddressEdited;
    private boolean isPlateEdited;
    /**
     * Set to 0 by a successful automatic fix and to 1 by setLocationAddress (a manual pick or a
     * restored address). It is sent as "isManualPos".
     */
    private int isManualPos;
    private LocationHelper locationService;
    /**
     * Coordinates of the current address. submitCollection refuses to upload while this is null.
     */
    private LatLng currentLatLng;
    /**
     * Street name from the last fix or from the chosen LocationAddress. selectSectionByLocation
     * matches it against the road names.
     */
    private String mapLocation;
    /**
     * Road list from the server. Index 0 may hold one temporary entry with id 0 that
     * selectSectionByLocation inserted.
     */
    private List<CommonBean> commonBeans;

    private AccidentService service;

    private IllegalCollectApi collectUploadService;
    /**
     * Current road-list request. loadRoads cancels it before starting a new one, and onDestroy
     * cancels it as well.
     */
    private Subscription roadSubscription;
    private Subscription clickSubscription;

    private IllegalParkApi mCollectService;
    /**
     * Image beans attached to the record bean. The list is cleared at the start of every submit,
     * so it holds only the current plate photo.
     */
    private List<IllegalCollectionImageBean> illegalCollectionImageBeanList;
    /**
     * Plate colour reported by plate recognition. It is sent only when not null, and it is cleared
     * whenever the photo is dropped or the form is reset.
     */
    private String carColor;
    private String listCode;
    private String menuCode;

    /**
     * Starts the form. The four extras are read back in initData, where a missing "type" becomes
     * 0.
     */
    public static void start(Context context, String title, int type, String listCode, String menuCode) {
        Intent intent = new Intent(context, MotorbikeCollectionActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("name", title);
        intent.putExtra("listCode", listCode);
        intent.putExtra("menuCode", menuCode);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        illegalCollectionImageBeanList = new ArrayList<>();
        parkedType = getIntent().getIntExtra("type", 0);
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        menuCode = getIntent().getStringExtra("menuCode");
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        // Built with createUpload rather than create; it is used only for uploadParkIllegal in
        // submitCollection.
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        // The helper is built with the option from createOnceClientOption. startLocation is called
        // again each time a fresh fix is needed: on start, on retry, on switching location on, and
        // in clearAddress.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
    }

    @Override
    protected void bindViews(View view) {
        iv_menu.setImageResource(R.mipmap.ic_list);
        iv_menu.setVisibility(View.GONE);
        tv_title.setText(title);
        tv_menu.setText(R.string.collect_location);
        tv_menu.setTextColor(ContextCompat.getColor(this, R.color.white));
        tv_menu.setTextSize(13);
        tv_scanPlate.setVisibility(View.GONE);
        // Only the right padding changes, to 16dp, so the text keeps clear of the field's end. The
        // other three paddings are read back and kept.
        et_plateNum.setPadding(
                et_plateNum.getPaddingLeft(),
                et_plateNum.getPaddingTop(),
                (int) getResources().getDimension(R.dimen.size_16dp),
                et_plateNum.getPaddingBottom()
        );
        final View rootView = view;
        final View decorView = getWindow().getDecorView();
        // Keeps the root view's bottom at the visible window bottom, so the form shrinks when
        // something covers the lower screen. Example: visible bottom 1200 px and root top 100 px
        // give a root height of 1100 px. The inequality check matters because setLayoutParams
        // causes another layout pass, which fires this listener again. Without the check, the
        // listener would keep rewriting the same height.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                if (mLastHeight != r.bottom) {
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams params = rootView.getLayoutParams();
                    params.height = r.bottom - rootView.getTop();
                    rootView.setLayoutParams(params);
                }

            }
        });
        ViewClickSource viewClick = new ViewClickSource();
        viewClick.bind(tv_handle);
        // throttleFirst drops any further tap within 1000 ms of the first one, so a double tap
        // opens HandleLocationActivity only once. The subscription is kept so onDestroy can cancel
        // it.
        clickSubscription = Observable.create(viewClick)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        onHandleClicked((View) o);
                    }

                    public void onHandleClicked(View view) {
                        switch (view.getId()) {
                            case R.id.tv_handle:
                                HandleLocationActivity.start(MotorbikeCollectionActivity.this, REQUESTCODE_HANDLE);
                                break;
                        }
                    }
                });
        EditTextChangeSource changeSource = new EditTextChangeSource();
        changeSource.bind(et_plateNum);
        // Each plate text the source emits goes to handlePlateChanged. Errors and completion are
        // ignored.
        Observable.create(changeSource)
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String o) {
                        handlePlateChanged(o);
                    }

                    public void handlePlateChanged(String text) {
                        // The text is trimmed before the check, so whitespace alone counts as
                        // empty and keeps confirm disabled. The selected state mirrors the flag
                        // for the field's styling.
                        isPlateEdited = !TextUtils.isEmpty(text.toString().trim().toUpperCase());
                        et_plateNum.setSelected(isPlateEdited);
                        refreshConfirmButton();
                        // The query sends nothing until a section has also been chosen.
                        queryIllegalRecords();
                    }
                });
        // afterTextChanged also runs for programmatic setText calls, so location fixes, restored
        // addresses and clears all update isAddressEdited and the confirm button.
        et_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isAddressEdited = !TextUtils.isEmpty(s.toString().trim());
                et_address.setSelected(isAddressEdited);
                refreshConfirmButton();
            }
        });
        // 车牌键盘
        setupPlateKeyboard();
        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));

        // Both keys are set here, after the listeners, but before initAfterViews reads them.
        offonKey = "location_handle_motuo";
        lastKey = "location_address_motuo";
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        super.initAfterViews(savedInstanceState);
        // 2002 is the only parkedType value that selects the car-number upload path.
        url = parkedType == 2002
                ? "app/illegalPark/saveCarNo.json" : "app/illegalPark/save.json";
        //设置定位监听
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // A fix that arrives after the activity started finishing is dropped, so no views
                // are touched. The progress dialog that resetLocation shows is dismissed on every
                // other outcome.
                if (mContext.isFinishing()) return;
                dismissProgressDialog();
                if (null == location) {
                    showShortToastRes(R.string.refreshLocationError);
                } else {
                    // 定位成功
                    if (location.getErrorCode() == 0) {
                        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        mapLocation = LocationHelper.getStreet(location);
                        et_address.setText(LocationHelper.getAddress(location));
                        et_address.setSelection(et_address.getText().length());
                        selectSectionByLocation();
                        refreshConfirmButton();
                        isManualPos = 0;
                    } else showShortToastRes(R.string.refreshLocationError);
                }

            }
        });

        // The switch state is read once and captured as final. The retry listener below uses this
        // captured value, not the preference at the time of the retry.
        final boolean isLocationOn = (boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
        // In manual mode this restores the saved address before any roads have loaded.
        // selectSectionByLocation then returns early because commonBeans is null, and the match is
        // repeated when handleRoadResult stores the list.
        applyLocationMode(isLocationOn);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadRoads();
                    if (isLocationOn) locationService.startLocation();
                }
            }
        });
        // Without a network connection, only the error view is shown. Roads and location then wait
        // for the retry listener.
        if (checkNetworkAvailable()) {
            loadRoads();
            if (isLocationOn) locationService.startLocation();
        } else {
            mLoadingView.showError();
        }
    }

    /**
     * 根据定位选择路段
     */
    private void selectSectionByLocation() {
        // Nothing is done until both the road list and a street name exist. Whichever arrives
        // second triggers the match.
        if (commonBeans == null || TextUtils.isEmpty(mapLocation)) return;
        for (CommonBean bean : commonBeans) {
            if (mapLocation.equals(bean.name)) {
                section = bean;
                tv_section.setText(bean.name);
                showSecondRoadDialog();
                queryIllegalRecords();
                return;
            }
        }
        CommonBean bean = new CommonBean();
        bean.id = 0;
        bean.name = mapLocation;
        commonBeans.add(0, bean);
        section = bean;
        tv_section.setText(bean.name);
        showSecondRoadDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                // refreshConfirmButton re-checks all four conditions and also returns them. A tap
                // therefore submits only if the form is complete and a network is available.
                if (refreshConfirmButton() && checkNetworkAvailable()) {
                    submitCollection();
                }
                break;
            case R.id.iv_return:
                // Leaving asks for confirmation once a plate has been typed or a photo taken.
                // Otherwise the activity finishes at once.
                if (!TextUtils.isEmpty(et_plateNum.getText()) || !TextUtils.isEmpty(platePhotoPath))
                    confirmExit();
                else mContext.finish();
                break;
            case R.id.iv_menu:
                if (AccountManager.getInstance().checkPermission(mContext, "MOTOR_INFO_LIST")) {
                    IllegallyListActivity.startWithTagAndType(mContext, 0, 2001, title, listCode, menuCode);
                }
                break;
            case R.id.tv_section:
                openSectionSearch();
                break;
            case R.id.tv_plate:
                CameraActivity.start(this, REQUEST_PHOTO);
                break;
            case R.id.iv_plate:
                if (platePhotoPath != null) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(platePhotoPath);
                    PhotoPreviewActivity.launchFromContext(mContext, list, 0);
                }
                break;
            case R.id.tv_menu:
                // Inverts the stored switch, saves it and applies the new mode. Turning location
                // on clears the address and starts a new fix. Turning it off restores the saved
                // address through applyLocationMode.
                boolean isOn = !(boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
                SharedPrefsUtil.putValue(mContext, offonKey, isOn);
                applyLocationMode(isOn);
                if (isOn) resetLocation();
                break;
            default:
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{
                "PHOTO_PREVIEW_DELETE",
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // Only a deletion of the current plate photo matters. The photo, its time, the typed plate
        // and the recognised colour are all dropped, because the plate belonged to that photo.
        // With platePhotoPath null, refreshConfirmButton disables confirm.
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String photoPath = intent.getStringExtra("photoPath");
            if (photoPath == null) return;
            if (photoPath.equals(platePhotoPath)) {
                platePhotoPath = null;
                plateCurrentTime = null;
                // 没有重新拍摄，所以重置为添加按钮
                tv_plate.setVisibility(View.VISIBLE);
                iv_plate.setImageDrawable(null);
                iv_plate.setVisibility(View.GONE);
                et_plateNum.setText("");
                carColor = null;
                refreshConfirmButton();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored for every request code, including
        // the crop.
        if (resultCode != RESULT_OK || data == null) return;
        switch (requestCode) {
            case REQUESTCODE_HANDLE:
                LocationAddress locationAddress = (LocationAddress) data.getSerializableExtra("locationAddress");
                setLocationAddress(locationAddress);
                // setLocationAddress sets this flag too, and it returns early on a null address,
                // in which case only this line marks the position as manual.
                isManualPos = 1;
                break;
            case REQUEST_PHOTO:
                // 拍照
                platePhotoPath = data.getStringExtra("photoPath");
                Uri imageUri = Uri.fromFile(new File(platePhotoPath));
                Uri outputUri = Uri.fromFile(new File(platePhotoPath));
                UCrop uCrop = UCrop.of(imageUri, outputUri);
                UCrop.Options options = new UCrop.Options();
                options.withAspectRatio(16, 9);
                options.setHideBottomControls(true);
                uCrop.withOptions(options);
                // The crop result returns to onActivityResult under UCrop.REQUEST_CROP, which is
                // handled below.
                uCrop.start(this.mContext);
                break;

            case REQUEST_SEARCH:
                CommonBean commonBean = (CommonBean) data.getSerializableExtra("commonBean");
                // A result without a bean leaves the current section unchanged.
                if (commonBean == null) return;
                section = commonBean;
                tv_section.setText(commonBean.name);
                refreshConfirmButton();
                queryIllegalRecords();
                break;
            // Both request codes finish the photo step in the same way.
            case UCrop.REQUEST_CROP:
            case 6709:
                // 裁剪完成
                plateCurrentTime = DateUtils.getCurrentDateTime();
                tv_plate.setVisibility(View.GONE);
                iv_plate.setVisibility(View.VISIBLE);
                // The thumbnail is loaded at imageWidth by imageWidth, centre-cropped first and
                // then given rounded corners of imgCornner pixels, so the corners apply to the
                // square shape.
                Glide.with(mContext)
                        .load(platePhotoPath)
                        .asBitmap()
                        .override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                new RoundedCornersTransformation(mContext, imgCornner)
                        })
                        .into(iv_plate);
                refreshConfirmButton();
                break;
        }
    }

    /**
     * Sends the photo at photoPath to the system crop action, creating the source file's parent
     * directory if needed. platePhotoPath is replaced with a new file path before the crop starts,
     * and the crop writes a 600 by 600 JPEG there at a 1:1 ratio. Because return-data is false,
     * the image arrives only through EXTRA_OUTPUT. The result comes back under the request code
     * the caller passed in.
     */
    public void cropPhoto(String photoPath, int requestcode) {

        File sourcePic = new File(photoPath);

        if (!sourcePic.getParentFile().exists()) {
            sourcePic.getParentFile().mkdirs();
        }
        //裁剪图片存放在本地路径
        platePhotoPath = FileUtils.createPhotoFilePath(mContext);

        Intent intent = new Intent("com.android.camera.action.CROP");

        Uri sourceUri = Uri.fromFile(sourcePic);
        Uri desUri;
        desUri = Uri.fromFile(new File(platePhotoPath));

        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, desUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        startActivityForResult(intent, requestcode);
    }

    @Override
    public void onDestroy() {
        if (locationService != null) {
            locationService.destroy();
        }
        if (roadSubscription != null) roadSubscription.unsubscribe();
        if (clickSubscription != null) clickSubscription.unsubscribe();
        super.onDestroy();
    }

    /**
     * Applies a chosen or restored address. Any temporary road from the previous address is
     * removed first, so re-matching does not leave a stale entry at index 0. A null address, such
     * as when nothing has been saved yet, changes nothing.
     */
    private void setLocationAddress(LocationAddress locationAddress) {
        if (locationAddress == null) return;
        removeTempCommonBean();
        currentLatLng = locationAddress.latLng.toGaodeLatLng();
        mapLocation = locationAddress.section;
        et_address.setText(locationAddress.address);
        et_address.setSelection(et_address.getText().length());
        selectSectionByLocation();
        refreshConfirmButton();
        isManualPos = 1;
    }

    /**
     * Confirm is enabled only when the plate is non-blank, the address is non-blank, a photo
     * exists and a section is set. The result is returned so onClick can check it again at tap
     * time.
     */
    private boolean refreshConfirmButton() {
        boolean enabled = isPlateEdited && isAddressEdited
                && platePhotoPath != null && section != null;
        tv_confirm.setEnabled(enabled);
        return enabled;
    }


    /**
     * Any earlier road request is cancelled first, so only the latest response replaces
     * commonBeans. On success the form is shown, the loading view is hidden, and the located
     * street is matched against the new list.
     */
    private void loadRoads() {
        if (roadSubscription != null) roadSubscription.unsubscribe();
        roadSubscription = mCollectService
                .getRoadList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
                    @Override
                    public void onCompleted() {
                        // Closes the progress dialog that resetForm shows before reloading.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLoadingView.showError();
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<List<CommonBean>> result) {
                        handleRoadResult(result);
                    }

                    public void handleRoadResult(HttpResult<List<CommonBean>> result) {
                        if (result == null) {
                            mLoadingView.showError();
                        } else {
                            // Code 0 with data is the only successful case. Any other code shows
                            // the server message along with the error view.
                            if (result.code != 0 || result.data == null) {
                                mLoadingView.showError();
                                showShortToast(result.msg);
                            } else {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                commonBeans = result.data;
                                selectSectionByLocation();
                            }
                        }
                    }
                });
    }

    /**
     * With no roads loaded, tapping the section does nothing. The current section text is passed
     * along with the request code REQUEST_SEARCH.
     */
    private void openSectionSearch() {
        if (commonBeans == null || commonBeans.isEmpty()) return;
        LocationSearchActivity.launch(this, (ArrayList<CommonBean>) commonBeans, tv_section.getText().toString(), REQUEST_SEARCH);
    }

    /**
     * The second-road dialog opens only for an account with orgCode "SSJJ" and secRoadStatus "1",
     * and only when roads are loaded. A picked road is applied only if the list contains an equal
     * bean. The section is then taken from the list's own entry at that index.
     */
    private void showSecondRoadDialog() {
        Account account = AccountManager.getInstance().getAccount();
        if (account == null) return;
        if (!"SSJJ".equals(account.orgCode) || !account.secRoadStatus.equals("1")) return;
        if (commonBeans == null || commonBeans.isEmpty()) return;
        // This local copy hides the field. The listener therefore reaches the field through the
        // outer-class reference.
        ArrayList<CommonBean> commonBeans = (ArrayList<CommonBean>) this.commonBeans;
        String name = tv_section.getText().toString();
        SecondRoadDialog dialog = new SecondRoadDialog(mContext, commonBeans, name);
        dialog.setListener(new SecondRoadDialog.RoadSelectListener() {
            @Override
            public void onRoadSelected(CommonBean commonBean) {
                if (MotorbikeCollectionActivity.this.commonBeans.contains(commonBean)) {
                    int position = MotorbikeCollectionActivity.this.commonBeans.indexOf(commonBean);
                    section = MotorbikeCollectionActivity.this.commonBeans.get(position);
                    tv_section.setText(commonBean.name);
                }
            }

            @Override
            public void onRoadSelectError(String content) {
                showShortToast(content);
            }
        });
        dialog.show();
    }

    /**
     * Does nothing without a network connection. Otherwise it removes the temporary road, clears
     * the address and section text, and starts a fresh fix. Clearing the address fires the address
     * watcher, which sets isAddressEdited to false, so confirm stays disabled until the fix
     * refills the address. The location callback dismisses the progress dialog.
     */
    private void resetLocation() {
        if (checkNetworkAvailable()) {
            removeTempCommonBean();
            showProgressDialog();
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            locationService.startLocation();
            refreshConfirmButton();
        }
    }

    /**
     * Asks the server about earlier records for the uppercased plate on the chosen section and
     * type. It returns early unless the plate is non-blank and a section is chosen. Request errors
     * are ignored.
     */
    private void queryIllegalRecords() {
        String text = et_plateNum.getText().toString().trim().toUpperCase();
        if (!isPlateEdited || section == null || TextUtils.isEmpty(text)) return;
        mCollectService
                .queryParkCarNoRecord(text, section.id, parkedType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<BanbreakQueryRecord>>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(HttpResult<BanbreakQueryRecord> result) {
                        handleQueryResult(result);
                    }

                    public void handleQueryResult(HttpResult<BanbreakQueryRecord> result) {
                        if (result == null) {
                            return;
                        }
                        // Only codes 110 and 1 show the dialog. Any other code, including 0, is
                        // silent.
                        if (result.code == 110 || result.code == 1) {
                            showBanBreakDialog(result.data.deckCarNo, result.data.syleTo, result.code);
                        }
                    }
                });
    }

    /**
     * Confirm clears the form only when code is 110. Cancel finishes the activity. Picking a
     * record opens its detail by list position.
     */
    private void showBanBreakDialog(String deckCarNo, List<BanbreakQueryRecord.SyleTo> syleTo, final int code) {
        BanBreakCollectedDialog dialog = new BanBreakCollectedDialog(mContext, deckCarNo, syleTo, code);
        dialog.setListener(new BanBreakCollectedDialog.ActionListener() {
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
        dialog.show();
    }


    /**
     * Temporary roads are always inserted at index 0, so only that slot is checked, and only when
     * its id is 0.
     */
    private void removeTempCommonBean() {
        if (commonBeans == null || commonBeans.isEmpty()) return;
        if (commonBeans.get(0).id == 0) {
            Logger.log("remove new...");
            commonBeans.remove(0);
        }
    }

    /**
     * Asks before leaving. Confirm closes the dialog and finishes the activity.
     */
    private void confirmExit() {
        EntryBackDialog dialog = new EntryBackDialog(mContext);
        dialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                dialog.cancel();
                mContext.finish();
            }
        });
        dialog.show();
    }

    /**
     * Builds the upload form map and an IllegalCollectionBean from the form. The two carry the
     * same values, and the bean also holds the image list. Sending happens only on network types 3
     * or 4, through MapUploadDialog.
     */
    private void submitCollection() {
        if (!AccountManager.getInstance().checkPermission(this, menuCode)) return;
        // currentLatLng is set by a successful location fix or by setLocationAddress, and
        // resetLocation and clearAddress null it.
        if (currentLatLng == null) {
            showShortToast("请重新定位");
            return;
        }
        final IllegalCollectionBean illegalCollectionBean = new IllegalCollectionBean();
        illegalCollectionBean.setUserId(AccountManager.getInstance().getUserIdString());
        // The record's creation time is taken at submit time in milliseconds and formatted to the
        // minute below.
        final long currentTime = System.currentTimeMillis();
        String plateNum = et_plateNum.getText().toString().trim().toUpperCase();
        String address = et_address.getText().toString().trim();
        String addressRemark = et_addressRemark.getText().toString().trim();

        Map<String, String> commitMap = new HashMap<>();
        commitMap.put("roadId", String.valueOf(section.id));
        illegalCollectionBean.setRoadId(String.valueOf(section.id));
        illegalCollectionBean.setRoadName(section.name);
        // For a temporary section (id 0) the road name is also sent, because the server has no
        // road with that id.
        if (section.id == 0) {
            commitMap.put("roadName", section.name);
            illegalCollectionBean.setRoadName(section.name);
        }
        commitMap.put("carNo", plateNum);
        illegalCollectionBean.setCarNo(plateNum);
        // The colour is known only after plate recognition, so it is sent only then.
        if (carColor != null) {
            commitMap.put("carColor", carColor);
            illegalCollectionBean.setCarColor(carColor);
        }

        commitMap.put("address", address);
        illegalCollectionBean.setAddress(address);
        if (!TextUtils.isEmpty(addressRemark)) {
            commitMap.put("addressRemark", addressRemark);
            illegalCollectionBean.setAddressRemark(addressRemark);
        }

        commitMap.put("longitude", String.valueOf(currentLatLng.longitude));
        illegalCollectionBean.setLongitude(currentLatLng.longitude);
        commitMap.put("latitude", String.valueOf(currentLatLng.latitude));
        illegalCollectionBean.setLatitude(currentLatLng.latitude);

        commitMap.put("type", String.valueOf(parkedType));
        illegalCollectionBean.setType(parkedType);

        commitMap.put("isManualPos", String.valueOf(isManualPos));
        illegalCollectionBean.setIsManualPos(isManualPos);

        illegalCollectionBean.setCreatTime(DateUtils.formatDateMinute(currentTime + ""));
        illegalCollectionBean.setStatus(0);

        List<MultipartBean> fileList = new ArrayList<>();
        StringBuilder remarks = new StringBuilder();
        StringBuilder takeTimes = new StringBuilder();

        // Clearing the list first keeps repeated submits from piling up image beans.
        illegalCollectionImageBeanList.clear();
        IllegalCollectionImageBean illegalCollectionImageBean = new IllegalCollectionImageBean();
        illegalCollectionImageBean.setIllegalCollectionBean(illegalCollectionBean);
        // A local file is attached as a "files" part, with the photo label and take time added to
        // the remarks. Example: after uploadPlateImage, platePhotoPath holds the returned
        // cutImageUrl, which is not a local file, so it is sent as "cutImageUrl" with "taketime"
        // instead.
        File file = new File(platePhotoPath);
        if (file != null && file.isFile()) {
            fileList.add(new MultipartBean("files", file));
            remarks.append(getString(R.string.platePhoto));
            takeTimes.append(plateCurrentTime);

        } else {
            commitMap.put("cutImageUrl", platePhotoPath);
            commitMap.put("taketime", plateCurrentTime);
        }

        illegalCollectionImageBean.setType(1);
        illegalCollectionImageBean.setPath(platePhotoPath);
        illegalCollectionImageBean.setImageName(getString(R.string.platePhoto));
        illegalCollectionImageBean.setCreatTime(plateCurrentTime);
        illegalCollectionImageBeanList.add(illegalCollectionImageBean);
        illegalCollectionBean.setImagePathList(illegalCollectionImageBeanList);
        // In the URL case no file was added, so "remarks" and "taketimes" are sent as empty
        // strings.
        commitMap.put("remarks", remarks.toString());
        commitMap.put("taketimes", takeTimes.toString());
        //保存当前定位地址
        if (!isLocationOn()) {
            LocationAddress locationAddress = new LocationAddress
                    (currentLatLng.latitude, currentLatLng.longitude, section.name, address);
            SharedPrefsUtil.saveLocationAddress(mContext, locationAddress, lastKey);
        }
        Logger.d(TAG, "commitDatas: " + new Gson().toJson(commitMap));
        Logger.d(TAG, "commitDatas: " + new Gson().toJson(fileList));
        // Only network types 3 and 4 open the upload dialog. Every other type shows the
        // loadNetwork4GError message and sends nothing.
        switch (AppUtils.getNetworkType(mContext)) {
            case 3:
            case 4:
                new MapUploadDialog(mContext, commitMap, fileList) {
                    @Override
                    protected void onUpload(final MapUploadDialog dialog,
                                            Map<String, RequestBody> params,
                                            List<MultipartBody.Part> files) {
                        // The path saved in url selects the endpoint. The dialog is cancelled on
                        // completion and on error, so it closes however the request ends.
                        collectUploadService.uploadParkIllegal(url, params, files)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<HttpResult<String>>() {
                                    @Override
                                    public void onCompleted() {
                                        dialog.cancel();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        dialog.cancel();
                                        showShortToastRes(R.string.commitError);
                                        Logger.error(e);
                                    }

                                    @Override
                                    public void onNext(HttpResult<String> result) {
                                        handleSubmitResult(result);
                                    }

                                    // Code 0 shows success, broadcasts COLLECTION_SUCEESS, closes
                                    // the dialog and clears the form. Any other code shows the
                                    // server message, and a null result does nothing here.
                                    public void handleSubmitResult(HttpResult<String> result) {
                                        if (result != null) {
                                            if (result.code == 0) {
                                                showShortToastRes(R.string.commitSuccess);
                                                sendBroadcast(new Intent("COLLECTION_SUCEESS"));
                                                dialog.cancel();
                                                resetForm();
                                            } else {
                                                showShortToast(result.msg);
                                            }
                                        }
                                    }
                                });
                    }
                }.show();
                break;
            default:
                showShortToastRes(R.string.loadNetwork4GError);
                break;
        }
    }

    /**
     * Confirm stores the image beans and then the record through LitePal. The form is cleared and
     * SAVE_ILLEGAL_COLLECTION_CACHE is broadcast only if the record save returns true. Cancel runs
     * submitCollection again.
     */
    private void showCacheDialog(final IllegalCollectionBean collectionBean, final List<IllegalCollectionImageBean> list) {
        CacheDialog dialog = new CacheDialog(mContext);
        dialog.setListener(new CacheDialog.CacheActionListener() {
            @Override
            public void onConfirm(CacheDialog dialog) {
                LitePal.saveAll(list);
                if (collectionBean.save()) {
                    resetForm();
                    showShortToast("保存数据成功");
                    sendBroadcast(new Intent("SAVE_ILLEGAL_COLLECTION_CACHE"));
                }
            }

            @Override
            public void onCancel(CacheDialog dialog) {
                submitCollection();
            }
        });
        dialog.show();
    }

    /**
     * Clears the plate, colour and photo and disables confirm directly. When index 0 holds a
     * temporary road, the whole list is dropped and reloaded. Otherwise only each road's isSelect
     * flag is reset. Example: [East Street(id 0), A, B] is cleared, isFirstItemTemp then sees an
     * empty list, and loadRoads runs. clearAddress runs between the two checks and starts a new
     * fix only in location mode.
     */
    private void resetForm() {
        et_plateNum.setText("");
        carColor = null;
        platePhotoPath = null;
        plateCurrentTime = null;
        tv_plate.setVisibility(View.VISIBLE);
        iv_plate.setImageDrawable(null);
        iv_plate.setVisibility(View.GONE);
        tv_confirm.setEnabled(false);
        if (isFirstItemTemp()) commonBeans.clear();
        else {
            for (CommonBean commonBean : commonBeans) {
                commonBean.isSelect = false;
            }
        }
        clearAddress();
        if (isFirstItemTemp()) {
            if (checkNetworkAvailable()) {
                showProgressDialog();
                loadRoads();
            } else {
                // Without a network connection the form is hidden and the error view offers a
                // retry, because the road list was just emptied.
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
    }

    /**
     * Clears the address and starts a new fix only when location is on. In manual mode the
     * address, coordinates and street stay for the next record.
     */
    private void clearAddress() {
        if (isLocationOn()) {
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            mapLocation = null;
            locationService.startLocation();
        }
    }

    /**
     * True when there are no roads or when index 0 is a temporary road. resetForm uses it both to
     * decide whether to clear the list and to decide whether to reload.
     */
    private boolean isFirstItemTemp() {
        return commonBeans == null || commonBeans.isEmpty() || commonBeans.get(0).id == 0;
    }

    /**
     * Sends the photo at imagePath with type "1" for plate recognition. A missing path or a
     * non-file returns without sending. The 8-second timeout ends in onError, which shows the
     * uploadTimeout message. A result with code 0 and a cutImageUrl replaces platePhotoPath with
     * that URL, fills the plate and colour, and redraws the thumbnail from the URL.
     */
    private void uploadPlateImage(String imagePath) {
        if (imagePath == null) return;
        File file = new File(imagePath);
        if (!file.isFile() || !file.exists()) return;
        RequestBody reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), reqFile);
        RequestBody type = RequestBody.create(null, "1");
        service.identifyImage(type, body)
                .timeout(8, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        Logger.error(e);
                        showShortToastRes(R.string.uploadTimeout);
                    }

                    @Override
                    public void onNext(HttpResult<IdentifyResult> result) {
                        handleIdentifyResult(result);
                    }

                    public void handleIdentifyResult(HttpResult<IdentifyResult> result) {
                        if (result == null || result.code != 0) return;
                        IdentifyResult identifyResult = result.data;
                        if (identifyResult == null || identifyResult.cutImageUrl == null) {
                            return;
                        }
                        platePhotoPath = identifyResult.cutImageUrl;
                        plateCurrentTime = DateUtils.getCurrentDateTime();
                        et_plateNum.setText(identifyResult.carNo);
                        carColor = identifyResult.color;
                        // Puts the cursor after the recognised plate so further typing appends.
                        et_plateNum.setSelection(et_plateNum.getText().length());
                        tv_plate.setVisibility(View.GONE);
                        iv_plate.setVisibility(View.VISIBLE);
                        Glide.with(mContext)
                                .load(platePhotoPath)
                                .asBitmap()
                                .override(imageWidth, imageWidth)
                                .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                        new RoundedCornersTransformation(mContext, imgCornner)
                                })
                                .into(iv_plate);
                        refreshConfirmButton();
                    }
                });
    }

    private boolean isLocationOn() {
        // A missing preference counts as on, matching the default used in initAfterViews and
        // onClick.
        return (boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
    }

    /**
     * The manual-address button is enabled, and shown in the active colour, only when location is
     * off. Turning location off also restores the saved address. The switch icon gets explicit
     * bounds because setCompoundDrawables draws a drawable only at the bounds already set on it.
     */
    private void applyLocationMode(boolean isOn) {
        tv_handle.setEnabled(!isOn);
        if (tv_handle.isEnabled()) tv_handle.setTextColor(getColorCompat(R.color.color_3396FC));
        else tv_handle.setTextColor(getColorCompat(R.color.color_999999));
        if (!isOn) {
            LocationAddress locationAddress = SharedPrefsUtil.getLocationAddress(mContext, lastKey);
            setLocationAddress(locationAddress);
        }
        Drawable drawable = null;
        if (isOn) drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_on);
        else drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_off);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_menu.setCompoundDrawables(null, null, drawable, null);
        tv_menu.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.size_05dp));
        tv_menu.setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    public void onBackPressed() {
        if (cl_car_palate_keyboard.getVisibility() == View.VISIBLE) {
            cl_car_palate_keyboard.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the plate keyboard to the plate field and stops the system keyboard from opening on
     * focus. API 21 and above call setShowSoftInputOnFocus directly. Older versions look it up by
     * reflection and ignore any failure, in which case the system keyboard may still appear. Focus
     * shows the plate keyboard and hides the system one, and losing focus hides the plate
     * keyboard.
     */
    private void setupPlateKeyboard() {
        cl_car_palate_keyboard.bindEditText((ClearEditText) et_plateNum);
        if (Build.VERSION.SDK_INT >= 21) {
            et_plateNum.setShowSoftInputOnFocus(false);
        } else {
            try {
                Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(et_plateNum, false);
            } catch (Exception e) {
            }
        }
        et_plateNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cl_car_palate_keyboard.setVisibility(View.VISIBLE);
                    AppUtils.hideKeyboard(et_plateNum);
                } else {
                    cl_car_palate_keyboard.setVisibility(View.GONE);
                }
            }
        });


    }

}
