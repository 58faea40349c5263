/*
 * Collects one parked-vehicle record: a scene photo, a plate photo that is sent for recognition,
 * optional extra photos, an address and a road section. The address comes either from a location
 * fix or from a saved manual address, chosen by a switch persisted under offonKey. Activity
 * results, text watchers, the location listener and photo-delete broadcasts all write the same
 * fields, and each calls refreshConfirmState so the submit button follows them. A valid plate plus
 * a section starts a server query whose result code picks a dialog, opens
 * ParkedCollectShiShiActivity2, or resets the form. commitCollect turns the fields into string
 * params plus multipart files and hands them to MapUploadDialog; success clears the form for the
 * next record.
 */
package com.tornerel.trafficpolice.ui.collectionshishi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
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
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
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
import com.tornerel.trafficpolice.ui.BanBreakDetailActivity;
import com.tornerel.trafficpolice.ui.CameraActivity;
import com.tornerel.trafficpolice.ui.HandleLocationActivity;
import com.tornerel.trafficpolice.ui.LocationSearchActivity;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.ui.SmartParkingCollectScanActivity;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.carkeyboard.CarKeyBordLayout;
import com.google.gson.Gson;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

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

import com.bumptech.glide.Glide;

/**
 * 违停采集
 */
@PageConfig(priority = R.layout.activity_parkedcollect)
public class ParkedCollectShiShiActivity extends BaseToolbarActivity {

    /**
     * Request code for the scene photo taken from tv_accident through CameraActivity; its result
     * fills parkedPhotoPath and iv_parked.
     */
    public static final int REQUEST_PHOTO = 1;
    /**
     * 路线选择请求 {@link LocationSearchActivity}
     */
    public static final int REQUEST_SEARCH = 4;
    /**
     * Request code for the extra photos started from rl_photos; each result is inserted at the
     * front of morePhotos and at grid index 2.
     */
    private static final int REQUEST_PHOTO_MORE = 2;
    /**
     * Request code for SmartParkingCollectScanActivity; its result fills platePhotoPath and then
     * starts plate recognition.
     */
    private static final int REQUESTCODE_PLATE = 3;
    private static final int REQUESTCODE_PLATE_NEW = 6;
    /**
     * Request code for HandleLocationActivity; its LocationAddress result is applied as a manual
     * position.
     */
    private static final int REQUESTCODE_HANDLE = 5;
    private static final int REQUESTCODE_CAR_NUM = 7;
    /**
     * Upper bound on extra photos: when morePhotos reaches 30 the add tile rl_photos is hidden,
     * and a delete below 30 shows it again.
     */
    private static final int MAX_PHOTOS = 30;
    private static final String TAG = "ParkedCollectActivity";

    /**
     * Filled from the "name" extra and passed on to the list screen, although initAfterViews
     * replaces the toolbar text with a fixed string.
     */
    String title;
    @FieldOption
    private ScrollView sv_root;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private TextView tv_menu;
    @FieldOption
    private TextView tv_handle;
    @FieldOption
    private EditText et_address;
    @FieldOption
    private EditText et_addressRemark;
    @FieldOption(required = true)
    private TextView tv_section;
    @FieldOption(required = true)
    private ImageView iv_parked;

    @FieldOption(required = true)
    private TextView tv_scanPlate;

    @FieldOption(required = true)
    private TextView tv_plate;
    @FieldOption(required = true)
    private ImageView iv_plate;
    @FieldOption
    private GridLayout gl_photos;
    @FieldOption
    private CarKeyBordLayout cl_car_palate_keyboard;
    @FieldOption
    private EditText et_plateNum;
    @FieldOption
    private LoadingView mLoadingView;

    @FieldOption(required = true)
    private View tv_confirm;
    @FieldOption(required = true)
    private TextView tv_accident;
    @FieldOption(required = true)
    private TextView tv_tag;
    @FieldOption(required = true)
    private View rl_photos;
    @FieldOption(required = true)
    private ImageView iv_menu;
    /**
     * SharedPreferences key under which the manual address is saved on submit while auto location
     * is off, and from which it is read back when the switch is turned off.
     */
    private String lastKey;
    /**
     * SharedPreferences key of the auto-location switch; every read uses true as the default, so
     * auto location is on until the user turns it off.
     */
    private String offonKey;


    /**
     * menuCode is the permission checked before commit; listCode is only forwarded to the list
     * screen.
     */
    private String listCode;
    private String menuCode;
    /**
     * Selected road section; required for submit. An id of 0 marks a placeholder built from the
     * located street name, which commitCollect also sends as roadName.
     */
    private CommonBean section;
    /**
     * Local path of the scene photo; null means no photo, which keeps submit disabled.
     */
    private String parkedPhotoPath;
    /**
     * Either a local file path from the scan screen or, after recognition, the server's
     * cutImageUrl; commitCollect sends a file part for the first and a cutImageUrl param for the
     * second.
     */
    private String platePhotoPath;
    //车牌识别到的车牌颜色
    private String carColor;
    /**
     * Capture times stamped when each photo result arrives; they are sent in the taketimes list or
     * as taketime.
     */
    private String parkedCurrentTime;
    private String plateCurrentTime;
    /**
     * Parallel lists with the newest extra photo at index 0; every add and remove touches both at
     * the same index so each photo keeps its own time.
     */
    private ArrayList<String> morePhotos = new ArrayList<>();
    private ArrayList<String> morePhotoTakeTimes = new ArrayList<>();

