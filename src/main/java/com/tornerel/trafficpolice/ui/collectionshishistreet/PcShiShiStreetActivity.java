/*
 * Collects a street parking record. The user captures a parked-car photo, a plate photo and up to
 * 30 extra photos, enters or recognizes the plate, and picks a road section, then uploads
 * everything as one multipart request. The section comes either from the device location or from a
 * manually chosen address. Setup runs initData, then bindViews, then initAfterViews, which loads
 * the section list and starts locating; the location and section results meet in
 * selectSectionByLocation. Plate edits, section choices and photo results all feed shared flags
 * and paths that updateConfirmButton checks before commitCollect may run. A stored preference
 * switches between automatic location and a saved manual address, and a successful upload resets
 * the form for the next vehicle.
 */
package com.tornerel.trafficpolice.ui.collectionshishistreet;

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

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_parkedcollect)
public class PcShiShiStreetActivity extends BaseToolbarActivity {

    /**
     * Used only to label the two debug logs written by commitCollect.
     */
    private final static String TAG = "ParkedCollectActivity";

    /**
     * Request codes passed to the camera, scanner, search and handle screens and matched in
     * onActivityResult; REQUEST_PHOTO is the parked-car photo and REQUEST_PHOTO_MORE an extra
     * photo.
     */
    public static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_PHOTO_MORE = 2;
    private static final int REQUESTCODE_PLATE = 3;
    public static final int REQUEST_SEARCH = 4;
    private static final int REQUESTCODE_HANDLE = 5;
    private static final int REQUESTCODE_PLATE_NEW = 6;
    private static final int REQUESTCODE_CAR_NUM = 7;
    /**
     * Cap on extra photos: once morePhotos holds 30 entries the add tile rl_photos is hidden, and
     * it reappears when a deletion brings the count back below 30.
     */
    private static final int MAX_PHOTOS = 30;

    @FieldOption(required = true) private View iv_return;
    @FieldOption private TextView tv_title;
    @FieldOption(required = true) private ImageView iv_menu;
    @FieldOption(required = true) private TextView tv_menu;
    @FieldOption private EditText et_plateNum;
    @FieldOption(required = true) private TextView tv_scanPlate;
    @FieldOption(required = true) private TextView tv_section;
    @FieldOption private EditText et_address;
    @FieldOption private EditText et_addressRemark;
    @FieldOption private TextView tv_handle;
    @FieldOption(required = true) private TextView tv_plate;
    @FieldOption(required = true) private ImageView iv_plate;
    @FieldOption(required = true) private TextView tv_accident;
    @FieldOption(required = true) private ImageView iv_parked;
    @FieldOption(required = true) private View rl_photos;
    @FieldOption private GridLayout gl_photos;
    @FieldOption(required = true) private View tv_confirm;
    @FieldOption(required = true) private TextView tv_tag;

    @FieldOption private CarKeyBordLayout cl_car_palate_keyboard;

    @FieldOption private ScrollView sv_root;
    @FieldOption private LoadingView mLoadingView;
    /**
     * Road sections from the server; index 0 may hold a locally created entry with id 0 for a
     * located street name that matched no server section.
     */
    private List<CommonBean> commonBeans;
    /**
     * Chosen section; its id is sent as roadId, and it must be non-null before the confirm button
     * enables or the plate history query runs.
     */
    private CommonBean section;
    /**
     * Thumbnail edge and corner radius in pixels, taken from the 100dp and 3dp dimensions and used
     * by every Glide load on this screen.
     */
    private int imageWidth;
    private int imgCornner;
    /**
     * Last seen bottom of the visible window frame; the layout listener compares against it so the
     * root height is rewritten only when the frame actually changes.
     */
    private int mLastHeight;
    private LocationHelper locationService;
    /**
     * Coordinates submitted with the record; null means no position yet, and commitCollect refuses
     * to upload in that state.
     */
    private LatLng currentLatLng;
    private String listCode;
    /**
     * Permission code checked by commitCollect before submitting; listCode is only forwarded to
     * the list screen.
     */
    private String menuCode;
    /**
     * Plate colour from recognition; sent only when known, and cleared whenever the plate photo is
     * deleted or the form is reset.
     */
    private String carColor;
    /**
     * Local path of the parked-car photo; parkedCurrentTime records when the camera result was
     * handled, and that time is what gets submitted.
     */
    private String parkedPhotoPath;
    private String parkedCurrentTime;
    /**
     * Extra photos and their times are kept in step index by index, newest first, matching the
     * grid where each new thumbnail is inserted at child index 2.
     */
    private ArrayList<String> morePhotos = new ArrayList<>();
    private ArrayList<String> morePhotoTakeTimes = new ArrayList<>();
    /**
     * Plate photo location: a local file after the scanner returns, replaced by the server's cut
     * image URL after recognition succeeds, which changes how commitCollect sends it.
     */
    private String platePhotoPath;
    private String plateCurrentTime;

