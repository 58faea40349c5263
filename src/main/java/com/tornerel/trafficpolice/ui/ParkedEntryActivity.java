/*
 * Runs the entry screen for recording an illegally parked vehicle: the officer scans a plate
 * photo, confirms or types the plate on a custom keyboard, gets an address from a location fix or
 * from a saved fixed address, picks a road section, and uploads everything as a multipart form.
 * The road list loaded from the server and the located street name meet in refreshSection, which
 * either matches an existing section or inserts a temporary one with id 0 at the head of the list.
 * Each input change calls updateConfirmButton, which gates submission on four pieces of state. The
 * preference "location_handle_entry" switches between automatic location (true, the default) and a
 * fixed address reused across entries (false).
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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

import app.api.IllegalParkApi;
import app.api.IllegalCollectApi;
import app.api.AccidentService;
import app.api.LocationHelper;

import binding.PlateTransformationMethod;
import binding.ViewClickSource;

import app.util.Logger;
import app.util.PhoneUtils;
import app.util.SharedPrefsUtil;
import app.util.AppUtils;
import app.util.DateUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.LocationAddress;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.SecondRoadDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ToastUtil;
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
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_parkedentry)
public class ParkedEntryActivity extends BaseToolbarActivity {
    /**
     * Request codes for the screens launched from here; onActivityResult dispatches on them.
     */
    private static final int REQUESTCODE_PLATE = 3;
    public static final int REQUEST_SEARCH = 4;
    private static final int REQUESTCODE_HANDLE = 5;
    private static final int REQUESTCODE_CAR_NUM = 7;

    /**
     * Must be a ClearEditText at runtime, because initPlateKeyboard casts it to bind the custom
     * plate keyboard.
     */
    @FieldOption
    private EditText et_plateNum;
    @FieldOption(required = true)
    private TextView tv_scanPlate;
    /**
     * Shown instead of the system soft keyboard while the plate field has focus; a back press
     * hides it before anything else.
     */
    @FieldOption
    private CarKeyBordLayout cl_car_palate_keyboard;
    @FieldOption(required = true)
    private TextView tv_plate;
    @FieldOption(required = true)
    private ImageView iv_plate;
    @FieldOption(required = true)
    private TextView tv_section;
    @FieldOption(required = true)
    private View rl_photos;
    @FieldOption
    private TextView tv_handle;
    @FieldOption
    private EditText et_address;
    @FieldOption(required = true)
    private TextView tv_menu;
    @FieldOption(required = true)
    private View tv_confirm;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    /**
     * Taken from the "name" extra; shown as the header in bindViews and passed on to the list
     * screen.
     */
    String title;

    @FieldOption
    private EditText et_addressRemark;

    @FieldOption
    private ScrollView sv_root;
    @FieldOption
    private LoadingView mLoadingView;

    /**
     * Set by a successful location fix or an applied address; null blocks submitCollect with a
     * relocate toast.
     */
    private LatLng currentLatLng;
    /**
     * Road sections from the server; refreshSection may put one temporary entry with id 0 at index
     * 0.
     */
    private List<CommonBean> commonBeans;
    /**
     * Street name from the last fix, or the section of an applied address; compared to section
     * names by exact equality.
     */
    private String mapLocation;
    /**
     * Section that will be sent; once set it is never reset to null in this screen.
     */
    private CommonBean section;
    /**
     * Colour reported by plate recognition; sent only when non-null.
     */
    private String carColor;
    private IllegalParkApi mCollectService;
    private AccidentService service;
    private IllegalCollectApi collectUploadService;
    /**
     * Kept so a new load cancels the previous request and onDestroy can release it.
     */
    private Subscription roadSubscription;
    private LocationHelper locationService;

    /**
     * True when the plate text, trimmed and uppercased, passes PhoneUtils.isCarNo.
     */
    private boolean isPlateEdited;
    /**
     * True when the address is non-blank; also set when the address is filled in by code, since
     * setText fires the watcher.
     */
    private boolean isAddressEdited;

    /** 车牌 */
    private String platePhotoPath;
    /**
     * Capture time recorded when the scan result returns; sent as "taketimes".
     */
    private String plateCurrentTime;

    /**
     * Side length in pixels of the square plate thumbnail.
     */
    private int imageWidth;
    private int imgCornner;
    private String listCode;
    private String menuCode;
    /**
     * Last seen bottom of the visible window frame, so the layout listener resizes only when that
     * value changes, not on every layout pass.
     */
    private int mLastHeight;
    /**
     * Sent as "isManualPos"; a location fix sets it to 0 and an applied address sets it to 1.
     */
    private int isManualPos;//是否为手动定位 0：自动定位 1 手动定位


    /**
     * Throttled click stream for tv_handle; released in onDestroy.
     */
    private Subscription clickSubscription;

    /**
     * The extras are read back in initData; oprationCode becomes menuCode, which submitCollect
     * uses as the permission key.
     */
    public static void start(Context context, String name, String listCode, String oprationCode) {
        Intent intent = new Intent(context, ParkedEntryActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("listCode", listCode);
        intent.putExtra("menuCode", oprationCode);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Thumbnail size and corner radius are read once as pixel values for the Glide request in
        // onActivityResult.
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        menuCode = getIntent().getStringExtra("menuCode");
    }

    @Override
    protected void bindViews(View view) {
        iv_menu.setImageResource(R.mipmap.ic_list);
        iv_menu.setVisibility(View.GONE);
        tv_title.setText(title);
        tv_menu.setText(R.string.collect_location);
        tv_menu.setTextColor(ContextCompat.getColor(this, R.color.white));
        tv_menu.setTextSize(13);
        //解决软键盘问题
        //获取当观察者看到的整个decorView布局发生变化
        final View decorView = getWindow().getDecorView();
        // When the soft keyboard opens or closes, the visible frame's bottom changes and the root
        // view is stretched to end there; e.g. a visible bottom of 1200 with the view's top at 150
        // gives a height of 1050.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //获取当前界面可视部分
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                if (mLastHeight != rect.bottom) {
                    mLastHeight = rect.bottom;
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    //高度延伸到可视区域底部
                    params.height = rect.bottom - view.getTop();
                    view.setLayoutParams(params);
                }
            }
        });

        ViewClickSource clickSource = new ViewClickSource();
        clickSource.bind(tv_handle);
        // throttleFirst passes only the first click in each 1000 ms window, so a double tap opens
        // HandleLocationActivity once.
        clickSubscription = Observable.create(clickSource)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<View>() {
                    @Override
                    public void call(View view) {
                        handleClick(view);
                    }

                    public void handleClick(View view) {
                        switch (view.getId()) {
                            case R.id.tv_handle:
                                // The chosen address comes back as REQUESTCODE_HANDLE with a
                                // "locationAddress" extra.
                                HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
                                break;
                        }
                    }
                });

        initPlateKeyboard();
        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
        et_plateNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validity is checked on a trimmed, uppercased copy, so lowercase input counts as
                // valid; the field text itself is left unchanged.
                isPlateEdited = PhoneUtils.isCarNo(s.toString().trim().toUpperCase());
                et_plateNum.setSelected(isPlateEdited);
                updateConfirmButton();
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
                // Whitespace-only input counts as empty.
                isAddressEdited = !TextUtils.isEmpty(s.toString().trim());
                et_address.setSelected(isAddressEdited);
                updateConfirmButton();
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Replaces the header text that bindViews set from the intent extra.
        tv_title.setText(R.string.illegallyVehicle);

        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // A fix can arrive while the activity is closing; returning early keeps it from
                // touching views being torn down.
                if (isFinishing())
                    return;
                // The progress dialog from resetLocation is closed on every outcome, including the
                // error returns below.
                dismissProgressDialog();
                if (amapLocation == null) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }
                // A non-zero error code is treated as a failed fix; the previous address and
                // position are kept.
                if (amapLocation.getErrorCode() != 0) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }
                currentLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                mapLocation = LocationHelper.getStreet(amapLocation);
                // setText fires the address watcher, which sets isAddressEdited before
                // refreshSection runs.
                et_address.setText(LocationHelper.getAddress(amapLocation));
                et_address.setSelection(et_address.getText().length());

                // If the road list has not loaded yet this does nothing, and loadCommonBeans calls
                // refreshSection again when the list arrives.
                refreshSection();
                updateConfirmButton();
                isManualPos = 0;
            }
        });

        // Read once here; the retry listener below uses this captured value even if the mode is
        // toggled later.
        final boolean handleEntry = (boolean) SharedPrefsUtil.getValue(mContext, "location_handle_entry", true);
        // With false, setHandleEnabled applies the saved fixed address right away.
        setHandleEnabled(handleEntry);

        // Retry re-checks the network, reloads the road list, and requests a fix only in automatic
        // mode.
        mLoadingView.setOnRetryListener(() -> {
            if (checkNetworkAvailable()) {
                mLoadingView.showLoading();
                loadCommonBeans();
                if (handleEntry)
                    locationService.startLocation();
            }
        });

        if (checkNetworkAvailable()) {
            loadCommonBeans();
            if (handleEntry)
                locationService.startLocation();
        } else {
            // Without network at start, only the error view is shown; neither the list load nor
            // location starts until retry.
            mLoadingView.showError();
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // Sent by the photo preview screen when a photo is deleted there.
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String path = intent.getStringExtra("photoPath");
            if (path == null)
                return;
            // Only a deletion of the current plate photo matters: photo, time, plate text and
            // colour are cleared and the scan placeholder returns; clearing the text also resets
            // isPlateEdited through the watcher.
            if (path.equals(platePhotoPath)) {
                platePhotoPath = null;
                plateCurrentTime = null;
                tv_plate.setVisibility(View.VISIBLE);
                iv_plate.setImageDrawable(null);
                iv_plate.setVisibility(View.GONE);
                et_plateNum.setText("");
                carColor = null;
                updateConfirmButton();
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_plate:
                // The preview gets a one-element list; a deletion made there comes back as
                // "PHOTO_PREVIEW_DELETE".
                if (platePhotoPath != null) {
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(platePhotoPath);
                    PhotoPreviewActivity.launchFromContext(mContext, paths, 0);
                }
                break;
            case R.id.iv_menu:
                // Guarded by the "CAR_INFO_LIST" permission; type 2002 is the same type sent with
                // each upload.
                if (AccountManager.getInstance().checkPermission(mContext, "CAR_INFO_LIST")) {
                    IllegallyListActivity.startWithTagAndType(mContext, 0, 2002, title, listCode, menuCode);
                }
                break;
            case R.id.tv_menu:
                // Flips the stored mode; switching to automatic runs resetLocation for a fresh
                // fix, and switching to fixed makes setHandleEnabled apply the saved address.
                boolean handleEnabled = !(boolean) SharedPrefsUtil.getValue(mContext, "location_handle_entry", true);
                SharedPrefsUtil.putValue(mContext, "location_handle_entry", handleEnabled);
                setHandleEnabled(handleEnabled);
                if (handleEnabled)
                    resetLocation();
                break;
            case R.id.tv_section:
                openSectionSearch();
                break;
            // The placeholder and the scan button start the same plate scan.
            case R.id.tv_plate:
                ScanActivity.start(mContext, 1, false, REQUESTCODE_PLATE);
                break;
            case R.id.tv_scanPlate:
                ScanActivity.start(mContext, 1, false, REQUESTCODE_PLATE);
                break;
            case R.id.tv_confirm:
                // The gate is recomputed here instead of trusting the button's enabled state.
                if (updateConfirmButton() && checkNetworkAvailable())
                    submitCollect();
                break;
            case R.id.iv_return:
                // Leaves at once only when neither a plate text nor a plate photo exists;
                // otherwise asks for confirmation, the same rule as onBackPressed.
                if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath)) {
                    finish();
                } else {
                    showBackDialog();
                }
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUESTCODE_PLATE:
                    // The scan returns a recognition result plus the path of the captured photo.
                    IdentifyResult result = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                    platePhotoPath = data.getStringExtra("photoPath");
                    plateCurrentTime = DateUtils.getCurrentDateTime();

                    // An invalid recognised plate leaves the field empty with a toast, but the
                    // photo, time and colour are still kept so the plate can be typed by hand.
                    if (PhoneUtils.isCarNo(result.carNo)) {
                        et_plateNum.setText(result.carNo);
                        et_plateNum.setSelection(et_plateNum.getText().length());
                    } else {
                        et_plateNum.setText("");
                        ToastUtil.show(mContext);
                    }
                    carColor = result.color;
                    tv_plate.setVisibility(View.GONE);
                    iv_plate.setVisibility(View.VISIBLE);

                    // Loads the photo as an imageWidth square, center-cropped and then rounded
                    // with imgCornner corners.
                    Glide.with(mContext).load(platePhotoPath)
                            .dontAnimate()
                            .override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                    new RoundedCornersTransformation(mContext, imgCornner)})
                            .into(iv_plate);
                    updateConfirmButton();
                    break;
                case REQUEST_SEARCH:
                    CommonBean bean = (CommonBean) data.getSerializableExtra("commonBean");
                    // A missing bean returns from the whole method and leaves the current section
                    // unchanged.
                    if (bean == null)
                        return;
                    section = bean;
                    tv_section.setText(bean.name);
                    updateConfirmButton();
                    break;
                case REQUESTCODE_HANDLE:
                    // applyLocationAddress ignores a null address, yet isManualPos is still set to
                    // 1 on the next line.
                    applyLocationAddress((LocationAddress) data.getSerializableExtra("locationAddress"));
                    isManualPos = 1;
                    break;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // An open custom keyboard is closed first, and the screen stays.
        if (cl_car_palate_keyboard.getVisibility() == View.VISIBLE)
            cl_car_palate_keyboard.setVisibility(View.GONE);
        else if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath)) {
            super.onBackPressed();
        } else {
            showBackDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the location client and both subscriptions before the activity goes away.
        if (locationService != null)
            locationService.destroy();
        if (roadSubscription != null)
            roadSubscription.unsubscribe();
        if (clickSubscription != null)
            clickSubscription.unsubscribe();
        super.onDestroy();
    }

    private void initPlateKeyboard() {
        // The cast requires the layout to declare the plate field as a ClearEditText.
        cl_car_palate_keyboard.bindEditText((ClearEditText) et_plateNum);
        // 禁止软键盘弹出
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            et_plateNum.setShowSoftInputOnFocus(false);
        } else {
            try {
                final Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(et_plateNum, false);
            } catch (Exception e) {
            }
        }
        et_plateNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the custom keyboard and hides the system one; losing focus
                // hides the custom keyboard.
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
        // A null address does nothing; otherwise the old temporary section is dropped first, so
        // refreshSection can match or re-insert one for the new section name.
        if (locationAddress == null)
            return;
        removeTempSection();
        // The stored point is converted with toGaodeLatLng before it becomes the current position.
        currentLatLng = locationAddress.latLng.toGaodeLatLng();
        mapLocation = locationAddress.section;
        et_address.setText(locationAddress.address);
        et_address.setSelection(et_address.getText().length());
        refreshSection();
        updateConfirmButton();
        isManualPos = 1;
    }

    private void loadCommonBeans() {
        // Cancels any request in flight so a late response cannot overwrite a newer one.
        if (roadSubscription != null)
            roadSubscription.unsubscribe();
        roadSubscription = mCollectService.getRoadList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
                    @Override
                    public void onNext(HttpResult<List<CommonBean>> result) {
                        if (result != null) {
                            // Success needs code 0 and non-null data: the content is shown, the
                            // loading view hidden, and the located street matched against the new
                            // list.
                            if (result.code == 0 && result.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                commonBeans = result.data;
                                refreshSection();
                            } else {
                                mLoadingView.showError();
                                showShortToast(result.msg);
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures show the retry view; the progress dialog from resetForm is
                        // closed both here and on completion.
                        mLoadingView.showError();
                        dismissProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }
                });
    }

    /** 处理路段定位 */
    private void refreshSection() {
        // Needs both the list and a street name; whichever of the two async sources arrives last
        // performs the match.
        if (commonBeans == null)
            return;
        if (TextUtils.isEmpty(mapLocation))
            return;
        // Example: list [A, B] with street "B" selects B; with street "C" the list becomes [C (id
        // 0), A, B] and C is selected.
        for (CommonBean bean : commonBeans) {
            if (mapLocation.equals(bean.name)) {
                section = bean;
                tv_section.setText(bean.name);
                showSecondRoadDialog();
                return;
            }
        }
        CommonBean newBean = new CommonBean();
        // Id 0 marks a road not yet on the server; submitCollect sends its name as "roadName" next
        // to roadId 0.
        newBean.id = 0;
        newBean.name = mapLocation;
        commonBeans.add(0, newBean);
        section = newBean;
        tv_section.setText(newBean.name);
        showSecondRoadDialog();
    }

    /**
     * Needs network; clears the address and section label and nulls the position, so submission is
     * blocked until the new fix arrives and closes the progress dialog.
     */
    private void resetLocation() {
        if (checkNetworkAvailable()) {
            removeTempSection();
            showProgressDialog();
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            locationService.startLocation();
            updateConfirmButton();
        }
    }

    /**
     * Only index 0 is checked, because refreshSection inserts temporary entries there.
     */
    private void removeTempSection() {
        if (commonBeans == null || commonBeans.isEmpty())
            return;
        if (commonBeans.get(0).id == 0) {
            Logger.log("remove new...");
            commonBeans.remove(0);
        }
    }

    /**
     * Confirming finishes the activity; dismissing the dialog keeps the entry.
     */
    private void showBackDialog() {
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

    /** 有新的车牌 && 新的定位才上传 */
    private boolean updateConfirmButton() {
        // Needs a valid plate, a non-blank address, a plate photo and a chosen section; e.g. a
        // valid typed plate without a photo keeps the button disabled.
        boolean enabled = isPlateEdited && isAddressEdited && platePhotoPath != null && section != null;
        tv_confirm.setEnabled(enabled);
        return enabled;
    }

    private void openSectionSearch() {
        if (commonBeans == null || commonBeans.isEmpty())
            return;
        // The cast requires the list to be an ArrayList; the current label is passed as the
        // search's starting text.
        ArrayList<CommonBean> beans = (ArrayList<CommonBean>) commonBeans;
        String text = tv_section.getText().toString();
        LocationSearchActivity.launch(mContext, beans, text, REQUEST_SEARCH);
    }

    private void showSecondRoadDialog() {
        Account account = AccountManager.getInstance().getAccount();
        if (account == null)
            return;
        // Only accounts with orgCode "SSJJ" and secRoadStatus "1" get this dialog; without an
        // account it is skipped.
        if (!"SSJJ".equals(account.orgCode) || !account.secRoadStatus.equals("1"))
            return;
        if (commonBeans == null || commonBeans.isEmpty())
            return;
        ArrayList<CommonBean> beans = (ArrayList<CommonBean>) commonBeans;
        String text = tv_section.getText().toString();
        SecondRoadDialog dialog = new SecondRoadDialog(mContext, beans, text);
        dialog.setListener(new SecondRoadDialog.RoadSelectListener() {
            @Override
            public void onRoadSelected(CommonBean bean) {
                // A selection counts only if an equal entry is in the list, and section is set to
                // the list's own instance.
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

    private void submitCollect() {
        // menuCode from the launching intent is the permission key for submitting.
        if (!AccountManager.getInstance().checkPermission(this, menuCode))
            return;
        if (currentLatLng == null) {
            showShortToast("请重新定位");
            return;
        }
        int networkType = AppUtils.getNetworkType(mContext);
        // Type 0 aborts; types 3 and 4 pass quietly; any other type shows a warning toast but the
        // submission still goes ahead.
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
        Map<String, String> map = new HashMap<>();
        List<MultipartBean> fileBody = new ArrayList<>();

        String plateStr = et_plateNum.getText().toString().trim().toUpperCase();
        String address = et_address.getText().toString().trim();
        String addressRemark = et_addressRemark.getText().toString().trim();
        // roadId is the section id; for a temporary section (id 0) the name is sent too.
        map.put("roadId", String.valueOf(section.id));
        if (section.id == 0)
            map.put("roadName", section.name);
        map.put("carNo", plateStr);
        if (carColor != null)
            map.put("carColor", carColor);
        map.put("address", address);
        if (!TextUtils.isEmpty(addressRemark))
            map.put("addressRemark", addressRemark);
        map.put("longitude", String.valueOf(currentLatLng.longitude));
        map.put("latitude", String.valueOf(currentLatLng.latitude));
        // Type 2002 matches the type the list screen is opened with.
        map.put("type", "2002");
        map.put("isManualPos", String.valueOf(isManualPos));

        StringBuilder fileStr = new StringBuilder();
        StringBuilder timeStr = new StringBuilder();
        // The plate photo is attached as "files" only if the path still names a file; "remarks"
        // and "taketimes" then carry the photo label and capture time, and otherwise stay empty
        // strings.
        File file = new File(platePhotoPath);
        if (file != null && file.isFile()) {
            fileBody.add(new MultipartBean("files", file));
            fileStr.append(getString(R.string.platePhoto));
            timeStr.append(plateCurrentTime);
        }
        map.put("remarks", fileStr.toString());
        map.put("taketimes", timeStr.toString());

        // In fixed mode the submitted position, section and address are saved, so later entries
        // and later visits to this screen reuse them through setHandleEnabled(false).
        if (!isLocationHandleEnabled()) {
            LocationAddress locationAddress = new LocationAddress(currentLatLng.latitude, currentLatLng.longitude,
                    section.name, address);
            SharedPrefsUtil.saveLocationAddress(mContext, locationAddress, "location_address_entry");
        }

        // The dialog is given the form fields and file list; onUpload receives them as request
        // bodies and multipart parts to send.
        new MapUploadDialog(mContext, map, fileBody) {
            @Override
            protected void onUpload(MapUploadDialog dialog, Map<String, RequestBody> map, List<MultipartBody.Part> files) {
                collectUploadService.uploadParkCarNo("app/illegalPark/saveCarNo.json", map, files)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<String>>() {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                if (result != null) {
                                    // Code 0 closes the dialog, sends both broadcasts and resets
                                    // the form for the next vehicle; another code only shows the
                                    // server message.
                                    if (result.code == 0) {
                                        showShortToastRes(R.string.commitSuccess);
                                        dialog.cancel();
                                        sendBroadcast(new Intent("COLLECTION_SUCEESS"));
                                        sendBroadcast(new Intent("CARINFO_COLLECTED"));
                                        resetForm();
                                    } else {
                                        showShortToast(result.msg);
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                dialog.cancel();
                                showShortToastRes(R.string.commitError);
                                Logger.error(e);
                            }

                            @Override
                            public void onCompleted() {
                                // Completion also closes the dialog, on both success and
                                // server-side rejection.
                                dialog.cancel();
                            }
                        });
            }
        }.show();
    }

    private void resetForm() {
        // Clearing the plate text resets isPlateEdited through the watcher; the button is also
        // disabled directly below.
        et_plateNum.setText("");
        carColor = null;

        platePhotoPath = null;
        plateCurrentTime = null;
        tv_plate.setVisibility(View.VISIBLE);
        iv_plate.setImageDrawable(null);
        iv_plate.setVisibility(View.GONE);


        tv_confirm.setEnabled(false);
        // An empty list or one starting with a temporary entry is dropped and reloaded so the
        // temporary road does not linger; otherwise only the selection flags are cleared.
        if (isFirstSectionSaved()) {
            commonBeans.clear();
        } else {
            for (CommonBean item : commonBeans) {
                item.isSelect = false;
            }
        }
        // In fixed mode the address, position and street name survive, so refreshSection after the
        // reload re-inserts the fixed section name.
        clearAddress();
        if (isFirstSectionSaved()) {
            // Reloads behind a progress dialog; without network the content is hidden and the
            // retry view shown.
            if (checkNetworkAvailable()) {
                showProgressDialog();
                loadCommonBeans();
            } else {
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
    }

    private void clearAddress() {
        // Only automatic mode clears the address and requests a new fix; a fixed address stays for
        // the next entry.
        if (isLocationHandleEnabled()) {
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            mapLocation = null;
            locationService.startLocation();
        }
    }

    /** 路段列表为空或第一条为新建路段（id 为 0）时返回 true */
    private boolean isFirstSectionSaved() {
        if (commonBeans == null || commonBeans.isEmpty())
            return true;
        return commonBeans.get(0).id == 0;
    }

    private boolean isLocationHandleEnabled() {
        // Same key and default (true) as initAfterViews and the tv_menu toggle.
        return (boolean) SharedPrefsUtil.getValue(mContext, "location_handle_entry", true);
    }

    /***
     * 设置处理定位
     *       用户勾选后点击'确认上报'按钮后，定位地址永久固定（直到取消勾选）
     */
    private void setHandleEnabled(boolean enabled) {
        // tv_handle is clickable only in fixed mode, and its colour shows whether it can be
        // pressed.
        tv_handle.setEnabled(!enabled);
        if (tv_handle.isEnabled()) {
            tv_handle.setTextColor(getColorCompat(R.color.color_3396FC));
        } else {
            tv_handle.setTextColor(getColorCompat(R.color.color_999999));
        }
        if (!enabled) {
            // Entering fixed mode applies the saved address; when none is saved,
            // applyLocationAddress gets null and does nothing.
            applyLocationAddress(SharedPrefsUtil.getLocationAddress(mContext, "location_address_entry"));
        }
        Drawable drawable;
        // The "on" icon marks automatic mode and the "off" icon fixed mode.
        if (enabled) {
            drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_on);
        } else {
            drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_off);
        }
        // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
        // minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_menu.setCompoundDrawables(null, null, drawable, null);
        tv_menu.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.size_05dp));
        tv_menu.setGravity(Gravity.CENTER_VERTICAL);
    }
}
