/*
 * Assembles one illegal-exposure report and uploads it: a required vehicle photo, an optional
 * plate photo that a server call can crop and read, up to MAX_PHOTOS extra photos, an address with
 * coordinates, a road section and checked violation sub-types. initData builds the service clients
 * and the location helper, bindViews wires the listeners, and initAfterViews starts a location fix
 * plus the road, violation-type and company loads. Every input change reruns updateConfirmState,
 * which enables or disables the confirm button. submitExposure then turns the gathered state into
 * form fields and files for UploadDialog. All of these callbacks share the road list, the type map
 * and the photo fields.
 */
package com.tornerel.trafficpolice.ui.illegal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.AccidentService;
import app.api.CourierService;
import app.api.IllegalParkApi;
import app.api.LocationHelper;
import app.api.ParkingApi;

import binding.ViewClickSource;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.Logger;
import app.util.SharedPrefsUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.CompnyBean;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.IllegalTypeInfo;
import com.tornerel.trafficpolice.bean.LocationAddress;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.dialog.SecondRoadDialog;
import com.tornerel.trafficpolice.dialog.UploadDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.HandleLocationActivity;
import com.tornerel.trafficpolice.ui.LocationSearchActivity;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.ui.SmartParkingCameraActivity;
import com.tornerel.trafficpolice.ui.SmartParkingCollectScanActivity;
import com.tornerel.trafficpolice.ui.collection.CollectionFactory;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ScaleImageView;
import com.tornerel.trafficpolice.widget.AutoLineLayout;
import com.tornerel.trafficpolice.widget.carkeyboard.CarKeyBordLayout;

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
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Extra photos sit in gl_photos from child index 2, newest first, so morePhotos index i matches
 * grid child i + 2. The parked and plate photos have their own image views. Every preview list
 * built here is ordered parked, plate, then extras, with an absent slot simply left out, and the
 * index passed to the preview is computed against that order.
 */
@PageConfig(priority = R.layout.activity_illegal_exposure)
public class IllegalExposureActivity extends BaseToolbarActivity {
    /**
     * 拍摄道路事故
     */
    public static final int REQUEST_PHOTO = 1;
    /**
     * 添加更多照片
     */
    public static final int REQUEST_PHOTO_MORE = 2;
    /**
     * 路段搜索
     */
    public static final int REQUEST_SEARCH = 4;
    /**
     * 拍摄车牌
     */
    private static final int REQUESTCODE_PLATE = 3;

    /**
     * 地址手动编辑
     */
    private static final int REQUESTCODE_HANDLE = 5;

    /**
     * Once morePhotos reaches this count, the add-more trigger rl_photos is hidden; it is shown
     * again as soon as a deletion brings the count back below it.
     */
    public static final int MAX_PHOTOS = 30;
    @FieldOption(required = true)
    private ImageView iv_menu;
    private String title;
    /**
     * 拍摄停车类型或违停曝光，对应关联类型缓存
     */
    private int parkedType;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private ScrollView sv_root;
    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption
    private EditText et_name;
    @FieldOption
    private EditText et_card_num;
    @FieldOption(required = true)
    private TextView tv_scanUserID;
    @FieldOption(required = true)
    private TextView tv_no_car_no;
    @FieldOption(required = true)
    private TextView tv_plate;
    @FieldOption(required = true)
    private ImageView iv_plate;
    private AccidentService service;
    private IllegalParkApi mCollectService;
    private ParkingApi collectUploadService;
    private CollectionFactory collectionImpl;
    /**
     * The two fields move together: isNoCarNo 1 (the start state) means plate mode, where
     * updateConfirmState demands a plate photo; 0 means no-plate mode, where it demands a name
     * instead. The value is sent as "remarkNoCar".
     */
    private boolean isNoCarNoChecked = true;
    private int isNoCarNo = 1;
    @FieldOption(required = true)
    private TextView tv_company;

    @FieldOption(required = true)
    private View tv_confirm;

    @FieldOption(required = true)
    private TextView tv_accident;
    @FieldOption
    private CheckBox cb_location;
    @FieldOption
    private TextView tv_handle;
    @FieldOption
    private EditText et_addressRemark;
    @FieldOption(required = true)
    private ImageView iv_parked;

    @FieldOption
    private GridLayout gl_photos;
    @FieldOption(required = true)
    private View rl_photos;
    @FieldOption(required = true)
    private TextView tv_section;
    @FieldOption
    private EditText et_address;
    @FieldOption
    private CarKeyBordLayout cl_car_palate_keyboard;

    @FieldOption
    private LinearLayout ll_illegal_parent_type;
    @FieldOption
    private AutoLineLayout ll_illegal_type;

    // 拍摄的真实车辆照片（违停拍摄）
    private String parkedPhotoPath;
    // 裁剪的车牌照片
    private String platePhotoPath;
    /**
     * Local file of the captured plate photo. Plate recognition may later swap platePhotoPath for
     * a server crop URL, but this field keeps the local file, which is what the plate preview and
     * the upload use.
     */
    private String plateAbsoluteUrl;
    private boolean platePhotoPathFromCutUrl = false;

    // 拍摄的违停照片
    private ArrayList<String> morePhotos = new ArrayList<>();
    //拍摄违停照片时间
    private ArrayList<String> morePhotoTakeTimes = new ArrayList<>();
    //拍摄真实车辆照片时间
    private String parkedCurrentTime;
    //拍摄车牌照时间
    private String plateCurrentTime;

    /**
     * Both come from the launch intent: menuCode is the permission checked before submitting,
     * listCode is passed on to the list screen.
     */
    private String listCode;
    private String menuCode;
    private String url;


    /**
     * 缓存定位key
     */
    private String offonKey;
    private String lastKey;

    /**
     * Street name from the last fix or manual address; matchSectionByLocation compares it by exact
     * equality with road names.
     */
    private String mapLocation;
    private String carColor;
    /**
     * Null until a fix or manual address arrives, and reset to null by refreshLocation;
     * submitExposure refuses to send while it is null.
     */
    private LatLng currentLatLng;
    /**
     * Selected road, required by updateConfirmState. An id of 0 marks a synthetic entry built from
     * the street name.
     */
    private CommonBean section;
    /**
     * Road list from the server. Index 0 may hold one synthetic entry with id 0 added by
     * matchSectionByLocation, which removeNewSectionBean takes out again before the next match.
     */
    private List<CommonBean> commonBeans;
    private List<CompnyBean> compnyBeans;