    /**
     * Road sections from the server. After a failed name match it may hold a placeholder at index
     * 0, which removePlaceholderSection and shouldReloadSections look for.
     */
    private List<CommonBean> commonBeans;
    /**
     * isPlateEdited is true only when the debounced plate text passes isCarNo; isAddressEdited is
     * true when the address text is not blank.
     */
    private boolean isPlateEdited, isAddressEdited;

    /**
     * Current road-list request; it is unsubscribed before a reload and in onDestroy, so only the
     * newest list response reaches handleSections.
     */
    private Subscription roadSubscription;
    /**
     * Null until a location fix or manual address is applied; commitCollect refuses to submit
     * while it is null.
     */
    private LatLng currentLatLng;
    /**
     * Street name used to match a section by exact name; null or empty stops
     * matchSectionByLocation.
     */
    private String mapLocation;
    private LocationHelper locationService;



    private IllegalCollectApi collectUploadService;



    private IllegalParkApi mCollectService;
    private AccidentService service;
    /**
     * Last visible-frame bottom seen by the layout listener, so the root view is resized only when
     * that bottom changes.
     */
    private int mLastHeight;
    /**
     * Throttled click stream for tv_handle; released in onDestroy.
     */
    private Subscription clickSubscription;
    /**
     * Thumbnail size and corner radius in pixels, read once from dimension resources and shared by
     * every Glide load here.
     */
    private int imageWidth;
    private int imgCornner;

    /**
     * Read from the "type" extra; stays 1 when the extra is absent.
     */
    private int parkedType = 1;
    //是否手动获取地址 0 自动获取和1 手动
    private int isManualPos;

    /**
     * Opens the screen with type 1.
     */
    public static void start(Context context, String name, String listCode, String menuCode) {
        startWithType(context, name, 1, listCode, menuCode);
    }