    private IllegalParkApi mCollectService;
    private IllegalCollectApi collectUploadService;
    private AccidentService service;
    /**
     * Kept so a reload can cancel the previous section request and onDestroy can cancel the last
     * one.
     */
    private Subscription roadSubscription;
    private Subscription clickSubscription;
    /**
     * Validity flags for the plate and address fields; together with both main photos and a
     * section they gate the confirm button.
     */
    private boolean isPlateEdited, isAddressEdited;

    private int parkedType = 1;
    String title;
    /**
     * Preference key whose stored boolean, default true, turns automatic location on; lastKey
     * names where the last manual position is saved.
     */
    private String offonKey;
    private String lastKey;
    /**
     * Street name from the latest fix or manual address, matched by exact name against the section
     * list.
     */
    private String mapLocation;
    /**
     * Sent as isManualPos: 0 after an automatic fix is applied, 1 after a manual address is
     * applied.
     */
    private int isManualPos;

    /**
     * Opens the screen with type 1; startWithType lets callers choose the type.
     */
    public static void start(Context context, String title, String listCode, String menuCode) {
        startWithType(context, title, 1, listCode, menuCode);
    }

    public static void startWithType(Context context, String title, int type,
                                     String listCode, String menuCode) {
        // The extras written here are read back under the same keys in initData.
        Intent intent = new Intent(context, PcShiShiStreetActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("name", title);
        intent.putExtra("listCode", listCode);
        intent.putExtra("menuCode", menuCode);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The field's initial value of 1 serves as the default when the caller sent no type.
        parkedType = getIntent().getIntExtra("type", parkedType);
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        menuCode = getIntent().getStringExtra("menuCode");
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        // Two services use the factory's regular client, while the collect API uses the upload
        // variant, which carries the multipart submission in commitCollect.
        mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        // The location helper is built here, but its listener is attached and locating is started
        // only in initAfterViews.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
    }

    @Override
    protected void bindViews(View rootView) {
        // The list icon is set but hidden; tv_menu instead carries the location toggle label and
        // the on/off icon drawn by updateMenuToggle.
        iv_menu.setImageResource(R.mipmap.ic_list);
        iv_menu.setVisibility(View.GONE);
        tv_title.setText(title);
        tv_menu.setText(R.string.collect_location);
        tv_menu.setTextColor(ContextCompat.getColor(this, R.color.white));
        tv_menu.setTextSize(13);
        // 判断当前键盘显示状态是改变的监听器
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                // 获取当前界面可视部分
                decorView.getWindowVisibleDisplayFrame(rect);
                // The guard matters because changing the layout params triggers another layout
                // pass and this listener again; without the comparison the root would be resized
                // on every pass. Example: the frame bottom drops from 1920 to 1100 when a keyboard
                // opens, so a root with top 200 gets height 900.
                if (mLastHeight != rect.bottom) {
                    mLastHeight = rect.bottom;
                    ViewGroup.LayoutParams params = rootView.getLayoutParams();
                    params.height = rect.bottom - rootView.getTop();
                    rootView.setLayoutParams(params);
                }
            }
        });
        // Only the handle-location view is routed through this source. throttleFirst lets the
        // first click in each one-second window through and drops the rest, so a double tap opens
        // the handle screen once.
        ViewClickSource clickSource = new ViewClickSource();
        clickSource.bind(tv_handle);
        clickSubscription = Observable.create(clickSource)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        handleClick((View) o);
                    }

                    void handleClick(View view) {
                        switch (view.getId()) {
                            case R.id.tv_handle:
                                // Its result returns under REQUESTCODE_HANDLE and is applied as a
                                // manual position.
                                HandleLocationActivity.start(mContext,REQUESTCODE_HANDLE);
                                break;
                        }
                    }
                });

        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Grid children before index 2 are not extra photos, so position minus 2 is the
                // index in morePhotos, and each main photo present shifts it by one in the preview
                // list. Example: tapping child 3 with both main photos taken gives 3 - 2 + 2 = 3,
                // the second extra photo in [parked, plate, m0, m1].
                position -= 2;
                ArrayList<String> photos = new ArrayList<>();
                if (parkedPhotoPath != null) {
                    photos.add(parkedPhotoPath);
                    position++;
                }
                if (platePhotoPath != null) {
                    photos.add(platePhotoPath);
                    position++;
                }
                photos.addAll(morePhotos);
                PhotoPreviewActivity.launchFromContext(mContext, photos, position);
            }
        });

        EditTextChangeSource changeSource = new EditTextChangeSource();
        changeSource.bind(et_plateNum);
        // Plate text is handled one second after typing stops, on the main thread, so validation
        // and the history query run once per burst of edits instead of per keystroke. Text set by
        // recognition or by a reset goes through the same path.
        Observable.create(changeSource)
                .debounce(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(String s) {
                        handlePlateInput(s);
                    }

                    void handlePlateInput(String input) {
                        // The trimmed, upper-cased text must pass isCarNo for the plate to count
                        // as entered; the selected state lets the field's styling reflect that
                        // result.
                        isPlateEdited = PhoneUtils.isCarNo(input.toString().trim().toUpperCase());
                        et_plateNum.setSelected(isPlateEdited);

                        updateConfirmButton();
                        // queryBanbreakRecord itself returns early unless the plate is valid and a
                        // section is chosen.
                        queryBanbreakRecord();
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
                // Unlike the plate, the address only needs non-blank text, and it is checked
                // immediately on every change, including the clears done by resets.
                isAddressEdited = !TextUtils.isEmpty(s.toString().trim());
                et_address.setSelected(isAddressEdited);

                updateConfirmButton();
            }
        });

        setupPlateKeyboard();
        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // These keys are set here, so isOffonEnabled and updateMenuToggle depend on this running
        // before them.
        offonKey = "app/illegalPark/save.json";
        lastKey = "location_address_park";
        // This replaces the title from the intent that bindViews set.
        tv_title.setText(R.string.illegallyParkedCollect);

        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // Location results can arrive after the user has left; a finishing activity
                // ignores them.
                if (isFinishing()) {
                    return;
                }
                // The progress dialog shown by resetLocation is dismissed before the toggle check,
                // so it closes even when the fix is discarded.
                dismissProgressDialog();
                // While auto-locate is off, the manual address and position are kept.
                if (!isOffonEnabled()) {
                    return;
                }
                if (location != null) {
                    // A zero error code is taken as a good fix; any other code, or a null
                    // location, falls through to the error toast.
                    if (location.getErrorCode() == 0) {
                        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        mapLocation = LocationHelper.getStreet(location);
                        et_address.setText(LocationHelper.getAddress(location));
                        et_address.setSelection(et_address.getText().length());

                        // Matching the section before updateConfirmButton lets a newly set section
                        // enable the button in the same pass.
                        selectSectionByLocation();
                        updateConfirmButton();
                        isManualPos = 0;
                        return;
                    }
                }
                showShortToastRes(R.string.refreshLocationError);
            }
        });

        // Applying the stored toggle here restores a saved manual address before any fix arrives
        // when automatic location is off.
        boolean isMenuOn = (boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
        updateMenuToggle(isMenuOn);

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry repeats the initial section load and location request, but only once the
                // network is reachable.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadSections();
                    locationService.startLocation();
                }
            }
        });

        // Without network the section list cannot load, so the error view is shown and its retry
        // becomes the way forward.
        if (checkNetworkAvailable()) {
            loadSections();
            locationService.startLocation();
        } else {
            mLoadingView.showError();
        }
    }

    /**
     * Both inputs are needed. The method returns early until the section list has loaded and a
     * street name is known, so whichever of the location result and the list arrives second
     * completes the match.
     */
    private void selectSectionByLocation() {
        if (commonBeans == null || TextUtils.isEmpty(mapLocation)) {
            return;
        }

        for (CommonBean bean : commonBeans) {
            // An exact name match selects the server's section and triggers the second-road
            // dialog, the repeat-collection check and the plate history query.
            if (mapLocation.equals(bean.name)) {
                section = bean;
                tv_section.setText(bean.name);
                showSecondRoadDialog();

                checkRepeatCollect();
                queryBanbreakRecord();
                return;
            }
        }
        // With no match, the street name becomes a new section with id 0 at the head of the list.
        // commitCollect then sends roadName alongside roadId 0, and removeNewSection drops this
        // entry before the next location is applied. Neither the repeat check nor the history
        // query runs for it.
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
        boolean isAdded;
        switch (v.getId()) {
            case R.id.iv_return:
                // Leaving directly is allowed only when the plate text and both main photos are
                // empty; otherwise the exit dialog asks first. Extra photos alone do not count.
                if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath)
                        && TextUtils.isEmpty(parkedPhotoPath)) {
                    finish();
                } else {
                    showExitDialog();
                }
                break;
            case R.id.iv_menu:
                // The list screen opens only if checkPermission grants this permission for the
                // account.
                if (AccountManager.getInstance().checkPermission(mContext, "STREETPARK_LIST")) {
                    IgListShiShiStreetActivity.launch(mContext, 0, title, listCode, menuCode);
                }
                break;
            case R.id.tv_menu:
                // Flips the stored toggle. Turning automatic location on discards the current
                // address and starts a fresh fix, while turning it off lets updateMenuToggle load
                // the saved manual position.
                isAdded = !(boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
                SharedPrefsUtil.putValue(mContext, offonKey, isAdded);
                updateMenuToggle(isAdded);
                if (isAdded) {
                    resetLocation();
                }
                break;
            case R.id.tv_scanPlate:
            case R.id.tv_plate:
                // Both the scan label and the plate placeholder open the scanner, whose result
                // returns under REQUESTCODE_PLATE.
                SmartParkingCollectScanActivity.launchWithPlate(mContext,1, false,REQUESTCODE_PLATE,true,"");
                break;
            case R.id.tv_section:
                openSectionSearch();
                break;
            case R.id.tv_confirm:
                // updateConfirmButton is evaluated first, so the button state is refreshed even
                // when submission is refused.
                if (updateConfirmButton() && checkNetworkAvailable()) {
                    commitCollect();
                }
                break;
            case R.id.iv_parked:
                // The preview order is always parked, plate, extras; each thumbnail opens the list
                // at its own index, 0 for the parked photo.
                if (parkedPhotoPath == null) {
                    return;
                }
                ArrayList<String> photos = new ArrayList<>(morePhotos.size() + 2);
                photos.add(parkedPhotoPath);
                if (platePhotoPath != null) {
                    photos.add(platePhotoPath);
                }
                if (!morePhotos.isEmpty()) {
                    photos.addAll(morePhotos);
                }
                PhotoPreviewActivity.launchFromContext(mContext, photos, 0);
                break;
            case R.id.iv_plate:
                if (platePhotoPath == null) {
                    return;
                }
                photos = new ArrayList<>(morePhotos.size() + 2);
                // The plate sits at index 1 when a parked photo exists, otherwise at index 0.
                int start = 0;
                if (parkedPhotoPath != null) {
                    photos.add(parkedPhotoPath);
                    start = 1;
                }
                photos.add(platePhotoPath);
                if (!morePhotos.isEmpty()) {
                    photos.addAll(morePhotos);
                }
                PhotoPreviewActivity.launchFromContext(mContext, photos, start);
                break;
            case R.id.rl_photos:
                CameraActivity.start(mContext, REQUEST_PHOTO_MORE);
                break;
            case R.id.tv_accident:
                CameraActivity.start(mContext, REQUEST_PHOTO);
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // Only deletions made in the photo preview are received here.
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String deletePhoto = intent.getStringExtra("photoPath");
            if (deletePhoto == null) {
                return;
            }
            // The deleted path is compared with each slot in turn. Removing the plate also drops
            // its recognized colour, and removing either main photo restores its placeholder and
            // may disable the button.
            if (deletePhoto.equals(platePhotoPath)) {
                platePhotoPath = null;
                plateCurrentTime = null;
                tv_plate.setVisibility(View.VISIBLE);
                iv_plate.setImageDrawable(null);
                iv_plate.setVisibility(View.GONE);
                carColor = null;
                updateConfirmButton();
            } else if (deletePhoto.equals(parkedPhotoPath)) {
                parkedPhotoPath = null;
                parkedCurrentTime = null;
                tv_accident.setVisibility(View.VISIBLE);
                iv_parked.setImageDrawable(null);
                iv_parked.setVisibility(View.GONE);
                updateConfirmButton();
            } else {
                // Extras are searched from the end and only the first match is removed, keeping
                // the time list aligned. The matching grid child sits at i + 2 and is removed only
                // while it lies before the grid's last child.
                for (int i = morePhotos.size() - 1; i >= 0; i--) {
                    if (deletePhoto.equals(morePhotos.get(i))) {
                        morePhotos.remove(i);
                        morePhotoTakeTimes.remove(i);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or results without data leave the form unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PHOTO:
                String photoPath = data.getStringExtra("photoPath");
                if (photoPath == null) {
                    return;
                }
                parkedPhotoPath = photoPath;
                // The timestamp is the moment this result is handled, and commitCollect sends it
                // as the photo's take time.
                parkedCurrentTime = DateUtils.getCurrentDateTime();
                tv_accident.setVisibility(View.GONE);
                iv_parked.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(parkedPhotoPath).centerCrop().override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_parked);
                updateConfirmButton();
                break;
            case REQUESTCODE_HANDLE:
                // A null address is ignored by applyLocationAddress, yet isManualPos is still set
                // to 1 here.
                LocationAddress locationAddress = (LocationAddress) data.getSerializableExtra("locationAddress");
                applyLocationAddress(locationAddress);
                isManualPos = 1;
                break;
            case REQUEST_PHOTO_MORE:
                String photoPath1 = data.getStringExtra("photoPath");
                if (photoPath1 == null) {
                    return;
                }
                // Inserting at index 0 in both lists and at grid index 2 keeps each photo, its
                // time and its thumbnail at matching positions, newest first.
                morePhotos.add(0, photoPath1);
                morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());
                View child = mInflater.inflate(R.layout.public_morephoto_collect, null);
                ImageView iv_more = (ImageView) child.findViewById(R.id.iv_more);
                Glide.with(mContext).load(photoPath1).centerCrop().override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_more);
                gl_photos.addViewAtIndexTwo(child);

                // Example: the 30th extra photo makes the size 30, which hides the add tile.
                rl_photos.setVisibility(morePhotos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);
                break;
            case REQUEST_SEARCH:
                CommonBean commonBean = (CommonBean) data.getSerializableExtra("commonBean");
                if (commonBean == null) {
                    return;
                }
                // A manually searched section replaces the current one and, like a location match,
                // runs the history query and the repeat-collection check.
                section = commonBean;
                tv_section.setText(commonBean.name);
                updateConfirmButton();

                queryBanbreakRecord();
                checkRepeatCollect();
                break;
            case REQUESTCODE_PLATE:
                photoPath = data.getStringExtra("photoPath");
                if (photoPath == null) {
                    return;
                }
                platePhotoPath = photoPath;
                plateCurrentTime = DateUtils.getCurrentDateTime();
                tv_plate.setVisibility(View.GONE);
                iv_plate.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(platePhotoPath).centerCrop().override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_plate);
                updateConfirmButton();
                // Recognition runs only when online; offline, the local plate photo stays and the
                // plate must be typed.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    recognizePlatePhoto(platePhotoPath);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The custom plate keyboard is closed first, so one back press hides it without leaving
        // the screen.
        if (cl_car_palate_keyboard.getVisibility() == View.VISIBLE) {

            cl_car_palate_keyboard.setVisibility(View.GONE);
            return;
        }
        if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath)
                && TextUtils.isEmpty(parkedPhotoPath)) {
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing the location client and cancelling the section and click streams stops their
        // callbacks from reaching a destroyed activity.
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


    private void setupPlateKeyboard() {
        // The cast requires the plate field in the layout to be a ClearEditText.
        cl_car_palate_keyboard.bindEditText((ClearEditText) et_plateNum);

        // The system keyboard is suppressed so that only the custom keyboard edits the plate. From
        // API 21 this is a direct call; earlier it uses reflection, where any failure is ignored
        // and the system keyboard may still appear.
        if (Build.VERSION.SDK_INT >= 21) {
            et_plateNum.setShowSoftInputOnFocus(false);
        } else {
            try {
                Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(et_plateNum, false);
            } catch (Exception e) {
                // ignore
            }
        }

        et_plateNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus drives the custom keyboard's visibility, and hiding the system keyboard
                // covers the case where it was already up.
                if (hasFocus) {
                    cl_car_palate_keyboard.setVisibility(View.VISIBLE);
                    AppUtils.hideKeyboard(et_plateNum);
                } else {
                    cl_car_palate_keyboard.setVisibility(View.GONE);
                }
            }
        });
    }

    private void applyLocationAddress(LocationAddress locationAddress) {
        if (locationAddress == null) {
            return;
        }
        // The synthetic head entry from an earlier location is removed before matching the new
        // street name, so these entries do not pile up at the head.
        removeNewSection();

        mapLocation = locationAddress.section;
        // The stored position is converted with toGaodeLatLng before it becomes the submission
        // coordinates.
        currentLatLng = locationAddress.latLng.toGaodeLatLng();
        et_address.setText(locationAddress.address);
        et_address.setSelection(et_address.getText().length());
        selectSectionByLocation();
        updateConfirmButton();
        isManualPos = 1;
    }

    /**
     * Returns whether every prerequisite is met and mirrors that on the confirm button: a valid
     * plate, a non-blank address, both main photos and a section. Extra photos, position and
     * network are checked later in commitCollect.
     */
    private boolean updateConfirmButton() {
        boolean isEnabled = isPlateEdited && isAddressEdited && platePhotoPath != null
                && parkedPhotoPath != null && section != null;
        tv_confirm.setEnabled(isEnabled);
        return isEnabled;
    }

    private void loadSections() {
        // Cancelling the previous request keeps a late, older response from overwriting a newer
        // list.
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        roadSubscription = mCollectService.getRoadList()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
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
                    public void onNext(HttpResult<List<CommonBean>> result) {
                        handleResult(result);
                    }

                    void handleResult(HttpResult<List<CommonBean>> result) {
                        if (result != null) {
                            // A non-zero code or missing data counts as a failure and shows the
                            // server message over the error view.
                            if (result.code != 0 || result.data == null) {
                                mLoadingView.showError();
                                showShortToast(result.msg);
                            } else {
                                // A good list reveals the form and then tries to match any street
                                // name already received from location.
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                commonBeans = result.data;
                                selectSectionByLocation();
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }
                });
    }

    private void openSectionSearch() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }

        // LocationSearchActivity.launch takes an ArrayList, so the list from the server must be
        // one for this cast to hold.
        ArrayList<CommonBean> list = (ArrayList<CommonBean>) commonBeans;
        String curSection = tv_section.getText().toString();
        LocationSearchActivity.launch(mContext, list, curSection, REQUEST_SEARCH);
    }

    private void showSecondRoadDialog() {
        Account account = AccountManager.getInstance().getAccount();
        if (account == null) {
            return;
        }
        // The dialog is offered only to accounts whose orgCode and secRoadStatus equal the
        // constants here, and only once sections exist.
        if (!"SSJJ".equals(account.orgCode) || !account.secRoadStatus.equals("1")) {
            return;
        }

        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        ArrayList<CommonBean> list = (ArrayList<CommonBean>) commonBeans;
        String curSection = tv_section.getText().toString();
        SecondRoadDialog dialog = new SecondRoadDialog(mContext, list, curSection);
        dialog.setListener(new SecondRoadDialog.RoadSelectListener() {
            @Override
            public void onRoadSelected(CommonBean bean) {
                // The chosen bean is looked up in the list by equality, and the list's own
                // instance becomes the section; a bean not in the list is ignored.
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
        dialog.show();
    }

    /**
     * Unlike resetAddressLocation, this runs regardless of the toggle; it is called right after
     * the toggle is switched on.
     */
    private void resetLocation() {
        if (!checkNetworkAvailable()) {
            return;
        }

        // Clearing the address text makes the watcher clear isAddressEdited, and nulling
        // currentLatLng blocks submission until a new fix arrives. The section field keeps its old
        // value until a match replaces it.
        removeNewSection();
        showProgressDialog();
        et_address.setText("");
        tv_section.setText("");
        currentLatLng = null;
        locationService.startLocation();
        updateConfirmButton();
    }

    private void removeNewSection() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        // Only a head entry with id 0 is treated as the synthetic section, matching where
        // selectSectionByLocation inserts it.
        if (commonBeans.get(0).id == 0) {
            Logger.log("remove new...");
            commonBeans.remove(0);
        }
    }

    private void showExitDialog() {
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

    private void queryBanbreakRecord() {
        String input = et_plateNum.getText().toString().trim().toUpperCase();
        // The query needs both a valid plate and a chosen section, so it is fired from the plate
        // debounce and from section selection, whichever completes the pair.
        if (isPlateEdited && section != null && PhoneUtils.isCarNo(input)) {

            mCollectService.queryStreetCarNoRecord(input, section.id)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HttpResult<BanbreakQueryRecord>>() {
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
                        }

                        @Override
                        public void onNext(HttpResult<BanbreakQueryRecord> result) {
                            handleResult(result);
                        }

                        void handleResult(HttpResult<BanbreakQueryRecord> result) {
                            if (result != null) {
                                // Codes 1, 110 and 13 each open the collected dialog with
                                // different data; code 0 and any other code show nothing. Code 13
                                // passes the server message in place of a plate, with no record
                                // list.
                                switch (result.code) {
                                    case 0:

                                        dismissProgressDialog();
                                        break;
                                    case 1:
                                        dismissProgressDialog();
                                        showCollectedDialogWithId(result.data != null ? result.data.deckCarNo : null,
                                                result.data != null ? result.data.syleTo : null, 1, result.data != null ? result.data.id : 0);
                                        break;
                                    case 110:
                                        dismissProgressDialog();
                                        showCollectedDialog(result.data != null ? result.data.deckCarNo : null,
                                                result.data != null ? result.data.syleTo : null, 110);
                                        break;
                                    case 13:
                                        dismissProgressDialog();
                                        showCollectedDialogWithId(result.msg, null,
                                                13, result.data != null ? result.data.id : 0);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Confirming resets the form only for type 110, cancelling closes the screen, and choosing a
     * record opens its detail page.
     */
    private void showCollectedDialog(String plate, List<BanbreakQueryRecord.SyleTo> list,
                                     int type) {
        BanBreakCollectedDialog dialog = new BanBreakCollectedDialog(mContext, plate, list, type);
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
            public void onRecordSelected(int id) {
                BanBreakDetailActivity.start(mContext, id);
            }
        });
        dialog.show();
    }

    /**
     * Same dialog as showCollectedDialog, but confirming just closes it so the current entry
     * continues.
     */
    private void showCollectedDialogWithId(String plate, List<BanbreakQueryRecord.SyleTo> list, int type, long undoneId) {
        BanBreakCollectedDialog dialog = new BanBreakCollectedDialog(mContext, plate, list, type);
        dialog.setListener(new BanBreakCollectedDialog.ActionListener() {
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
        dialog.show();
    }

    private void commitCollect() {
        // The permission named by menuCode from the intent is required to submit.
        if (!AccountManager.getInstance().checkPermission(this, menuCode)) {
            return;
        }
        if (currentLatLng == null) {
            showShortToast("请重新定位");
            return;
        }

        // Network type 0 aborts with an error, and types 3 and 4 pass silently. Every other type
        // shows a warning but still falls through to the upload.
        switch (AppUtils.getNetworkType(mContext)) {
            case 0:
                showShortToastRes(R.string.loadNetworkError);
                return;
            case 3:
            case 4:
                break;
            default:
                showShortToastRes(R.string.loadNetwork4GError);
        }

        long startTime = System.currentTimeMillis();
        String plateNum = et_plateNum.getText().toString().trim().toUpperCase();
        String address = et_address.getText().toString().trim();
        String remarks = et_addressRemark.getText().toString().trim();

        Map<String, String> infoParams = new HashMap<>();
        infoParams.put("roadId", String.valueOf(section.id));
        // A section with id 0 is the locally created one, so its name is sent as well.
        if (section.id == 0) {
            infoParams.put("roadName", section.name);
        }
        infoParams.put("carNo", plateNum);
        if (carColor != null) {
            infoParams.put("carColor", carColor);
        }
        infoParams.put("address", address);
        if (!TextUtils.isEmpty(remarks)) {
            infoParams.put("addressRemark", remarks);
        }
        infoParams.put("longitude", String.valueOf(currentLatLng.longitude));
        infoParams.put("latitude", String.valueOf(currentLatLng.latitude));
        infoParams.put("isManualPos", String.valueOf(isManualPos));
        // Fixed type value sent with every record from this screen.
        infoParams.put("type","5012");

        List<MultipartBean> parts = new ArrayList<>();
        StringBuilder photoNames = new StringBuilder();
        StringBuilder takeTimes = new StringBuilder();

        // A local plate file is uploaded as a part. Otherwise the path is the recognized cut image
        // URL, which goes in the cutImageUrl and taketime fields instead.
        File plate = new File(platePhotoPath);
        // Set only when the plate file was added, this flag decides whether a comma precedes the
        // parked entry, so remarks and taketimes stay aligned with the file parts.
        boolean hasParkedPhoto = false;
        if (plate != null && plate.isFile()) {
            parts.add(new MultipartBean("files", plate));
            photoNames.append(getString(R.string.platePhoto));
            takeTimes.append(plateCurrentTime);
            hasParkedPhoto = true;
        } else {
            infoParams.put("cutImageUrl", platePhotoPath);
            infoParams.put("taketime", plateCurrentTime);
        }

        File parked = new File(parkedPhotoPath);
        if (parked != null && parked.isFile()) {
            parts.add(new MultipartBean("files", parked));
            if (hasParkedPhoto) {
                photoNames.append(",");
                takeTimes.append(",");
            }
            photoNames.append(getString(R.string.parkedPhoto));
            takeTimes.append(parkedCurrentTime);
        }

        // Example: local plate and parked photos plus two extras give four parts, remarks with the
        // plate, parked and two extra-photo labels, and four comma-joined times in the same order.
        // With a recognized plate URL, both lists start at the parked entry.
        if (!morePhotos.isEmpty()) {
            File more;
            for (int i = 0; i < morePhotos.size(); i++) {
                more = new File(morePhotos.get(i));
                if (more != null && more.isFile()) {
                    parts.add(new MultipartBean("files", more));
                    photoNames.append(",").append(getString(R.string.parkedMorePhoto));
                    takeTimes.append(",").append(morePhotoTakeTimes.get(i));
                }
            }
        }
        infoParams.put("remarks", photoNames.toString());
        infoParams.put("taketimes", takeTimes.toString());

        // With automatic location off, the submitted position and address are saved under lastKey
        // so updateMenuToggle can restore them next time.
        if (!isOffonEnabled()) {
            LocationAddress address1 = new LocationAddress(currentLatLng.latitude,
                    currentLatLng.longitude, section.name, address);
            SharedPrefsUtil.saveLocationAddress(mContext, address1, lastKey);
        }

        Logger.d(TAG, "commitDatas: " + new Gson().toJson(infoParams));
        Logger.d(TAG, "commitDatas: " + new Gson().toJson(parts));

        // MapUploadDialog hands onUpload the params as request bodies and the files as multipart
        // parts; this anonymous subclass posts them to the street collect endpoint.
        MapUploadDialog uploadDialog = new MapUploadDialog(mContext, infoParams, parts) {

            @Override
            protected void onUpload(MapUploadDialog dialog, Map<String, RequestBody> params,
                                    List<MultipartBody.Part> parts) {
                PcShiShiStreetActivity.this.collectUploadService.saveStreetIllegal(params,parts)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<BanbreakCollect>>() {
                            @Override
                            public void onCompleted() {
                                dialog.cancel();
                            }

                            @Override
                            public void onError(Throwable e) {
                                dialog.cancel();
                                PcShiShiStreetActivity.this.showShortToastRes(R.string.commitError);
                                Logger.error(e);
                            }

                            @Override
                            public void onNext(HttpResult<BanbreakCollect> result) {
                                handleResult(result);
                            }

                            void handleResult(HttpResult<BanbreakCollect> result) {
                                if (result != null) {
                                    // A non-zero code shows the server message and skips the
                                    // success broadcasts and the reset; onCompleted still closes
                                    // the dialog.
                                    if (result.code != 0) {
                                        PcShiShiStreetActivity.this.showShortToast(result.msg);
                                        return;
                                    }
                                    dialog.cancel();
                                    PcShiShiStreetActivity.this.showShortToastRes(R.string.commitSuccess);

                                    // Two broadcasts announce the new record before the form is
                                    // cleared for the next vehicle.
                                    PcShiShiStreetActivity.this.sendBroadcast(new Intent("PARKED_COLLECTED"));
                                    PcShiShiStreetActivity.this.sendBroadcast(new Intent("COLLECTION_SUCEESS"));

                                    PcShiShiStreetActivity.this.resetForm();
                                }
                            }
                        });
            }
        };
        uploadDialog.show();
    }

    private void resetForm() {
        // Clearing the plate text makes the debounced watcher re-run the plate check a second
        // later; meanwhile the button is disabled directly below.
        et_plateNum.setText("");
        carColor = null;
        parkedPhotoPath = null;
        platePhotoPath = null;
        morePhotos.clear();
        morePhotoTakeTimes.clear();
        parkedCurrentTime = null;
        plateCurrentTime = null;
        // recycleMiddleViews takes the extra-photo thumbnails out of the grid, matching the
        // cleared lists.
        gl_photos.recycleMiddleViews();

        tv_plate.setVisibility(View.VISIBLE);
        iv_plate.setImageDrawable(null);
        iv_plate.setVisibility(View.GONE);
        tv_accident.setVisibility(View.VISIBLE);
        iv_parked.setImageDrawable(null);
        iv_parked.setVisibility(View.GONE);
        tv_confirm.setEnabled(false);

        // A synthetic head section means the list was altered locally, so the whole list is
        // cleared and reloaded; otherwise only the selection flags are reset.
        if (isFirstSectionNew()) {
            commonBeans.clear();
        } else {
            for (CommonBean bean : commonBeans) {
                bean.isSelect = false;
            }
        }

        resetAddressLocation();
        // After a clear, isFirstSectionNew is true again because an empty list counts as new, so
        // the reload or error branch always follows the clearing branch.
        if (isFirstSectionNew()) {
            if (checkNetworkAvailable()) {
                showProgressDialog();
                loadSections();
            } else {
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
    }

    private void resetAddressLocation() {
        // Only with automatic location on is the address cleared and a new fix requested; with it
        // off, the manual address and section stay for the next record.
        if (isOffonEnabled()) {
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            mapLocation = null;
            locationService.startLocation();
        }
    }

    /**
     * Returns true for a null or empty list as well as for a synthetic head entry with id 0.
     */
    private boolean isFirstSectionNew() {
        if (commonBeans != null && !commonBeans.isEmpty()) {
            return !(commonBeans.get(0).id != 0);
        }
        return true;
    }

    private void recognizePlatePhoto(String photoPath) {
        if (photoPath == null) {
            return;
        }
        File plate = new File(photoPath);
        // Only an existing regular file is sent for recognition; otherwise the plate stays as
        // captured.
        if (!plate.isFile() || !plate.exists()) {
            return;
        }
        RequestBody plateReq = RequestBody.create(MediaType.parse("multipart/form-data"), plate);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", plate.getName(), plateReq);
        // The recognition request carries the image as form part "file" plus a plain flag body of
        // "1".
        RequestBody flag = RequestBody.create(null, "1");

        // An 8-second timeout turns a slow response into onError, which shows the timeout message
        // and leaves the local plate photo in place.
        service.identifyImage(flag, body)
                .timeout(8, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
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
                        handleResult(result);
                    }

                    void handleResult(HttpResult<IdentifyResult> result) {
                        if (result != null && result.code == 0 && result.data != null) {
                            IdentifyResult identifyResult = result.data;
                            if (identifyResult != null && identifyResult.cutImageUrl != null) {
                                // On success, the plate slot switches to the server's cut image
                                // URL, so commitCollect sends it as a field rather than a file.
                                // The recognized number goes into the plate field, where the
                                // debounce validates it.
                                platePhotoPath = identifyResult.cutImageUrl;
                                plateCurrentTime = DateUtils.getCurrentDateTime();

                                et_plateNum.setText(identifyResult.carNo);
                                carColor = identifyResult.color;
                                et_plateNum.setSelection(et_plateNum.getText().length());
                                tv_plate.setVisibility(View.GONE);
                                iv_plate.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(platePhotoPath).centerCrop().override(imageWidth, imageWidth)
                                        .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                                new RoundedCornersTransformation(mContext, imgCornner)})
                                        .into(iv_plate);
                                updateConfirmButton();
                            }
                        }
                    }
                });
    }

    /**
     * Asks the server about the chosen section, so section must already be set. A zero isCollect
     * opens a dialog whose cancel closes the screen and whose confirm lets the entry continue.
     */
    public void checkRepeatCollect() {

        mCollectService.checkRoadCollect(String.valueOf(section.id))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<RepeatCollect>>() {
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
                    }

                    @Override
                    public void onNext(HttpResult<RepeatCollect> result) {
                        handleResult(result);
                    }

                    void handleResult(HttpResult<RepeatCollect> result) {
                        if (result != null && result.code == 0) {
                            if (result.data != null) {
                                if (result.data.getIsCollect() == 0) {
                                    ReCollectDialog dialog = new ReCollectDialog(mContext);
                                    dialog.setListener(new ReCollectDialog.OnCollectListener() {
                                        @Override
                                        public void onConfirm() {
                                        }

                                        @Override
                                        public void onCancel() {

                                            finish();
                                        }
                                    });
                                    dialog.show();
                                }
                            }
                            dismissProgressDialog();
                        }
                    }
                });

    }

    /**
     * Reads the toggle from preferences on each call, default true, so it matches the last tap on
     * tv_menu.
     */
    private boolean isOffonEnabled() {
        return (boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
    }

    /**
     * With automatic location on, the manual handle entry is disabled and greyed. With it off, the
     * entry is enabled and the saved manual position, if any, is applied at once.
     */
    private void updateMenuToggle(boolean enabled) {

        tv_handle.setEnabled(!enabled);
        if(tv_handle.isEnabled()) {
            tv_handle.setTextColor(getColorCompat(R.color.color_3396FC));
        }
        else{
            tv_handle.setTextColor(getColorCompat(R.color.color_999999));
        }

        if (!enabled) {
            LocationAddress address = SharedPrefsUtil.getLocationAddress(mContext, lastKey);
            applyLocationAddress(address);
        }
        Drawable drawable;
        if (enabled) {
            drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_on);
        } else {
            drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_off);
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//设置边界
        tv_menu.setCompoundDrawables(null, null, drawable, null);//画在右边
        tv_menu.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.size_05dp));
        tv_menu.setGravity(Gravity.CENTER_VERTICAL);
    }

}