    private CompnyBean compnyBean;
    private LocationHelper locationService;
    /**
     * 0 after a successful location fix, 1 after an address is applied from storage or the manual
     * screen.
     */
    private int isManualPos;

    /**
     * True while the address field holds non-blank text; required by updateConfirmState.
     */
    private boolean isAddressEdited;
    private Subscription compnySubscription;
    private Subscription roadSubscription;
    private Subscription illegalSubscription;
    /**
     * 违停关联类型数据
     */
    private Map<String, List<IllegalTypeInfo>> courierIllegalTypeInfoList;
    private CourierService courierService;

    private Subscription clickSubscription;
    private int imageWidth;
    private int imgCornner;
    /**
     * Bottom of the last seen visible window frame, kept so the root is resized only when that
     * bottom actually moves.
     */
    private int mLastHeight;

    /**
     * Opens the screen with the default title, list code and menu code.
     */
    public static void launchExposure(Activity activity, int type) {
        launchExposureWithExtras(activity, type, "违法曝光", "EXPOSURE_LIST", "ILLEGAL_EXPOSURE");
    }

    /**
     * Each extra set here is read back by name in initData.
     */
    public static void launchExposureWithExtras(Activity activity, int type, String name,
                                                String listCode, String menuCode) {
        Intent intent = new Intent(activity, IllegalExposureActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("name", name);
        intent.putExtra("listCode", listCode);
        intent.putExtra("menuCode", menuCode);
        activity.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // Without a "type" extra, parkedType keeps its current value, 0 on a fresh instance.
        parkedType = getIntent().getIntExtra("type", parkedType);
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        menuCode = getIntent().getStringExtra("menuCode");
        // Thumbnails are loaded as squares imageWidth on a side, with corners rounded by
        // imgCornner.
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        collectUploadService = HttpFactory.getInstance(app).create(ParkingApi.class);
        courierService = HttpFactory.getInstance(app).create(CourierService.class);

        service = HttpFactory.getInstance(app).create(AccidentService.class);
        // 初始化定位
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());

        // Must exist before initAfterViews, which reads the preference keys from its config.
        collectionImpl = new CollectionFactory(parkedType);
    }