    /**
     * Puts the four extras that initData reads back under the same keys.
     */
    public static void startWithType(Context context, String name, int type, String listCode, String menuCode) {
        Intent intent = new Intent(context, ParkedCollectShiShiActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("name", name);
        intent.putExtra("listCode", listCode);
        intent.putExtra("menuCode", menuCode);
        context.startActivity(intent);
    }

    /**
     * Reads the launch extras and creates the services before views are bound: mCollectService for
     * roads and queries, collectUploadService from createUpload for the multipart save, service
     * for plate recognition, and the location helper.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        parkedType = getIntent().getIntExtra("type", parkedType);
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        menuCode = getIntent().getStringExtra("menuCode");
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        mCollectService = HttpFactory.getInstance(app)
                .create(IllegalParkApi.class);

        collectUploadService = HttpFactory.getInstance(app)
                .createUpload(IllegalCollectApi.class);



        service = HttpFactory.getInstance(app).create(AccidentService.class);

        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
    }

    /**
     * Sets up the toolbar and the input listeners. The listeners only record state and call
     * refreshConfirmState or queryPlateRecord; network work starts in initAfterViews.
     */
    @Override
    protected void bindViews(View view) {
        iv_menu.setImageResource(R.mipmap.ic_list);
        iv_menu.setVisibility(View.GONE);
        tv_title.setText(title);
        tv_menu.setText(R.string.collect_location);
        tv_menu.setTextColor(ContextCompat.getColor(this, R.color.white));
        tv_menu.setTextSize(13);
        final View decorView = getWindow().getDecorView();
        // Resizes the root view so its bottom meets the visible window bottom. For example, a
        // bottom of 1100 and a view top of 200 give a height of 900. Comparing with mLastHeight
        // stops the listener from setting layout params again on every layout pass.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                if (mLastHeight != r.bottom){
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = r.bottom - view.getTop();
                    view.setLayoutParams(params);
                }
            }
        });

        ViewClickSource clickSource = new ViewClickSource();
        clickSource.bind(tv_handle);
        // throttleFirst lets only the first click in each 1000 ms window through, so a double tap
        // opens HandleLocationActivity once.
        clickSubscription = Observable.create(clickSource).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object o) {
                handleClick((View) o);
            }

            private void handleClick(View view) {
                if (view.getId() == R.id.tv_handle) {
                    HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
                }
            }
        });

        // Grid positions of extra photos start at 2, so position is first made an index into
        // morePhotos. It is then shifted by one for each main photo placed ahead of them in the
        // preview list. With both main photos set, tapping grid position 2 gives 0, then 2, which
        // is morePhotos[0] in [parked, plate, extras...].
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                position = position - 2;
                ArrayList<String> urls = new ArrayList<>();
                if (parkedPhotoPath != null) {
                    urls.add(parkedPhotoPath);
                    position++;
                }
                if (platePhotoPath != null) {
                    urls.add(platePhotoPath);
                    position++;
                }
                urls.addAll(morePhotos);
                PhotoPreviewActivity.launchFromContext(mContext, urls, position);
            }
        });

        // Plate changes are debounced by 1000 ms on the main thread, so validation and the server
        // query run once typing pauses. The empty onError means an error ends the stream quietly.
        EditTextChangeSource plateSource = new EditTextChangeSource();
        plateSource.bind(et_plateNum);
        Observable.create(plateSource).debounce(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                handlePlateChange((String) o);
            }

            private void handlePlateChange(String s) {
                // The text is trimmed and upper-cased before validation, the same normalisation
                // queryPlateRecord and commitCollect use.
                isPlateEdited = PhoneUtils.isCarNo(s.toString().trim().toUpperCase());
                et_plateNum.setSelected(isPlateEdited);
                refreshConfirmState();
                queryPlateRecord();
            }
        });

        // Address changes are handled at once, not debounced, so clearing the text in
        // refreshLocation or resetAddress disables submit right away.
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
                refreshConfirmState();
            }
        });
        // Replaces the system keyboard with the plate keyboard and applies the plate display
        // transformation.
        initPlateKeyboard();
        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
    }

    /**
     * Sets the two preference keys before anything reads them, then wires the location listener,
     * applies the saved switch state and starts the first road load and location fix.
     */
    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        offonKey = "app/illegalPark/save.json";
        lastKey  = "location_address_park";
        tv_title.setText(R.string.illegallyParkedCollect);

        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A fix can arrive after the user has left; the screen is not touched then.
                if (isFinishing()) {
                    return;
                }
                // The progress dialog is dismissed before the switch check, so a dialog shown by
                // refreshLocation closes even if the switch was turned off meanwhile.
                dismissProgressDialog();
                // While auto location is off, the manual address and position are kept.
                if (!isLocationSwitchOn()) {
                    return;
                }
                if (aMapLocation == null) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }

                // A non-zero AMap error code means the fix failed, so nothing from it is used.
                if (aMapLocation.getErrorCode() != 0) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }


                // Coordinates, street and address text are stored before matchSectionByLocation,
                // which needs mapLocation. Moving the cursor to the end keeps further typing after
                // the filled text.
                currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation
                        .getLongitude());
                mapLocation = LocationHelper.getStreet(aMapLocation);
                et_address.setText(LocationHelper.getAddress(aMapLocation));
                et_address.setSelection(et_address.getText().length());
                matchSectionByLocation();

                refreshConfirmState();
                // Marks the position as automatic for the isManualPos param.
                isManualPos = 0;
            }
        });

        // When the saved switch is off, applyLocationSwitch loads the last manual address at once,
        // before the road list arrives.
        boolean isLocationOn = (boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
        applyLocationSwitch(isLocationOn);

        // Retry is ignored while offline, so the error view stays until a network exists.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadSections();
                    locationService.startLocation();
                }
            }
        });
        // The road list and the location fix load in parallel. matchSectionByLocation needs both,
        // and whichever arrives last performs the match.
        if (checkNetworkAvailable()) {
            loadSections();
            locationService.startLocation();
        } else {
            mLoadingView.showError();
        }

    }

    /**
     * Matches mapLocation against section names by exact equality. A match selects that section,
     * offers the second-road dialog and runs the repeat and plate checks. With no match, a
     * placeholder with id 0 is inserted at index 0 and selected, without those two checks.
     * applyLocationAddress and refreshLocation remove an old placeholder before a new match.
     */
    private void matchSectionByLocation() {

        if (commonBeans == null || TextUtils.isEmpty(mapLocation)) {
            return;
        }
        for (CommonBean bean : commonBeans) {
            if (mapLocation.equals(bean.name)) {
                section = bean;
                tv_section.setText(bean.name);
                showSecondRoadDialog();
                //检查该路段是否采集过
                checkRepeatCollect();
                //调用查询接口
                queryPlateRecord();
                return;
            }
        }
        //高德定位地址可能不在交管局路线名里面，就创建一个占位对象
        CommonBean bean = new CommonBean();
        bean.id = 0;
        bean.name = mapLocation;
        commonBeans.add(0, bean);
        section = bean;
        tv_section.setText(bean.name);
        showSecondRoadDialog();
    }


    /**
     * Dispatches all clicks on this screen except tv_handle, which has its own throttled stream.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // Leaves at once only when there is no plate text and neither main photo. Extra
                // photos alone do not trigger the exit dialog.
                if (TextUtils.isEmpty(et_plateNum.getText())
                        && TextUtils.isEmpty(platePhotoPath)
                        && TextUtils.isEmpty(parkedPhotoPath)) {
                    finish();
                } else {
                    confirmExit();
                }
                break;
            case R.id.tv_menu:
                // Flips the persisted switch. Turning it off loads the saved manual address
                // through applyLocationSwitch; turning it on starts a new fix.
                boolean isLocationOn = !(boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
                SharedPrefsUtil.putValue(mContext, offonKey, isLocationOn);
                applyLocationSwitch(isLocationOn);
                if (isLocationOn) {
                    refreshLocation();
                }
                break;

            case R.id.iv_menu:
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_PARK_LIST")) {
                    IllegallyListShiShiActivity.launch(mContext, 0, title, listCode, menuCode);
                }
                break;
            case R.id.tv_section:
                openSectionSearch();
                break;
            case R.id.tv_plate:
            case R.id.tv_scanPlate:
                SmartParkingCollectScanActivity.launchWithPlate(mContext, 1, false, REQUESTCODE_PLATE, true, "");
                break;
            case R.id.rl_photos:
                CameraActivity.start(mContext, REQUEST_PHOTO_MORE);
                break;
            case R.id.tv_confirm:
                // The enabled state is recomputed here rather than trusted, and the network is
                // checked, before building the upload.
                if (refreshConfirmState() && checkNetworkAvailable()) {
                    commitCollect();
                }
                break;
            case R.id.iv_parked:
                if (parkedPhotoPath != null) {
                    // The preview list is [parked, plate if any, extras...] with index 0, the
                    // scene photo.
                    ArrayList<String> urls = new ArrayList<>(morePhotos.size() + 2);
                    urls.add(parkedPhotoPath);
                    if (platePhotoPath != null) {
                        urls.add(platePhotoPath);
                    }
                    if (!morePhotos.isEmpty()) {
                        urls.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromContext(mContext, urls, 0);
                }
                break;
            case R.id.iv_plate:
                if (platePhotoPath != null) {
                    // The plate photo's preview index is 1 when a scene photo comes first,
                    // otherwise 0.
                    ArrayList<String> urls = new ArrayList<>(morePhotos.size() + 2);
                    int index = 0;
                    if (parkedPhotoPath != null) {
                        urls.add(parkedPhotoPath);
                        index++;
                    }
                    urls.add(platePhotoPath);
                    if (!morePhotos.isEmpty()) {
                        urls.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromContext(mContext, urls, index);
                }
                break;
            case R.id.tv_accident:
                CameraActivity.start(mContext, REQUEST_PHOTO);
                break;
            default:
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{
                "PHOTO_PREVIEW_DELETE"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String deletePath = intent.getStringExtra("photoPath");
            if (deletePath == null) {
                return;
            }
            if (deletePath.equals(platePhotoPath)) {
                platePhotoPath = null;
                plateCurrentTime = null;
                tv_plate.setVisibility(View.VISIBLE);
                iv_plate.setImageDrawable(null);
                iv_plate.setVisibility(View.GONE);
                // The recognised colour goes with the plate photo; the plate text stays.
                carColor = null;
                refreshConfirmState();
            } else if (deletePath.equals(parkedPhotoPath)) {
                parkedPhotoPath = null;
                parkedCurrentTime = null;
                tv_accident.setVisibility(View.VISIBLE);
                iv_parked.setImageDrawable(null);
                iv_parked.setVisibility(View.GONE);
                refreshConfirmState();
            } else {
                // The list index plus 2 gives the grid child index, because extras are inserted
                // from grid index 2 in the same newest-first order as morePhotos. Deleting
                // morePhotos[1] removes grid child 3. The last grid child is never removed here.
                for (int i = morePhotos.size() - 1; i >= 0; i--) {
                    if (deletePath.equals(morePhotos.get(i))) {
                        morePhotos.remove(i);
                        morePhotoTakeTimes.remove(i);
                        i += 2;
                        if (i < gl_photos.getChildCount() - 1) {
                            gl_photos.removeViewAt(i);
                        }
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        String photoPath;
        switch (requestCode) {

            case REQUEST_PHOTO:
                photoPath = data.getStringExtra("photoPath");
                if (photoPath == null) {
                    return;
                }
                parkedPhotoPath = photoPath;
                parkedCurrentTime = DateUtils.getCurrentDateTime();
                tv_accident.setVisibility(View.GONE);
                iv_parked.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(parkedPhotoPath)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                new RoundedCornersTransformation(mContext,
                                        imgCornner)})
                        .into(iv_parked);
                refreshConfirmState();
                break;
            case REQUEST_PHOTO_MORE:
                photoPath = data.getStringExtra("photoPath");
                if (photoPath == null) {
                    return;
                }
                // Inserting at 0 in both lists and at grid index 2 keeps list index + 2 equal to
                // grid index, which the delete handler and the grid click rely on.
                morePhotos.add(0, photoPath);
                morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());
                View addView = mInflater.inflate(R.layout.public_morephoto_collect, null);
                ImageView iv_more = (ImageView) addView.findViewById(R.id.iv_more);
                Glide.with(mContext)
                        .load(photoPath)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                new RoundedCornersTransformation(mContext,
                                        imgCornner)})
                        .into(iv_more);
                gl_photos.addViewAtIndexTwo(addView);
                // The add tile hides at exactly MAX_PHOTOS; for example, the 30th photo hides it.
                rl_photos.setVisibility(morePhotos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);
                break;
            case REQUESTCODE_PLATE:
                photoPath = data.getStringExtra("photoPath");
                if (photoPath == null) {
                    return;
                }
                // The local photo is shown and counted at once. Recognition runs only when online;
                // otherwise platePhotoPath stays a local file and is uploaded as a file part.
                platePhotoPath = photoPath;
                plateCurrentTime = DateUtils.getCurrentDateTime();
                tv_plate.setVisibility(View.GONE);
                iv_plate.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(platePhotoPath)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                new RoundedCornersTransformation(mContext,
                                        imgCornner)})
                        .into(iv_plate);
                refreshConfirmState();
                if (AppUtils.isNetworkAvailable(mContext)) {
                    uploadPlatePhoto(platePhotoPath);
                }

                break;
            case REQUEST_SEARCH:
                CommonBean commonBean = (CommonBean) data.getSerializableExtra("commonBean");
                if (commonBean == null) {
                    return;
                }
                // A section picked from search replaces any matched or placeholder one and reruns
                // the plate and repeat checks for it.
                section = commonBean;
                tv_section.setText(commonBean.name);
                refreshConfirmState();
                queryPlateRecord();
                checkRepeatCollect();
                break;
            case REQUESTCODE_HANDLE:
                LocationAddress locationAddress = (LocationAddress) data.getSerializableExtra("locationAddress");
                // applyLocationAddress does nothing for a null result, but isManualPos is still
                // set to 1.
                applyLocationAddress(locationAddress);
                isManualPos = 1;
                break;
        }
    }

    /**
     * Back first closes the plate keyboard, then follows the same exit rule as the return button.
     */
    @Override
    public void onBackPressed() {
        if (cl_car_palate_keyboard.getVisibility() == View.VISIBLE) {
            cl_car_palate_keyboard.setVisibility(View.GONE);
            return;
        }
        if (TextUtils.isEmpty(et_plateNum.getText())
                && TextUtils.isEmpty(platePhotoPath)
                && TextUtils.isEmpty(parkedPhotoPath)) {
            super.onBackPressed();
        } else {
            confirmExit();
        }
    }

    /**
     * Frees the location helper and the two tracked subscriptions before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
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

    /**
     * et_plateNum must be a ClearEditText, or the cast throws. From API 21 the soft keyboard is
     * disabled directly; older systems try the same method by reflection, and a failure keeps the
     * system keyboard.
     */
    private void initPlateKeyboard() {
        cl_car_palate_keyboard.bindEditText((ClearEditText) et_plateNum);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            et_plateNum.setShowSoftInputOnFocus(false);
        } else {
            try {
                Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(et_plateNum, false);
            } catch (Exception e) {
                // 旧版本系统不支持时保持默认行为
            }
        }

        et_plateNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus shows the plate keyboard and hides the system one; losing focus hides the
                // plate keyboard.
                if (hasFocus) {
                    cl_car_palate_keyboard.setVisibility(View.VISIBLE);
                    AppUtils.hideKeyboard(et_plateNum);
                } else {
                    cl_car_palate_keyboard.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Applies a saved or chosen address as a manual position. The old placeholder is removed first
     * so a new failed match does not stack a second placeholder at index 0.
     */
    private void applyLocationAddress(LocationAddress locationAddress) {
        if (locationAddress == null) {
            return;
        }
        removePlaceholderSection();
        currentLatLng = locationAddress.latLng.toGaodeLatLng();
        mapLocation = locationAddress.section;
        et_address.setText(locationAddress.address);
        et_address.setSelection(et_address.getText().length());
        matchSectionByLocation();
        refreshConfirmState();
        isManualPos = 1;
    }

    /**
     * @return 刷新后是否可提交
     */
    private boolean refreshConfirmState() {
        // Submit needs a valid plate, a non-blank address, both main photos and a section; extra
        // photos are optional.
        boolean enabled = isPlateEdited && isAddressEdited && platePhotoPath != null && parkedPhotoPath != null && section != null;
        tv_confirm.setEnabled(enabled);
        return enabled;
    }

    /**
     * Fetches the road list on the io scheduler and handles it on the main thread. A result with
     * code 0 and data shows the form, replaces commonBeans and retries the match. Any other result
     * shows the error view.
     */
    private void loadSections() {
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        roadSubscription = mCollectService.getRoadList()
                .subscribeOn(rx.schedulers.Schedulers.io())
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
                    public void onNext(HttpResult<List<CommonBean>> commonBeanHttpResult) {
                        handleSections(commonBeanHttpResult);
                    }

                    private void handleSections(HttpResult<List<CommonBean>> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                commonBeans = result.data;
                                matchSectionByLocation();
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
     * Opens search only once sections are loaded. The cast requires commonBeans to be an
     * ArrayList, or it throws ClassCastException.
     */
    private void openSectionSearch() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        ArrayList<CommonBean> list = (ArrayList<CommonBean>) commonBeans;
        String sectionName = tv_section.getText().toString();
        LocationSearchActivity.launch(mContext, list, sectionName, REQUEST_SEARCH);
    }

    //选择二级路线弹窗
    private void showSecondRoadDialog() {
        // The dialog appears only for orgCode "SSJJ" with secRoadStatus "1"; secRoadStatus must
        // not be null in that org or equals throws.
        Account account = AccountManager.getInstance().getAccount();
        if (account == null)
            return;
        //判断是否开启选择弹窗
        if ("SSJJ".equals(account.orgCode)) {
            if (account.secRoadStatus.equals("1")) {
                if (commonBeans == null || commonBeans.isEmpty()) {
                    return;
                }
                ArrayList<CommonBean> list = (ArrayList<CommonBean>) commonBeans;
                String sectionName = tv_section.getText().toString();
                SecondRoadDialog srdialog = new SecondRoadDialog(mContext, list, sectionName);
                srdialog.setListener(new SecondRoadDialog.RoadSelectListener() {

                    @Override
                    public void onRoadSelected(CommonBean bean) {

                        // The chosen bean is applied only if commonBeans contains it; the stored
                        // section is the list's own instance found by indexOf.
                        if (commonBeans.contains(bean)) {
                            section = commonBeans.get(commonBeans.indexOf(bean));
                            tv_section.setText(bean.name);

                        }
                    }

                    @Override
                    public void onRoadSelectError(String msg) {
                        showShortToast(msg);
                    }
                });
                srdialog.show();
            }
        }
    }

    /**
     * Only while online: drops the placeholder, clears the address and section text and the
     * coordinates, then starts a new fix. Clearing the address text disables submit through the
     * watcher.
     */
    private void refreshLocation() {
        if (checkNetworkAvailable()) {
            removePlaceholderSection();
            showProgressDialog();
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            locationService.startLocation();
            refreshConfirmState();
        }
    }

    /**
     * Only index 0 is checked, matching where matchSectionByLocation inserts the placeholder.
     */
    private void removePlaceholderSection() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        if (commonBeans.get(0).id == 0) {
            Logger.log("remove new...");
            commonBeans.remove(0);
        }
    }

    /**
     * Asks before leaving a form with data; only confirm closes the screen.
     */
    private void confirmExit() {
        EntryBackDialog dialog = new EntryBackDialog(mContext);
        dialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }


    /**
     * Queries records for the normalised plate on the current section. It runs only with a valid
     * plate and a section, and is called after plate edits, section matches and search picks.
     */
    private void queryPlateRecord() {
        String plate = et_plateNum.getText().toString().trim().toUpperCase();
        if (!isPlateEdited || section == null || !PhoneUtils.isCarNo(plate)) {
            return;
        }
        mCollectService.queryParkInfoCarNoSec(plate, section.id)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<BanbreakQueryRecord>>() {
                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<BanbreakQueryRecord> httpResult) {
                        handleQueryRecord(httpResult);
                    }

                    private void handleQueryRecord(HttpResult<BanbreakQueryRecord> httpResult) {
                        if (httpResult != null) {
                            // Codes other than 110, 13, 0 and 1 are ignored. Code 110 reads
                            // httpResult.data without a null check, so data must be present for
                            // it.
                            switch (httpResult.code) {
                                case 110:
                                    dismissProgressDialog();
                                    showIllegalDialog(httpResult.data.deckCarNo, httpResult.data.syleTo, 110);
                                    break;
                                case 13:
                                    dismissProgressDialog();
                                    showCollectedDialog(httpResult.msg, null, 13, httpResult.data != null ? httpResult.data.id : 0);
                                    break;
                                case 0:
                                    dismissProgressDialog();
                                    // Code 0 hands the record id and the current scene photo to
                                    // ParkedCollectShiShiActivity2, then clears this form for the
                                    // next vehicle.
                                    ParkedCollectShiShiActivity2.start(mContext, httpResult.data.id, parkedPhotoPath);
                                    resetForm();
                                    break;
                                case 1:
                                    dismissProgressDialog();
                                    // With data, the dialog shows deckCarNo and the syleTo list;
                                    // without data it shows the message and the id falls back to
                                    // 0.
                                    showCollectedDialog(httpResult.data != null ? httpResult.data.deckCarNo : httpResult.msg, httpResult.data != null ? httpResult.data.syleTo : null, 1, httpResult.data != null ? httpResult.data.id : 0);
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Confirm resets the form only for type 110; cancel closes this screen; a tapped record opens
     * its detail by adapter position.
     */
    private void showIllegalDialog(String msg, List<BanbreakQueryRecord.SyleTo> illegalLists, int type) {
        BanBreakCollectedDialog dialog = new BanBreakCollectedDialog(mContext, msg, illegalLists, type);
        dialog.setListener(new BanBreakCollectedDialog.ActionListener() {
            @Override
            public void onConfirm() {
                if (type == 110) {
                    resetForm();
                }
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onRecordSelected(int adapterPosition) {
                BanBreakDetailActivity.start(mContext, adapterPosition);
            }
        });
        dialog.show();
    }

    /**
     * Confirm opens ParkedCollectShiShiActivity2 only for type 13, using the id captured when the
     * dialog was built; cancel closes this screen.
     */
    private void showCollectedDialog(String msg, List<BanbreakQueryRecord.SyleTo> illegalLists, int type, final long id) {
        final BanBreakCollectedDialog dialog = new BanBreakCollectedDialog(mContext, msg, illegalLists, type);
        dialog.setListener(new BanBreakCollectedDialog.ActionListener() {
            @Override
            public void onConfirm() {
                if (type == 13) {
                    ParkedCollectShiShiActivity2.start(mContext, id, parkedPhotoPath);
                }
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onRecordSelected(int adapterPosition) {

                BanBreakDetailActivity.start(mContext, adapterPosition);
            }
        });
        dialog.show();
    }

    /**
     * Builds and uploads the record. The caller has already checked refreshConfirmState, so
     * section, platePhotoPath and parkedPhotoPath are not null here.
     */
    private void commitCollect() {
        if (!AccountManager.getInstance().checkPermission(this, menuCode)) {
            return;
        }

        if (currentLatLng == null) {
            showShortToast("请重新定位");
            return;
        }
        //无网络时不提交，其他非3/4类型的网络仅提示后继续提交
        int networkType = AppUtils.getNetworkType(mContext);
        // Network type 0 stops the submit. Types 3 and 4 pass silently; any other type only shows
        // a warning and the submit continues.
        if (networkType == 0) {
            showShortToastRes(R.string.loadNetworkError);
            return;
        }
        switch (networkType) {
            case 3:
            case 4:
                break;
            default:
                showShortToastRes(R.string.loadNetwork4GError);
                break;
        }

        System.currentTimeMillis();
        //车牌号
        String plate = et_plateNum.getText().toString().trim().toUpperCase();
        //检测地址
        String address = et_address.getText().toString().trim();
        String addressRemark = et_addressRemark.getText().toString().trim();
        Map<String, String> params = new HashMap<>();
        // A placeholder section has id 0, so its name is sent too.
        params.put("roadId", String.valueOf(section.id));
        if (section.id == 0) {// 高德地址不在路线名称列表中
            params.put("roadName", section.name);
        }
        params.put("carNo", plate);
        if (carColor != null) {
            params.put("carColor", carColor);
        }
        params.put("address", address);
        if (!TextUtils.isEmpty(addressRemark)) {
            params.put("addressRemark", addressRemark);
        }
        params.put("longitude", String.valueOf(currentLatLng.longitude));
        params.put("latitude", String.valueOf(currentLatLng.latitude));
        params.put("isManualPos", String.valueOf(isManualPos));

        List<MultipartBean> stringBeanList = new ArrayList<>();
        StringBuilder remarks = new StringBuilder();
        StringBuilder takeTimes = new StringBuilder();

        boolean hasPlatePhoto = false;//标记是否向参数中添加了车牌照片，用于决定是否添加分隔符
        // Remarks and taketimes are comma-joined in the same order as the file parts, one entry
        // per file. With a local plate file, a scene file and two extras, both lists get four
        // entries.
        File plateFile = new File(platePhotoPath);
        if (plateFile != null && plateFile.isFile()) {
            stringBeanList.add(new MultipartBean("files", plateFile));
            remarks.append(getString(R.string.platePhoto));
            takeTimes.append(plateCurrentTime);
            hasPlatePhoto = true;
        } else {
            // After recognition platePhotoPath is a URL, not a file, so it goes as cutImageUrl
            // with its own taketime. The scene photo then starts the lists with no leading comma.
            params.put("cutImageUrl", platePhotoPath);
            params.put("taketime", plateCurrentTime);
        }
        File parkedFile = new File(parkedPhotoPath);
        if (parkedFile != null && parkedFile.isFile()) {
            stringBeanList.add(new MultipartBean("files", parkedFile));
            if (hasPlatePhoto) {
                remarks.append(",");
                takeTimes.append(",");
            }
            remarks.append(getString(R.string.parkedPhoto));
            takeTimes.append(parkedCurrentTime);
        }
        if (!morePhotos.isEmpty()) {
            for (int i = 0; i < morePhotos.size(); i++) {
                File addFile = new File(morePhotos.get(i));
                if (addFile != null && addFile.isFile()) {
                    stringBeanList.add(new MultipartBean("files", addFile));
                    remarks.append(",");
                    remarks.append(getString(R.string.parkedMorePhoto));
                    takeTimes.append(",");
                    takeTimes.append(morePhotoTakeTimes.get(i));
                }
            }
        }
        params.put("remarks", remarks.toString());
        params.put("taketimes", takeTimes.toString());

        // With auto location off, the address is saved under lastKey so the next switch-off or
        // next screen starts from it.
        if (!isLocationSwitchOn()) {
            LocationAddress locationAddress = new LocationAddress(currentLatLng.latitude, currentLatLng.longitude, section.name, address);
            SharedPrefsUtil.saveLocationAddress(mContext, locationAddress, lastKey);
        }
        Logger.d(TAG, "commitDatas: " + new Gson().toJson(params));
        Logger.d(TAG, "commitDatas: " + new Gson().toJson(stringBeanList));
        // MapUploadDialog is given the plain params and file beans and calls onUpload with request
        // bodies and parts; the dialog is passed in so each outcome can close it.
        new MapUploadDialog(mContext, params, stringBeanList) {

            @Override
            protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> params, List<MultipartBody.Part> parts) {
                collectUploadService.saveParkInfo(params, parts)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<BanbreakCollect>>() {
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
                            public void onNext(HttpResult<BanbreakCollect> httpResult) {
                                handleCommitResult(httpResult);
                            }

                            private void handleCommitResult(HttpResult<BanbreakCollect> httpResult) {
                                if (httpResult != null) {
                                    switch (httpResult.code) {
                                        // Code 110 opens ParkedCollectShiShiActivity2 for the
                                        // returned id and closes this screen.
                                        case 110:
                                            dialog.cancel();
                                            ParkedCollectShiShiActivity2.start(mContext, httpResult.data.id, parkedPhotoPath);
                                            showShortToast(httpResult.msg);
                                            finish();//关闭当前界面
                                            break;
                                        case 0:
                                            dialog.cancel();
                                            showShortToastRes(R.string.commitSuccess);
                                            // Success is broadcast under two actions before the
                                            // form is reset for the next vehicle.
                                            sendBroadcast(new Intent("PARKED_COLLECTED"));
                                            sendBroadcast(new Intent("COLLECTION_SUCEESS"));
                                            resetForm();
                                            break;
                                        default:
                                            showShortToast(httpResult.msg);
                                            break;
                                    }
                                }
                            }
                        });
            }
        }.show();

    }

    /**
     * Clears the plate, all photos and their times, and the middle grid views, and disables submit
     * directly. The plate watcher is debounced, so isPlateEdited only updates about a second
     * later.
     */
    private void resetForm() {
        et_plateNum.setText("");

        parkedPhotoPath = null;
        platePhotoPath = null;
        carColor = null;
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

        // With a placeholder at index 0 the list is cleared, and the second shouldReloadSections
        // call then also returns true, so the same reload branch runs. Otherwise only the isSelect
        // flags are reset.
        if (shouldReloadSections()) {
            commonBeans.clear();
        } else {
            for (CommonBean tram : commonBeans) {
                tram.isSelect = false;
            }
        }
        // The address is reset before the reload so a new fix and the new list can match again.
        resetAddress();
        if (shouldReloadSections()) {
            if (checkNetworkAvailable()) {
                showProgressDialog();
                loadSections();
            } else {
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
    }

    /**
     * Only with auto location on are the address and position cleared and a new fix started; a
     * manual address carries over to the next record.
     */
    private void resetAddress() {
        if (isLocationSwitchOn()) {
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            mapLocation = null;
            locationService.startLocation();
        }
    }

    /**
     * @return 路线列表为空或首项为定位生成的占位路线时返回true
     */
    private boolean shouldReloadSections() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return true;
        }
        // Reloading after a placeholder match gives a clean list for the next fix, with no
        // leftover placeholder at index 0.
        return commonBeans.get(0).id == 0;
    }

    /**
     * Sends a local plate photo for recognition with an 8-second timeout. Nothing is sent for a
     * null path or a missing file.
     */
    private void uploadPlatePhoto(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.isFile() || !file.exists()) {
            return;
        }
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        // The logId part is always "1".
        RequestBody logId = RequestBody.create(null, "1");
        service.identifyImage(logId, body)
                .timeout(8, TimeUnit.SECONDS)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        Logger.error(e);
                        // A failure or timeout keeps the local plate photo, so the record can
                        // still be submitted with it as a file.
                        showShortToastRes(R.string.uploadTimeout);
                    }

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<IdentifyResult> httpResult) {
                        handleIdentifyResult(httpResult);
                    }

                    private void handleIdentifyResult(HttpResult<IdentifyResult> httpResult) {
                        // Only code 0 with a cutImageUrl changes the form; any other result leaves
                        // the local photo and the typed plate as they are.
                        if (httpResult == null || httpResult.code != 0 || httpResult.data == null) {
                            return;
                        }
                        IdentifyResult result = httpResult.data;
                        if (result == null || result.cutImageUrl == null) {
                            return;
                        }
                        // From here the plate photo is the server crop, so commitCollect sends it
                        // as cutImageUrl. Setting the plate text starts the debounced validation
                        // and record query.
                        platePhotoPath = result.cutImageUrl;
                        plateCurrentTime = DateUtils.getCurrentDateTime();
                        et_plateNum.setText(result.carNo);
                        carColor = result.color;
                        et_plateNum.setSelection(et_plateNum.getText().length());
                        tv_plate.setVisibility(View.GONE);
                        iv_plate.setVisibility(View.VISIBLE);
                        Glide.with(mContext)
                                .load(platePhotoPath)
                                .fitCenter()
                                .override(imageWidth, imageWidth)
                                .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                        new RoundedCornersTransformation(mContext,
                                                imgCornner)})
                                .into(iv_plate);
                        refreshConfirmState();
                    }
                });
    }

    /**
     * Asks whether this section was already collected and shows ReCollectDialog when isCollect is
     * 0. Confirm keeps the screen and cancel closes it. section must not be null.
     */
    public void checkRepeatCollect() {
        mCollectService.checkRoadCollect(String.valueOf(section.id))
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<RepeatCollect>>() {
                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<RepeatCollect> httpResult) {
                        handleRepeatCollect(httpResult);
                    }

                    private void handleRepeatCollect(HttpResult<RepeatCollect> httpResult) {
                        if (httpResult == null || httpResult.code != 0) {
                            return;
                        }
                        if (httpResult.data != null && httpResult.data.getIsCollect() == 0) {
                            ReCollectDialog recollectDialog = new ReCollectDialog(mContext);
                            recollectDialog.setListener(new ReCollectDialog.OnCollectListener() {
                                @Override
                                public void onConfirm() {
                                }

                                @Override
                                public void onCancel() {
                                    finish();
                                }
                            });
                            recollectDialog.show();
                        }
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Read from preferences on each call, not cached, so a toggle in onClick is seen at once; the
     * default is true.
     */
    private boolean isLocationSwitchOn() {
        return (boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
    }

    /**
     * tv_handle is enabled only when auto location is off, and its colour shows that. Turning auto
     * location off applies the saved address, or does nothing if none was saved. The switch icon
     * gets bounds first because setCompoundDrawables draws only within bounds already set.
     */
    private void applyLocationSwitch(boolean isLocationOn) {
        tv_handle.setEnabled(!isLocationOn);
        if (tv_handle.isEnabled()) {
            tv_handle.setTextColor(getColorCompat(R.color.color_3396FC));
        } else {
            tv_handle.setTextColor(getColorCompat(R.color.color_999999));
        }
        if (!isLocationOn) {
            applyLocationAddress(SharedPrefsUtil.getLocationAddress(mContext, lastKey));
        }
        Drawable img_on = getResources().getDrawable(isLocationOn ? R.mipmap.ic_routine_patrol_on : R.mipmap.ic_routine_patrol_off);
        img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
        tv_menu.setCompoundDrawables(null, null, img_on, null);
        tv_menu.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.size_05dp));
        tv_menu.setGravity(Gravity.CENTER_VERTICAL);
    }
}