    @Override
    protected void bindViews(final View view) {
        iv_menu.setImageResource(R.mipmap.ic_list);
        iv_menu.setVisibility(View.GONE);
        // Resizes the root view so its bottom matches the visible window frame. For example, with
        // the frame bottom at 1920 and the view top at 200 the height becomes 1720; if an
        // on-screen keyboard lifts the bottom to 1100, the height becomes 900, so the scroll area
        // stays above the keyboard.
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);
                        // setLayoutParams triggers another layout pass and so another callback;
                        // comparing with mLastHeight stops repeated relayout when nothing changed.
                        if (mLastHeight != r.bottom) {
                            mLastHeight = r.bottom;
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            params.height = r.bottom - view.getTop();
                            view.setLayoutParams(params);
                        }
                    }
                });

        // throttleFirst passes only the first tap in each 1000 ms window, so a quick double tap
        // opens the manual location screen once.
        ViewClickSource clickSource = new ViewClickSource();
        clickSource.bind(tv_handle);
        clickSubscription = Observable.create(clickSource)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<View>() {
                    @Override
                    public void call(View view) {
                        handleClick(view);
                    }

                    public void handleClick(View v) {
                        switch (v.getId()) {
                            case R.id.tv_handle:
                                HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
                                break;
                        }
                    }
                });

        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int child) {
                // Converts the tapped grid child into an index in the preview list. With both
                // parked and plate photos present, tapping child 2 gives 0 + 2 = 2, which is
                // morePhotos[0] in the list [parked, plate, extras...]; with only the parked photo
                // it gives 1.
                int checkIndex = child - 2;
                ArrayList<String> paths = new ArrayList<>();
                if (parkedPhotoPath != null) {
                    paths.add(parkedPhotoPath);
                    checkIndex++;
                }
                if (platePhotoPath != null) {
                    paths.add(platePhotoPath);
                    checkIndex++;
                }
                paths.addAll(morePhotos);
                PhotoPreviewActivity.launchFromContext(mContext, paths, checkIndex);
            }
        });

        et_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty, so spaces alone never satisfy the address
                // requirement.
                isAddressEdited = !TextUtils.isEmpty(s.toString().trim());
                et_address.setSelected(isAddressEdited);
                updateConfirmState();
            }
        });

        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmState();
            }
        });
        setupCardNumInput();
        et_card_num.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmState();
            }
        });
        // Checked means automatic location: a fresh fix is requested and the manual button is
        // disabled. Unchecked restores the address stored under "location_address_ban". The state
        // is stored under the fixed key "location_handle_ban".
        cb_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefsUtil.putValue(mContext, "location_handle_ban",
                        isChecked);
                tv_handle.setEnabled(!isChecked);
                if (isChecked) {
                    refreshLocation();
                } else {
                    LocationAddress locationAddress = SharedPrefsUtil.getLocationAddress(mContext,
                            "location_address_ban");
                    applyLocationAddress(locationAddress);
                }
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        offonKey = collectionImpl.config.getHandleKey();
        lastKey = collectionImpl.config.getAddressKey();
        tv_title.setText(title);
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A fix can arrive after the screen started finishing; it is dropped then.
                if (isFinishing())
                    return;
                // Closes the progress dialog that refreshLocation opens before requesting a fix.
                dismissProgressDialog();
                if (aMapLocation == null) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }
                // A non-zero error code means the fix failed, so the address and coordinates are
                // left unchanged.
                if (aMapLocation.getErrorCode() != 0) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }
                currentLatLng = new LatLng(aMapLocation.getLatitude(),
                        aMapLocation.getLongitude());
                // The street name drives road matching, and the full address goes into the field,
                // whose TextWatcher then sets isAddressEdited.
                mapLocation = LocationHelper.getStreet(aMapLocation);
                et_address.setText(LocationHelper.getAddress(aMapLocation));
                et_address.setSelection(et_address.getText().length());
                matchSectionByLocation();
                updateConfirmState();
                isManualPos = 0;
            }
        });

        // Auto-location defaults to on when nothing has been stored under offonKey yet.
        boolean isChecked = (boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
        cb_location.setChecked(isChecked);
        tv_handle.setEnabled(!isChecked);

        // With auto-location off, the last stored manual address is applied at once.
        if (!isChecked) {
            LocationAddress locationAddress = SharedPrefsUtil.getLocationAddress(mContext,
                    lastKey);
            applyLocationAddress(locationAddress);
        }

        // A retry reloads the road list, the location, the illegal types and the companies.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // The loading view goes back to its loading state; only a successful road-list
                // response hides it and shows the form.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadRoadList();
                    locationService.startLocation();
                    loadIllegalTypes();
                    loadCompanies();
                }
            }
        });

        // The form stays hidden until the road list loads; without a network only the error view
        // with its retry action is shown.
        if (checkNetworkAvailable()) {
            loadRoadList();
            locationService.startLocation();
            loadIllegalTypes();
            loadCompanies();
        } else {
            mLoadingView.showError();
        }

    }

    /**
     * Called both when a fix or manual address arrives and when the road list arrives, and it
     * returns early until both the list and the street exist, so whichever arrives second does the
     * match. On an exact name match that road is selected; otherwise a synthetic road with id 0
     * named after the street is put at index 0 and selected. Either way the second-road dialog may
     * follow.
     */
    private void matchSectionByLocation() {
        if (this.commonBeans == null) {
            return;
        }
        if (TextUtils.isEmpty(mapLocation)) {
            return;
        }
        for (CommonBean commonBean : commonBeans) {
            if (mapLocation.equals(commonBean.name)) {
                section = commonBean;
                tv_section.setText(commonBean.name);
                //show 2nd road
                showSecondRoadDialog();
                return;
            }
        }

        // Example: for the street "North Ave" with no road of that name, the list becomes [North
        // Ave (id 0), ...] and submitExposure later sends roadId "0" with roadName "North Ave".
        CommonBean commonBean = new CommonBean();
        commonBean.id = 0;
        commonBean.name = this.mapLocation;
        this.commonBeans.add(0, commonBean);
        this.section = commonBean;
        tv_section.setText(commonBean.name);
        //show 2nd road
        showSecondRoadDialog();
    }

    /**
     * Central click handler for the screen's views.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_scanUserID:
            case R.id.tv_scanPlate:
            case R.id.tv_plate:
                // The ID-scan button, the scan-plate button and the plate label all open the same
                // plate capture, which returns through REQUESTCODE_PLATE.
                SmartParkingCollectScanActivity.launchWithPlate(mContext, 1, false, REQUESTCODE_PLATE, true, "");
                break;
            case R.id.iv_parked:
                // Opens the preview on the parked photo, which is always first in the list;
                // nothing happens until it exists.
                if (parkedPhotoPath != null) {
                    ArrayList<String> photos = new ArrayList<>(morePhotos.size() + 2);
                    photos.add(parkedPhotoPath);
                    if (plateAbsoluteUrl != null) {
                        photos.add(plateAbsoluteUrl);
                    }
                    if (!morePhotos.isEmpty()) {
                        photos.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromContext(mContext, photos, 0);
                }
                break;
            case R.id.iv_plate:
                // The plate photo's index is 1 when a parked photo precedes it and 0 otherwise.
                if (plateAbsoluteUrl != null) {
                    int index = 0;
                    ArrayList<String> photos = new ArrayList<>(morePhotos.size() + 2);
                    if (parkedPhotoPath != null) {
                        photos.add(parkedPhotoPath);
                        index++;
                    }
                    photos.add(plateAbsoluteUrl);
                    if (!morePhotos.isEmpty()) {
                        photos.addAll(morePhotos);
                    }

                    PhotoPreviewActivity.launchFromContext(mContext, photos, index);
                }
                break;
            case R.id.tv_accident:
                // This label captures the required vehicle photo, returned as REQUEST_PHOTO.
                SmartParkingCameraActivity.startForResult(mContext, REQUEST_PHOTO, "");
                break;
            case R.id.tv_company:
                // The company list loads asynchronously, so taps are ignored until it has arrived.
                if (compnyBeans != null) {
                    showCompanyDialog();
                }
                break;
            case R.id.rl_photos:
                SmartParkingCameraActivity.startForResult(mContext, REQUEST_PHOTO_MORE, "");
                break;
            case R.id.tv_confirm:
                // The gating is re-evaluated at tap time, and the network is checked before
                // building the upload.
                if (updateConfirmState()) {
                    if (checkNetworkAvailable()) {
                        submitExposure();
                    }
                }
                break;
            case R.id.iv_menu:
                // The permission checked here is the fixed "EXPOSURE_LIST" code, while the list
                // screen receives the listCode extra.
                if (AccountManager.getInstance().checkPermission(mContext, "EXPOSURE_LIST")) {
                    IllegalExposureListActivity.start(mContext, title, listCode, menuCode);
                }
                break;
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_section:
                openSectionSearch();
                break;
            case R.id.tv_no_car_no:
                // Switches from plate mode to no-plate mode: the plate number field and the
                // ID-scan button are disabled and the no-plate button takes the highlighted style.
                // The else branch restores plate mode.
                if (isNoCarNoChecked) {
                    isNoCarNoChecked = false;
                    isNoCarNo = 0;
                    tv_no_car_no.setBackgroundResource(R.drawable.bg_4281e8_2);
                    tv_no_car_no.setTextColor(getResources().getColor(R.color.white));
                    tv_scanUserID.setBackgroundResource(R.drawable.bg_ebf5ff_border_3396fc_2);
                    tv_scanUserID.setTextColor(getResources().getColor(R.color.color_3396fc));
                    et_card_num.setEnabled(false);
                    tv_scanUserID.setEnabled(false);
                } else {
                    isNoCarNoChecked = true;
                    isNoCarNo = 1;
                    tv_scanUserID.setBackgroundResource(R.drawable.bg_4281e8_2);
                    tv_scanUserID.setTextColor(getResources().getColor(R.color.white));
                    tv_no_car_no.setBackgroundResource(R.drawable.bg_ebf5ff_border_3396fc_2);
                    tv_no_car_no.setTextColor(getResources().getColor(R.color.color_3396fc));
                    et_card_num.setEnabled(true);
                    tv_scanUserID.setEnabled(true);
                }
                // The required field differs per mode (name or plate photo), so the button state
                // is recomputed after every switch.
                updateConfirmState();
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // Only the preview screen's delete notice is received; it carries the deleted photo's
        // path.
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {

            String photoPath = intent.getStringExtra("photoPath");
            if (photoPath == null) {
                return;
            }

            // The plate slot may hold either the server crop URL or the local file, so a match on
            // either clears both paths, the time and the recognised colour.
            if (photoPath.equals(platePhotoPath) || photoPath.equals(plateAbsoluteUrl)) {
                platePhotoPath = null;
                plateAbsoluteUrl = null;
                plateCurrentTime = null;
                tv_plate.setVisibility(View.VISIBLE);
                iv_plate.setImageDrawable(null);
                iv_plate.setVisibility(View.GONE);
                carColor = null;
                updateConfirmState();
                return;
            }

            if (photoPath.equals(parkedPhotoPath)) {
                parkedPhotoPath = null;
                parkedCurrentTime = null;
                tv_accident.setVisibility(View.VISIBLE);
                iv_parked.setImageDrawable(null);
                iv_parked.setVisibility(View.GONE);

                updateConfirmState();
                return;
            }
            // Scans from the end and removes only the first match found, keeping both parallel
            // lists aligned by removing the same index. The grid child i + 2 is removed only while
            // it lies before the last child.
            for (int i = morePhotos.size() - 1; i >= 0; i--) {
                if (photoPath.equals(morePhotos.get(i))) {
                    morePhotos.remove(i);
                    morePhotoTakeTimes.remove(i);

                    int child = i + 2;
                    if (child < gl_photos.getChildCount() - 1) {
                        gl_photos.removeViewAt(child);
                    }
                    if (morePhotos.size() < MAX_PHOTOS) {
                        rl_photos.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and results without data change nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PHOTO:
                String parkedPath = data.getStringExtra("photoPath");
                if (parkedPath == null) {
                    return;
                }
                parkedPhotoPath = parkedPath;
                // The time recorded is when the photo returned to this screen.
                parkedCurrentTime = DateUtils.getCurrentDateTime();
                tv_accident.setVisibility(View.GONE);
                iv_parked.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(parkedPhotoPath)
                        .centerCrop()
                        .override(imageWidth, imageWidth)
                        .transform(new CenterCrop(mContext),
                                new RoundedCornersTransformation(mContext, imgCornner))
                        .into(iv_parked);

                updateConfirmState();
                break;
            case REQUEST_PHOTO_MORE:
                String modePath = data.getStringExtra("photoPath");
                if (modePath == null) {
                    return;
                }
                // Inserting at index 0 in both lists and at grid child 2 keeps list index i
                // aligned with child i + 2. Example: adding A and then B gives morePhotos [B, A],
                // with B at child 2 and A at child 3.
                morePhotos.add(0, modePath);
                morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());
                View view = mInflater.inflate(R.layout.public_morephoto_collect, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv_more);
                Glide.with(mContext)
                        .load(modePath)
                        .centerCrop()
                        .override(imageWidth, imageWidth)
                        .transform(new CenterCrop(mContext),
                                new RoundedCornersTransformation(mContext, imgCornner))
                        .into(imageView);
                gl_photos.addViewAtIndexTwo(view);

                // Extra photos are not part of the gating, so the button state is not recomputed
                // here.
                rl_photos.setVisibility(morePhotos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);
                break;
            case REQUESTCODE_PLATE:
                String platePath = data.getStringExtra("photoPath");
                if (platePath == null) {
                    return;
                }
                platePhotoPath = platePath;
                platePhotoPathFromCutUrl = false;
                // Both plate fields start as the local file; a successful recognition later
                // replaces only platePhotoPath with the crop URL.
                plateAbsoluteUrl = platePhotoPath;
                plateCurrentTime = DateUtils.getCurrentDateTime();
                tv_plate.setVisibility(View.GONE);
                iv_plate.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(platePhotoPath)
                        .centerCrop()
                        .override(imageWidth, imageWidth)
                        .transform(new CenterCrop(mContext),
                                new RoundedCornersTransformation(mContext, imgCornner))
                        .into(iv_plate);
                updateConfirmState();
                // Without a network no recognition runs, and the plate number has to be typed on
                // the plate keyboard.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    recognizePlate(platePhotoPath);
                }

                break;
            case REQUEST_SEARCH:
                CommonBean commonBean = (CommonBean) data.getSerializableExtra("commonBean");
                if (commonBean == null) {
                    return;
                }
                // A road picked in the search screen replaces the section directly, without the
                // second-road dialog.
                section = commonBean;
                tv_section.setText(commonBean.name);
                updateConfirmState();
                break;
            case REQUESTCODE_HANDLE:
                LocationAddress locationAddress = (LocationAddress) data.getSerializableExtra("locationAddress");
                // A null result is ignored inside applyLocationAddress.
                applyLocationAddress(locationAddress);
                isManualPos = 1;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A first back press only closes the plate keyboard.
        if (cl_car_palate_keyboard.getVisibility() == View.VISIBLE) {
            cl_car_palate_keyboard.setVisibility(View.GONE);
            return;
        }

        // Leaving with any photo or any checked sub-type asks for confirmation, since nothing is
        // saved.
        if (!TextUtils.isEmpty(platePhotoPath)
                || !TextUtils.isEmpty(parkedPhotoPath)
                || morePhotos.size() > 0
                || hasCheckedIllegalType()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases the location client and cancels the four stored subscriptions, so their
        // callbacks stop reaching this finished screen.
        if (locationService != null) {
            locationService.destroy();
        }
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        if (clickSubscription!=null){
            clickSubscription.unsubscribe();
        }
        if (compnySubscription!=null){
            compnySubscription.unsubscribe();
        }
        if (illegalSubscription!=null){
            illegalSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void setupCardNumInput() {
        // Binds the custom plate keyboard to the plate field and stops the system keyboard from
        // appearing for it. Below API 21 the same setter is looked up by reflection, and any
        // failure there is ignored.
        cl_car_palate_keyboard.bindEditText((ClearEditText) et_card_num);
        // 屏蔽输入
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0以上
            et_card_num.setShowSoftInputOnFocus(false);
        } else {
            // 5.0 一下
            try {
                Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(et_card_num, false);
            } catch (Exception e) {
            }
        }
        et_card_num.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus shows the custom keyboard and hides any system keyboard; losing focus
                // hides the custom keyboard.
                if (hasFocus) {
                    cl_car_palate_keyboard.setVisibility(View.VISIBLE);
                    AppUtils.hideKeyboard(et_card_num);
                } else {
                    cl_car_palate_keyboard.setVisibility(View.GONE);
                }
            }
        });
    }

    private void addMorePhoto(String photoPath) {
        if (photoPath == null) {
            return;
        }

        morePhotos.add(0, photoPath);
        morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());
        ScaleImageView imageView = new ScaleImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(mContext)
                .load(photoPath)
                .centerCrop()
                .override(imageWidth, imageWidth)
                .transform(new CenterCrop(mContext),
                        new RoundedCornersTransformation(mContext, imgCornner))
                .into(imageView);
        gl_photos.addViewAtStart(imageView);

        rl_photos.setVisibility(morePhotos.size() >= MAX_PHOTOS ? View.GONE : View.VISIBLE);
    }

    private boolean hasCheckedIllegalType() {
        // Only the sub-types stored as map values are inspected. The parent tabs, even the one
        // flagged checked by default, are not in the map, so loading the types alone never counts
        // as a selection.
        if (courierIllegalTypeInfoList == null) {
            return false;
        }
        Set<Entry<String, List<IllegalTypeInfo>>> entries = courierIllegalTypeInfoList.entrySet();
        for (Entry<String, List<IllegalTypeInfo>> entry : entries) {
            List<IllegalTypeInfo> illegalTypeInfos = entry.getValue();
            for (IllegalTypeInfo illegalTypeInfo : illegalTypeInfos) {
                if (illegalTypeInfo.isChecked) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null input, such as nothing stored yet, changes nothing. The synthetic road is removed first
     * so that matchSectionByLocation adds at most one again. The stored coordinates are converted
     * with toGaodeLatLng.
     */
    private void applyLocationAddress(LocationAddress locationAddress) {
        if (locationAddress == null) {
            return;
        }
        removeNewSectionBean();
        currentLatLng = locationAddress.latLng.toGaodeLatLng();
        mapLocation = locationAddress.section;
        et_address.setText(locationAddress.address);
        et_address.setSelection(et_address.getText().length());
        matchSectionByLocation();
        updateConfirmState();
        isManualPos = 1;
    }

    /**
     * 更新按钮状态
     */
    private boolean updateConfirmState() {
        // Checks run in two stages. First the mode field: the trimmed name in no-plate mode, or
        // the plate photo in plate mode. Then a non-blank address, a section, at least one checked
        // sub-type and the parked photo. For example, in plate mode with a plate photo, an
        // address, a section and a checked type but no parked photo, the method returns false and
        // disables the button.
        boolean isChecked = true;
        if (isNoCarNo == 0) {
            if (TextUtils.isEmpty(et_name.getText().toString().trim())) {
                isChecked = false;
                tv_confirm.setEnabled(false);
                return isChecked;
            }
        } else {
            if (TextUtils.isEmpty(platePhotoPath)) {
                isChecked = false;
                tv_confirm.setEnabled(false);
                return isChecked;
            }
        }

        isChecked = isAddressEdited && section != null && hasCheckedIllegalType()
                && parkedPhotoPath != null;
        tv_confirm.setEnabled(isChecked);
        return isChecked;
    }

    private void loadRoadList() {
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        // Any earlier road request is cancelled first, so only the latest response sets
        // commonBeans.
        roadSubscription = mCollectService.getRoadList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLoadingView.showError();
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<List<CommonBean>> listHttpResult) {
                        onResult(listHttpResult);
                    }

                    public void onResult(HttpResult<List<CommonBean>> listHttpResult) {
                        if (listHttpResult != null) {
                            // A success reveals the form, stores the list and retries the street
                            // match; a non-zero code shows the error view with the server message.
                            if (listHttpResult.code == 0 && listHttpResult.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                commonBeans = listHttpResult.data;
                                matchSectionByLocation();
                            } else {
                                mLoadingView.showError();
                                showShortToast(listHttpResult.msg);
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }
                });

    }

    /**
     * 打开路段搜索
     */
    private void openSectionSearch() {
        // With no roads loaded there is nothing to search, so the tap is ignored. The cast
        // requires the deserialised road list to be an ArrayList.
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        ArrayList<CommonBean> arrayList = (ArrayList<CommonBean>) commonBeans;
        String section = tv_section.getText().toString();
        LocationSearchActivity.launch(mContext, arrayList, section, REQUEST_SEARCH);
    }

    // 二级路段
    private void showSecondRoadDialog() {
        // Shown only when the account's orgCode is "SSJJ" and secRoadStatus is "1", and only with
        // a loaded road list.
        Account account = AccountManager.getInstance().getAccount();
        if (account == null) {
            return;
        }
        if ("SSJJ".equals(account.orgCode)) {
            if ("1".equals(account.secRoadStatus)) {
                if (commonBeans == null || commonBeans.isEmpty()) {
                    return;
                }
                ArrayList<CommonBean> arrayList = (ArrayList<CommonBean>) commonBeans;
                String section = tv_section.getText().toString();
                SecondRoadDialog dialog = new SecondRoadDialog(mContext, arrayList, section);
                dialog.setListener(new SecondRoadDialog.RoadSelectListener() {
                    @Override
                    public void onRoadSelected(CommonBean commonBean) {
                        //点击的路段
                        if (commonBeans.contains(commonBean)) {
                            // The list's own instance, found through indexOf, becomes the section,
                            // so later changes to that entry are seen. A road not in the list is
                            // ignored.
                            IllegalExposureActivity.this.section = commonBeans.get(commonBeans.indexOf(commonBean));
                            tv_section.setText(commonBean.name);
                        }
                    }

                    @Override
                    public void onRoadSelectError(String errMsg) {
                        showShortToast(errMsg);
                    }
                });
                dialog.show();
            }
        }
    }

    private void refreshLocation() {
        // Needs a network. The address text and coordinates are cleared, which disables confirm
        // until the new fix arrives and sets them again.
        if (checkNetworkAvailable()) {
            removeNewSectionBean();
            showProgressDialog();
            et_address.setText("");
            currentLatLng = null;
            locationService.startLocation();
            updateConfirmState();
        }
    }

    private void removeNewSectionBean() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        // 总是移除之前新增的路段
        if (commonBeans.get(0).id == 0) {
            Logger.log("remove new...");
            commonBeans.remove(0);
        }
    }

    /**
     * 退出确认对话框
     */
    private void showExitDialog() {
        // Confirming closes the screen and drops all entered data.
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

    private void submitExposure() {
        //验证权限
        if (AccountManager.getInstance().checkPermission(this, menuCode) == false) {
            return;
        }
        if (TextUtils.isEmpty(parkedPhotoPath)) {
            showShortToast("请添加违法照片");
            return;
        }
        if (currentLatLng == null) {
            showShortToast("请重新定位");
            return;
        }
        //网络检测
        int networkState = AppUtils.getNetworkType(mContext);
        // Type 0 stops the submission. Types 3 and 4 pass silently; any other type shows a warning
        // toast and the submission continues.
        if (networkState == 0) {
            showShortToastRes(R.string.loadNetworkError);
            return;
        }
        // 其他网络类型只提示，仍继续提交
        switch (networkState) {
            case 3:
            case 4:
                break;
            default:
                showShortToastRes(R.string.loadNetwork4GError);
                break;
        }
        // isCommit blocks a second submission until the upload completes or fails.
        if (isCommit) {
            return;
        }
        isCommit = true;

        String address = et_address.getText().toString().trim();
        String address2 = et_addressRemark.getText().toString().trim();

        Map<String, String> params = new HashMap<>();
        String illegalTypes = "";
        // Joins the ids of all checked sub-types with commas and trims the trailing comma; ids 5
        // and 9 give "5,9," and then "5,9". HashMap iteration sets the order, so it is not
        // guaranteed.
        if (courierIllegalTypeInfoList != null) {
            Set<Entry<String, List<IllegalTypeInfo>>> entries = courierIllegalTypeInfoList.entrySet();
            for (Entry<String, List<IllegalTypeInfo>> entry : entries) {
                List<IllegalTypeInfo> illegalTypeInfos = entry.getValue();
                for (IllegalTypeInfo illegalTypeInfo : illegalTypeInfos) {
                    if (illegalTypeInfo.isChecked) {
                        illegalTypes += illegalTypeInfo.id + ",";
                    }
                }
            }
        }
        if (illegalTypes.length() > 0) {
            illegalTypes = illegalTypes.substring(0, illegalTypes.length() - 1);
        }
        // The plate number is sent in both modes, even while the field is disabled in no-plate
        // mode.
        params.put("carNo", et_card_num.getText().toString().trim());
        params.put("userName", et_name.getText().toString().trim());
        params.put("address", address);
        // A section is always set on this path, because confirm runs only after updateConfirmState
        // succeeds, and that requires it.
        params.put("roadId", String.valueOf(section.id));
        params.put("roadName", String.valueOf(section.name));
        params.put("illegalType", illegalTypes);
        params.put("longitude", String.valueOf(currentLatLng.longitude));
        params.put("latitude", String.valueOf(currentLatLng.latitude));
        params.put("remarkNoCar", String.valueOf(isNoCarNo));
        params.put("addressRemark", address2);
        List<MultipartBean> fileList = new ArrayList<>();
        List<String> fileTypeList = new ArrayList<>();
        // fileList and fileTypeList grow in step, so each file lines up with its type code: "0"
        // for the vehicle photo, "2" for the plate and "0" for each extra. The plate upload uses
        // the local file in plateAbsoluteUrl, not the crop URL, and extras that are no longer
        // regular files are left out.
        if (parkedPhotoPath != null && !TextUtils.isEmpty(parkedPhotoPath)) {
            File file = new File(parkedPhotoPath);
            fileList.add(new MultipartBean("files",file));
            deltePicPath.add(parkedPhotoPath);
            fileTypeList.add("0");
        }
        if (plateAbsoluteUrl != null && !TextUtils.isEmpty(plateAbsoluteUrl)) {
            File file = new File(plateAbsoluteUrl);
            fileList.add(new MultipartBean("files",file));
            deltePicPath.add(plateAbsoluteUrl);
            fileTypeList.add("2");
        }
        if (!morePhotos.isEmpty()) {
            for (int i = 0; i < morePhotos.size(); i++) {
                File file = new File(morePhotos.get(i));
                if (file != null && file.isFile()) {
                    fileList.add(new MultipartBean("files",file));
                    deltePicPath.add(morePhotos.get(i));
                    fileTypeList.add("0");
                }
            }
        }
        // UploadDialog turns the files into multipart parts and calls startUpload. A success shows
        // a toast, broadcasts "COLLECTION_SUCEESS" and closes the screen; a non-zero code shows
        // the server message. onCompleted or onError then closes the dialog and clears isCommit.
        new UploadDialog(mContext, params, fileTypeList, fileList) {
            @Override
            protected void startUpload(final UploadDialog d, Map<String, String> params, List<MultipartBody.Part> files, List<String> photoTypes) {
                collectUploadService.saveExposure(params, files, photoTypes)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<String>>() {
                            @Override
                            public void onCompleted() {
                                d.cancel();
                                isCommit = false;
                            }

                            @Override
                            public void onError(Throwable e) {
                                d.cancel();
                                showShortToastRes(R.string.commitError);
                                Logger.error(e);
                                isCommit = false;
                            }

                            @Override
                            public void onNext(HttpResult<String> httpResult) {
                                onResult(httpResult);
                            }

                            public void onResult(HttpResult<String> httpResult) {
                                if (httpResult != null) {
                                    if (httpResult.code == 0) {
                                        showShortToastRes(R.string.commitSuccess);
                                        sendBroadcast(new Intent("COLLECTION_SUCEESS"));
                                        d.cancel();
                                        finish();
                                    } else {
                                        showShortToast(httpResult.msg);
                                    }
                                }
                            }
                        });
            }
        }.show();
    }

    private void resetForm() {
        parkedPhotoPath = null;
        platePhotoPath = null;
        morePhotos.clear();
        morePhotoTakeTimes.clear();
        parkedCurrentTime = null;
        plateCurrentTime = null;
        gl_photos.recycleMiddleViews();
        tv_confirm.setEnabled(false);
        if (hasNoSavedSections()) {
            commonBeans.clear();
        } else {
            for (CommonBean commonBean : commonBeans) {
                commonBean.isSelect = false;
            }
        }

        clearExtraState();
        if (hasNoSavedSections()) {
            if (checkNetworkAvailable()) {
                showProgressDialog();
                loadRoadList();
            } else {
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
    }

    private void loadCompanies() {
        if (compnySubscription != null) {
            compnySubscription.unsubscribe();
        }
        // The empty argument requests the full company list. Until it arrives the company picker
        // ignores taps, and failures only show the server message.
        compnySubscription = courierService.listCompanies("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CompnyBean>>>() {
                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<List<CompnyBean>> listHttpResult) {
                        onResult(listHttpResult);
                    }

                    public void onResult(HttpResult<List<CompnyBean>> listHttpResult) {
                        if (listHttpResult != null) {
                            if (listHttpResult.code == 0 && listHttpResult.data != null) {
                                compnyBeans = listHttpResult.data;
                            } else {
                                showShortToast(listHttpResult.msg);
                            }
                        }
                    }
                });
    }

    private void showCompanyDialog() {
        // Copies the companies into a new list for the dialog and passes the current choice so it
        // is preselected.
        ArrayList<CompnyBean> bankCardTypes = new ArrayList<>();
        for (CompnyBean compnyBean : compnyBeans) {
            bankCardTypes.add(compnyBean);
        }
        EntrySelectDialog<CompnyBean> dialog =
                new EntrySelectDialog<>(mContext, bankCardTypes,
                        getString(R.string.courier_current_send), compnyBean);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CompnyBean>() {
            @Override
            public void onSelect(CompnyBean data) {
                // The chosen company is kept and shown as the label.
                compnyBean = data;
                tv_company.setText(data.getCompanyName());
                updateConfirmState();
            }
        });
        dialog.show();
    }

    private boolean hasNoSavedSections() {
        return commonBeans == null || commonBeans.isEmpty() || commonBeans.get(0).id == 0;
    }

    /**
     * Set by submitExposure and cleared only by the upload's completion or error callbacks.
     */
    boolean isCommit = false;
    ArrayList<String> deltePicPath = new ArrayList<>();

    private void clearExtraState() {
    }

    private void loadIllegalTypes() {
        if (illegalSubscription != null) {
            illegalSubscription.unsubscribe();
        }
        // Each response item is a parent type whose exposureTypeList holds sub-types. The
        // sub-types are grouped by parentId into a new map, and ones with an empty parentId are
        // dropped. A vertical tab is built for each parent. The first tab is selected and its
        // sub-types shown, and the map is published to courierIllegalTypeInfoList once the tabs
        // are built.
        illegalSubscription = courierService.listExposureTypes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<IllegalTypeInfo>>>() {
                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<List<IllegalTypeInfo>> listHttpResult) {
                        onResult(listHttpResult);
                    }

                    public void onResult(HttpResult<List<IllegalTypeInfo>> listHttpResult) {
                        if (listHttpResult != null) {
                            if (listHttpResult.code == 0 && listHttpResult.data != null) {
                                List<IllegalTypeInfo> illegalTypeInfos = new ArrayList<>();
                                final Map<String, List<IllegalTypeInfo>> allIllegalTypes = new HashMap<>();
                                for (IllegalTypeInfo illegalTypeInfo : listHttpResult.data) {
                                    illegalTypeInfos.add(illegalTypeInfo);
                                    if (illegalTypeInfo.exposureTypeList != null) {
                                        for (int i = 0; i < illegalTypeInfo.exposureTypeList.size(); i++) {
                                            IllegalTypeInfo illegalType = illegalTypeInfo.exposureTypeList.get(i);
                                            if (!TextUtils.isEmpty(illegalType.parentId)) {
                                                if (allIllegalTypes.containsKey(illegalType.parentId)) {
                                                    List<IllegalTypeInfo> list = allIllegalTypes.get(illegalType.parentId);
                                                    list.add(illegalType);
                                                    allIllegalTypes.put(illegalType.parentId, list);
                                                } else {
                                                    List<IllegalTypeInfo> list = new ArrayList<>();
                                                    list.add(illegalType);
                                                    allIllegalTypes.put(illegalType.parentId, list);
                                                }
                                            }
                                        }

                                    }
                                }
                                ll_illegal_parent_type.removeAllViews();
                                for (int i = 0; i < illegalTypeInfos.size(); i++) {
                                    final IllegalTypeInfo illegalTypeInfo = illegalTypeInfos.get(i);
                                    final TextView tab = new TextView(IllegalExposureActivity.this);
                                    tab.setText(illegalTypeInfo.illegalName);
                                    tab.setGravity(Gravity.CENTER);
                                    tab.setMaxLines(1);
                                    tab.setTag(illegalTypeInfo);
                                    // The first parent is flagged checked, highlighted and shown;
                                    // the rest get the plain style.
                                    if (i == 0) {
                                        //默认选中第一个
                                        illegalTypeInfos.get(i).isChecked = true;
                                        tab.setBackgroundResource(R.drawable.bg_ebf5ff_border_3396fc_30);
                                        tab.setTextColor(getResources().getColor(R.color.color_3396fc));
                                        preParentId = illegalTypeInfos.get(i).id;
                                        showIllegalSubTypes(illegalTypeInfos.get(i).id, allIllegalTypes);
                                    } else {
                                        illegalTypeInfos.get(i).isChecked = false;
                                        tab.setBackgroundResource(R.drawable.bg_eeeeee_border_333333_30);
                                        tab.setTextColor(getResources().getColor(R.color.color_333333));
                                    }
                                    int w = (int) getResources().getDimension(R.dimen.size_72dp);
                                    int h = (int) getResources().getDimension(R.dimen.size_35dp);
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
                                    // Every tab except the first gets a 10dp top margin to space
                                    // the column.
                                    if (i != 0)
                                        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.size_10dp);
                                    ll_illegal_parent_type.addView(tab, layoutParams);
                                    tab.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Tapping the parent already shown does nothing.
                                            if (illegalTypeInfo.id.equals(preParentId)) {
                                                return;
                                            }
                                            // Unchecks and restyles every parent tab before
                                            // highlighting the tapped one. Sub-type flags are not
                                            // touched, so choices made under other parents stay
                                            // checked and are still submitted.
                                            for (int j = 0; j < ll_illegal_parent_type.getChildCount(); j++) {
                                                if (ll_illegal_parent_type.getChildAt(j) instanceof TextView) {
                                                    TextView textView = (TextView) ll_illegal_parent_type.getChildAt(j);
                                                    IllegalTypeInfo typeInfo = (IllegalTypeInfo) textView.getTag();
                                                    typeInfo.isChecked = false;
                                                    textView.setBackgroundResource(R.drawable.bg_eeeeee_border_333333_30);
                                                    textView.setTextColor(getResources().getColor(R.color.color_333333));
                                                }
                                            }
                                            preParentId = illegalTypeInfo.id;
                                            illegalTypeInfo.isChecked = true;
                                            tab.setBackgroundResource(R.drawable.bg_ebf5ff_border_3396fc_30);
                                            tab.setTextColor(getResources().getColor(R.color.color_3396fc));
                                            showIllegalSubTypes(illegalTypeInfo.id, allIllegalTypes);
                                        }
                                    });
                                }

                                courierIllegalTypeInfoList = allIllegalTypes;

                            } else {
                                showShortToast(listHttpResult.msg);
                            }
                        }
                    }
                });
    }

    /**
     * Id of the parent tab whose sub-types are shown; empty until the types load.
     */
    String preParentId = "";

    /**
     * Rebuilds the sub-type chips of one parent from the map; a parent without sub-types leaves
     * the area empty. Each chip's style comes from its isChecked flag, so returning to a parent
     * shows the earlier choices. Each tap flips the flag and recomputes the button state.
     */
    private void showIllegalSubTypes(String id, Map<String, List<IllegalTypeInfo>> allIllegalTypes) {
        ll_illegal_type.removeAllViews();
        List<IllegalTypeInfo> illegalTypeInfos = allIllegalTypes.get(id);
        if (illegalTypeInfos == null) {
            return;
        }
        for (final IllegalTypeInfo illegalTypeInfo : illegalTypeInfos) {
            final TextView tab = new TextView(this);
            tab.setText(illegalTypeInfo.illegalName);
            tab.setPadding((int) getResources().getDimension(R.dimen.size_12dp),
                    (int) getResources().getDimension(R.dimen.size_05dp),
                    (int) getResources().getDimension(R.dimen.size_12dp),
                    (int) getResources().getDimension(R.dimen.size_05dp));
            if (illegalTypeInfo.isChecked) {
                tab.setBackgroundResource(R.drawable.bg_4281e8_2);
                tab.setTextColor(getResources().getColor(R.color.white));
            } else {
                tab.setBackgroundResource(R.drawable.bg_white_2);
                tab.setTextColor(getResources().getColor(R.color.color_999999));
            }
            tab.setTag(illegalTypeInfo.id);
            tab.setMaxLines(1);
            ll_illegal_type.addView(tab);
            tab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    illegalTypeInfo.isChecked = !illegalTypeInfo.isChecked;
                    if (illegalTypeInfo.isChecked) {
                        tab.setBackgroundResource(R.drawable.bg_4281e8_2);
                        tab.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        tab.setBackgroundResource(R.drawable.bg_white_2);
                        tab.setTextColor(getResources().getColor(R.color.color_999999));
                    }
                    updateConfirmState();
                }
            });
        }
    }

    /**
     * 识别车牌
     */
    private void recognizePlate(String platePath) {
        // Uploads the local plate photo as the multipart field "file" with a "1" flag part. A
        // missing path or a path that is not a regular file sends nothing.
        if (platePath == null) {
            return;
        }
        File carFile = new File(platePath);
        if (!carFile.isFile() || !carFile.exists()) {
            return;
        }
        RequestBody requestBody = RequestBody.create(MediaType
                .parse("multipart/form-data"), carFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", carFile.getName(),
                requestBody);
        RequestBody flagRequestBody = RequestBody.create(null, "1");
        // After 8 seconds without a reply the timeout ends in onError, which shows the
        // upload-timeout toast.
        service.identifyImage(flagRequestBody, body)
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
                    public void onNext(HttpResult<IdentifyResult> identifyResultHttpResult) {
                        onResult(identifyResultHttpResult);
                    }

                    public void onResult(HttpResult<IdentifyResult> identifyResultHttpResult) {
                        if (identifyResultHttpResult != null) {
                            if (identifyResultHttpResult.code == 0) {
                                if (identifyResultHttpResult.data != null) {
                                    IdentifyResult result = identifyResultHttpResult.data;
                                    if (result != null) {
                                        // Without a crop URL the plate state is left unchanged.
                                        if (result.cutImageUrl == null) {
                                            return;
                                        }
                                        // On success the crop URL replaces platePhotoPath, plate
                                        // mode is forced with isNoCarNo 1, and the recognised
                                        // number and colour are filled in. The thumbnail is
                                        // reloaded from the URL, while plateAbsoluteUrl keeps the
                                        // local file.
                                        platePhotoPath = result.cutImageUrl;
                                        plateCurrentTime = DateUtils.getCurrentDateTime();
                                        isNoCarNoChecked = true;
                                        isNoCarNo = 1;

                                        tv_no_car_no.setBackgroundResource(R.drawable.bg_dddddd);
                                        tv_no_car_no.setTextColor(getResources().getColor(R.color.color_999999));
                                        et_card_num.setText(result.carNo);
                                        carColor = result.color;
                                        et_card_num.setSelection(et_card_num.getText().length());
                                        tv_plate.setVisibility(View.GONE);
                                        iv_plate.setVisibility(View.VISIBLE);
                                        Glide.with(mContext)
                                                .load(platePhotoPath)
                                                .centerCrop()
                                                .override(imageWidth, imageWidth)
                                                .transform(new CenterCrop(mContext),
                                                        new RoundedCornersTransformation(mContext, imgCornner))
                                                .into(iv_plate);
                                        updateConfirmState();
                                        return;
                                    }

                                }
                            }
                        }
                    }
                });

    }
}
