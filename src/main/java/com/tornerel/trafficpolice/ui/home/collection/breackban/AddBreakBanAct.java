/*
 * Runs a data-entry screen that collects a vehicle record and uploads it: a plate photo, an
 * evidence photo, up to thirty extra photos, the plate number, an ID number and name, an address
 * and a road section. initData builds the HTTP services and location helper from the launch
 * extras, bindViews wires the inputs and validators, and initAfterViews starts both the road-list
 * request and a location fix. The results arrive in either order, and updateSection only acts once
 * both the section list and a street name are present. onActivityResult fills in photos and scan
 * results, and submitCollect builds a multipart upload; resetForm then clears the form for the
 * next record. The shared state includes commonBeans, whose index 0 may hold an entry with id 0
 * made from the located street, and the "location_handle_ban_break" preference, which switches
 * between automatic and manual positioning.
 */
package com.tornerel.trafficpolice.ui.home.collection.breackban;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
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
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.BanbreakCollect;
import com.tornerel.trafficpolice.bean.BanbreakQueryRecord;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.LocationAddress;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.dialog.BanBreakCollectedDialog;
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
import com.tornerel.trafficpolice.ui.cartypezhangpu.CarTypeSearchActivity;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.GridLayout;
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_add_collect, order = R.layout.base_actionbar)
public class AddBreakBanAct extends BaseToolbarActivity {

    /**
     * Request codes tell onActivityResult which launched screen is returning, so every value here
     * must stay distinct; the ones in use are 1 to 10.
     */
    public static final int REQUEST_PHOTO = 1;
    public static final int REQUEST_PHOTO_MORE = 2;
    public static final int REQUEST_SEARCH = 4;
    public static final int REQUEST_CAR_TYPE = 10;
    /**
     * Cap on extra photos: when morePhotos reaches this size the add tile rl_photos is hidden, and
     * a deletion that drops below it shows the tile again.
     */
    private static final int MAX_PHOTOS = 30;
    private static final int REQUESTCODE_PLATE = 3;
    private static final int REQUESTCODE_HANDLE = 5;
    private static final int REQUESTCODE_PLATE_NEW = 6;
    private static final int REQUESTCODE_CAR_NUM = 7;
    private static final int REQUESTCODE_CARD_TIME = 8;
    private static final int REQUESTCODE_USERID = 9;

    /**
     * Every field marked required = true in this block has a matching case in onClick, while
     * tv_handle, which is not marked, gets its clicks from a throttled source set up in bindViews.
     */
    @FieldOption(required = true)
    private TextView tv_menu;
    @FieldOption(required = true)
    private TextView tv_accident;
    @FieldOption(required = true)
    private TextView tv_car_history;
    @FieldOption(required = true)
    private TextView tv_num_history;
    @FieldOption(required = true)
    private TextView tv_car_type;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private View tv_confirm;
    @FieldOption(required = true)
    private ImageView iv_parked;
    @FieldOption(required = true)
    private ImageView iv_plate;
    @FieldOption(required = true)
    private TextView tv_plate;
    @FieldOption(required = true)
    private TextView tv_scanPlate;
    @FieldOption(required = true)
    private TextView tv_section;
    @FieldOption(required = true)
    private TextView tv_name;
    @FieldOption
    private EditText et_plateNum;
    @FieldOption
    private EditText et_address;
    @FieldOption
    private EditText et_addressRemark;
    @FieldOption
    private EditText et_num;
    @FieldOption
    private EditText et_name;
    @FieldOption
    private ScrollView sv_root;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_tag;
    @FieldOption
    private TextView tv_handle;
    @FieldOption(required = true)
    private View rl_photos;
    @FieldOption
    private GridLayout gl_photos;
    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption
    private ConstraintLayout cl_car_type;
    /**
     * Parallel lists: index i of morePhotoTakeTimes is the capture time of morePhotos[i]. Both are
     * inserted at 0 and removed at the same index, so the newest photo comes first and the two
     * never drift apart.
     */
    private ArrayList<String> morePhotos = new ArrayList<>();
    private ArrayList<String> morePhotoTakeTimes = new ArrayList<>();

    /**
     * Held so a new road-list request can cancel an earlier one and onDestroy can stop it.
     */
    private Subscription roadSubscription;
    private Subscription clickSubscription;
    private String listCode;
    /**
     * Passed to AccountManager.checkPermission before any upload is built.
     */
    private String menuCode;
    private IllegalParkApi mCollectService;
    private IllegalCollectApi collectUploadService;
    /**
     * Local file paths of the two required photos. platePhotoPath can also become the cutImageUrl
     * returned by recognition, which is why submitCollect checks whether it is a real file.
     */
    private String parkedPhotoPath;
    private String platePhotoPath;
    /**
     * Road sections from the server. Index 0 may hold an entry with id 0 built from the located
     * street when no name matched; removeNewSection and hasNoRealSection rely on it sitting only
     * at index 0.
     */
    private List<CommonBean> commonBeans;
    /**
     * Chosen road section; it must be non-null before the confirm button enables.
     */
    private CommonBean section;
    /**
     * Plate colour reported by scanning or recognition; it is cleared with the plate photo and
     * sent only when set.
     */
    private String carColor;
    private String title;
    /**
     * Null means no usable position. relocate and clearLocation null it while a new fix is
     * pending, and submitCollect refuses to upload until it is set again.
     */
    private LatLng currentLatLng;
    /**
     * Street name from the last fix or manual pick, matched by exact name against commonBeans in
     * updateSection.
     */
    private String mapLocation;
    private LocationHelper locationService;
    private AccidentService service;
    /**
     * Capture times recorded when each required photo is set, sent alongside the files as
     * taketimes.
     */
    private String plateCurrentTime;
    private String parkedCurrentTime;
    /**
     * Validity flags refreshed by the input watchers and read by updateConfirmState; isCardNoEdit
     * and isCardName do not gate submission.
     */
    private boolean isPlateEdited;
    private boolean isAddressEdited;
    private boolean isCardNoEdit;
    private boolean isCardName;
    private int imageWidth;
    private int imgCornner;
    /**
     * Last visible-frame bottom seen by the layout listener, used to skip resizing when nothing
     * changed.
     */
    private int mLastHeight;
    /**
     * Sent as the isManualPos field: 0 after an automatic fix, 1 after a manual pick or a restored
     * saved address.
     */
    private int isManualPos;
    private Subscription countCarSubscription;
    private Subscription countCardSubscription;
    private CommonBean carType;

    /**
     * Entry point; the three extras are read back under the same keys in initData.
     */
    public static void start(Context context, String title, String listCode, String menuCode) {
        Intent intent = new Intent(context, AddBreakBanAct.class);
        intent.putExtra("name", title);
        intent.putExtra("listCode", listCode);
        intent.putExtra("menuCode", menuCode);
        context.startActivity(intent);
    }

    /**
     * Runs before the views are bound, so the services and dimensions exist when bindViews and
     * initAfterViews use them.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        menuCode = getIntent().getStringExtra("menuCode");

        // Thumbnail size and corner radius shared by every Glide load on this screen.
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);

        mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        // Built with createUpload and used only for the final multipart save, while the other
        // services handle queries and recognition.
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        // Each fix is requested by calling startLocation, which initAfterViews, the retry
        // listener, relocate and clearLocation all do.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
    }

    @Override
    protected void bindViews(View view) {
        tv_title.setText(title);
        tv_menu.setText(R.string.collect_location);
        tv_menu.setTextColor(ContextCompat.getColor(this, R.color.white));
        tv_menu.setTextSize(13);
        View decorView = getWindow().getDecorView();
        // Keeps the root view's height equal to the visible window bottom minus its top, so the
        // form shrinks when a keyboard takes screen space. For example, a bottom of 1920 with the
        // view top at 210 gives 1710, and a bottom of 1100 gives 890.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                // Layout params are only reset when the bottom changes, because setting them
                // triggers another global layout pass that would otherwise call this again every
                // time.
                if (mLastHeight != r.bottom) {
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.height = r.bottom - view.getTop();
                    view.setLayoutParams(layoutParams);
                }
            }
        });

        //人工处理
        ViewClickSource srcAccount = new ViewClickSource();
        srcAccount.bind(tv_handle);
        // throttleFirst lets only the first tap in each second through, so rapid taps open the
        // manual-location screen once; tv_handle is enabled only in manual mode.
        clickSubscription = Observable.create(srcAccount)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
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

        //查看图片
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // The grid's first two children are fixed, so an extra photo at grid index i is
                // entry i-2 of morePhotos; each required photo that exists is placed before the
                // extras and shifts the preview position by one. With both present, tapping grid
                // index 2 gives offset 2, which is the first extra in [parked, plate, extras...].
                int offset = index - 2;
                ArrayList<String> photos = new ArrayList<>();
                if (parkedPhotoPath != null) {
                    photos.add(parkedPhotoPath);
                    offset++;
                }
                if (platePhotoPath != null) {
                    photos.add(platePhotoPath);
                    offset++;
                }
                photos.addAll(morePhotos);
                PhotoPreviewActivity.launchFromContext(mContext, photos, offset);
            }
        });

        // Binds the custom plate keyboard before the debounced source is attached to the same
        // field.
        setupPlateKeyboard();
        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
        EditTextChangeSource srcPlate = new EditTextChangeSource();
        srcPlate.bind(et_plateNum);
        // The debounce waits one second after the last keystroke and delivers on the main thread,
        // so validation and the server queries run once per pause in typing rather than on every
        // character.
        Observable.create(srcPlate)
                .debounce(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(String string) {
                        // The text is trimmed and upper-cased before validation, and the same
                        // normalisation is used later when querying and submitting.
                        isPlateEdited = PhoneUtils.isCarNo(string.toString().trim().toUpperCase());
                        et_plateNum.setSelected(isPlateEdited);
                        updateConfirmState();

                        // Called on every change; it returns early unless the plate is valid and a
                        // section is chosen, and on a server match it may leave this screen.
                        queryPlateRecord();

                        if (isPlateEdited) {
                            queryCarCount();
                        }
                    }
                });
        // The address check is not debounced; any non-blank text counts as a filled address.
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
                updateConfirmState();
            }
        });
        et_num.setTransformationMethod(new PlateTransformationMethod(true));
        EditTextChangeSource srcNum = new EditTextChangeSource();
        srcNum.bind(et_num);
        // Same one-second debounce as the plate; the history count is only fetched for a number
        // that passes isIdCardNumber.
        Observable.create(srcNum)
                .debounce(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(String string) {
                        isCardNoEdit = PhoneUtils.isIdCardNumber(string.toString().trim().toUpperCase());
                        et_num.setSelected(isCardNoEdit);
                        updateConfirmState();
                        if (isCardNoEdit) {
                            queryCardCount();
                        }
                    }
                });
        // A non-blank name sets isCardName, but the name does not affect whether confirm is
        // enabled.
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isCardName = !TextUtils.isEmpty(s.toString().trim());
                et_name.setSelected(isCardName);
                updateConfirmState();
            }
        });

        // The car-type row is shown only for accounts whose orgCode is "ZPJJ"; submitCollect then
        // demands a car type whenever that row is visible.
        if (AccountManager.getInstance().getAccount() != null &&
                AccountManager.getInstance().getAccount().orgCode.equals("ZPJJ")) {
            cl_car_type.setVisibility(View.VISIBLE);
        } else {
            cl_car_type.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_tag.setText(R.string.ban_break_photo);

        // One listener serves every startLocation call: the initial fix, retries, relocate and
        // resetForm.
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // A fix can arrive after the user has left; returning here avoids touching views
                // of a finishing activity.
                if (isFinishing()) {
                    return;
                }
                // Closes the progress dialog that relocate or resetForm may have shown, and does
                // so before the manual-mode check so it never stays open.
                dismissProgressDialog();
                // While automatic location is off, the manual address and position are kept.
                if (!isLocationHandled()) {
                    return;
                }
                if (null != location) {
                    if (location.getErrorCode() == 0) {
                        // On a good fix the position, street and address are all replaced, then
                        // updateSection picks or creates the matching section and the confirm
                        // state is re-evaluated.
                        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        mapLocation = LocationHelper.getStreet(location);
                        et_address.setText(LocationHelper.getAddress(location));
                        et_address.setSelection(et_address.getText().length());
                        updateSection();
                        updateConfirmState();

                        isManualPos = 0;
                    } else {
                        showShortToastRes(R.string.refreshLocationError);
                    }
                } else {
                    showShortToastRes(R.string.refreshLocationError);
                }
            }
        });
        // The preference defaults to true, meaning automatic location; in manual mode
        // updateHandleState also restores the last saved manual address.
        updateHandleState((boolean) SharedPrefsUtil.getValue(mContext, "location_handle_ban_break", true));
        // Retry reloads both the road list and the location, since either failure leaves the
        // loading view in its error state.
        mLoadingView.setOnRetryListener(() -> {
            if (checkNetworkAvailable()) {
                mLoadingView.showLoading();
                requestRoadList();
                locationService.startLocation();
            }
        });
        // Without a network neither request starts and the loading view shows its retry state.
        if (checkNetworkAvailable()) {
            requestRoadList();
            locationService.startLocation();
        } else {
            mLoadingView.showError();
        }
    }

    /**
     * Needs both the road list and a street name. Both the road-list response and the location
     * paths call it, so whichever arrives second does the work. An exact name match selects that
     * section and also runs the plate query. Otherwise an entry with id 0 named after the street
     * is put at index 0 and selected, and submitCollect sends its name as roadName.
     */
    private void updateSection() {
        if (commonBeans == null || TextUtils.isEmpty(mapLocation)) {
            return;
        }
        for (CommonBean commonBean : commonBeans) {
            if (mapLocation.equals(commonBean.name)) {
                section = commonBean;
                tv_section.setText(commonBean.name);
                showSecondRoadDialog();
                queryPlateRecord();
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

    /**
     * Central click handler for the views marked required in the field list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // Leaves without asking only when the plate text and both required photos are
                // empty; anything else risks losing work, so a confirmation dialog is shown first.
                if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath) && TextUtils.isEmpty(parkedPhotoPath)) {
                    finish();
                } else {
                    showBackDialog();
                }
                break;
            case R.id.tv_menu:
                // Flips the stored mode, where true means automatic. Switching to automatic
                // requests a fresh fix through relocate, and switching to manual restores the
                // saved manual address inside updateHandleState.
                boolean handle = !(boolean) SharedPrefsUtil.getValue(mContext, "location_handle_ban_break", true);
                SharedPrefsUtil.putValue(mContext, "location_handle_ban_break", handle);
                updateHandleState(handle);
                if (handle) {
                    relocate();
                }
                break;
            case R.id.tv_section:
                openSectionSearch();
                break;
            case R.id.tv_scanPlate:
                // The scan result comes back under REQUESTCODE_PLATE as an IdentifyResult together
                // with the photo path.
                ScanActivity.start(mContext, 1, false, REQUESTCODE_PLATE);
                break;
            case R.id.iv_parked:
                if (parkedPhotoPath == null) {
                    return;
                }
                // The preview list order is parked, plate, then extras, so the parked photo is
                // always at position 0.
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

                // The plate photo is at position 1 when a parked photo precedes it and at 0
                // otherwise.
                photos = new ArrayList<String>(morePhotos.size() + 2);
                int offset = 0;
                if (parkedPhotoPath != null) {
                    photos.add(parkedPhotoPath);
                    offset = 1;
                }
                photos.add(platePhotoPath);
                if (!morePhotos.isEmpty()) {
                    photos.addAll(morePhotos);
                }
                PhotoPreviewActivity.launchFromContext(mContext, photos, offset);
                break;
            case R.id.tv_accident:
                CameraActivity.start(mContext, REQUEST_PHOTO);
                break;
            case R.id.tv_plate:
                CameraActivity.start(mContext, REQUESTCODE_PLATE_NEW);
                break;
            case R.id.tv_confirm:
                // The state is recomputed rather than trusting the button, so a stale enabled
                // state cannot start an upload.
                if (updateConfirmState()) {
                    submitCollect();
                }
                break;
            case R.id.tv_name:
                ScanActivity.start(mContext, 2, false, REQUESTCODE_USERID);
                break;
            case R.id.rl_photos:
                CameraActivity.start(mContext, REQUEST_PHOTO_MORE);
                break;
            case R.id.tv_car_type:
                CarTypeSearchActivity.start(mContext, REQUEST_CAR_TYPE);
                break;
            case R.id.tv_car_history:
                if (TextUtils.isEmpty(et_plateNum.getText())) {
                    showShortToastRes(R.string.inputPlateNum);
                    return;
                }
                // Both history lists are started with the same first two arguments; the third is 0
                // for a plate number query and 1 for an ID number query.
                BreakBanHistoryListAct.start(mContext, 3, 1,0, et_plateNum.getText().toString());
                break;
            case R.id.tv_num_history:
                if (TextUtils.isEmpty(et_num.getText())) {
                    showShortToastRes(R.string.inputUserId);
                    return;
                }
                BreakBanHistoryListAct.start(mContext, 3, 1,1, et_num.getText().toString());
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
        // The path is matched against the plate photo first, then the parked photo, then the
        // extras, and each required photo goes back to its empty-tile state.
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String filePath = intent.getStringExtra("photoPath");
            if (filePath == null) {
                return;
            }
            if (filePath.equals(platePhotoPath)) {
                platePhotoPath = null;
                plateCurrentTime = null;
                tv_plate.setVisibility(View.VISIBLE);
                iv_plate.setImageDrawable(null);
                iv_plate.setVisibility(View.GONE);
                // The colour came from recognising the plate photo, so it is dropped along with
                // that photo.
                carColor = null;
                updateConfirmState();
            } else if (filePath.equals(parkedPhotoPath)) {
                parkedPhotoPath = null;
                parkedCurrentTime = null;
                tv_accident.setVisibility(View.VISIBLE);
                iv_parked.setImageDrawable(null);
                iv_parked.setVisibility(View.GONE);
                updateConfirmState();
            } else {
                int morePhotoIndex = -1;
                // Searches from the end and stops at the first hit, so only one entry is removed
                // even if the same path appears twice.
                for (int i = morePhotos.size() - 1; i >= 0; i--) {
                    if (filePath.equals(morePhotos.get(i))) {
                        morePhotoIndex = i;
                        break;
                    }
                }
                if (morePhotoIndex < 0) {
                    return;
                }
                morePhotos.remove(morePhotoIndex);
                morePhotoTakeTimes.remove(morePhotoIndex);
                //前两个子view固定，索引需偏移
                morePhotoIndex += 2;
                // List index i maps to grid child i+2; for example, deleting morePhotos[0] removes
                // child 2. The guard leaves the grid's last child in place.
                if (morePhotoIndex < gl_photos.getChildCount() - 1) {
                    gl_photos.removeViewAt(morePhotoIndex);
                }
                if (morePhotos.size() < MAX_PHOTOS) {
                    rl_photos.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result leaves the form unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            //停车证据
            case REQUEST_PHOTO:
                String filePath = data.getStringExtra("photoPath");
                if (filePath == null) {
                    return;
                }
                // Besides showing the evidence photo, it is sent for recognition when online; a
                // successful reply can fill in the plate number, colour and plate image.
                parkedPhotoPath = filePath;
                parkedCurrentTime = DateUtils.getCurrentDateTime();
                tv_accident.setVisibility(View.GONE);
                iv_parked.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(parkedPhotoPath)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                        .into(iv_parked);
                updateConfirmState();
                if (AppUtils.isNetworkAvailable(mContext)) {
                    uploadPlatePhoto(parkedPhotoPath);
                }
                break;
            case REQUEST_PHOTO_MORE:
                filePath = data.getStringExtra("photoPath");
                if (filePath == null) {
                    return;
                }
                // Inserted at 0 in both lists and at grid index 2 in the grid, so the grid order
                // after the two fixed children matches the list order, newest first.
                morePhotos.add(0, filePath);
                morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());
                View morePhoto = mInflater.inflate(R.layout.public_morephoto_collect, null);
                ImageView iv = (ImageView) morePhoto.findViewById(R.id.iv_more);
                Glide.with(mContext)
                        .load(filePath)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                        .into(iv);
                gl_photos.addViewAtIndexTwo(morePhoto);
                // The add tile hides once thirty extras exist.
                rl_photos.setVisibility(morePhotos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);
                break;
            //车牌识别
            case REQUESTCODE_PLATE:
                IdentifyResult result = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                platePhotoPath = data.getStringExtra("photoPath");
                plateCurrentTime = DateUtils.getCurrentDateTime();
                // An unusable plate clears the field. Either way setText goes through the
                // debounced watcher, so isPlateEdited only updates a second later and the
                // updateConfirmState call below still sees the old flag.
                if (PhoneUtils.isCarNo(result.carNo)) {
                    et_plateNum.setText(result.carNo);
                    et_plateNum.setSelection(et_plateNum.getText().length());
                } else {
                    et_plateNum.setText("");
                    ToastUtil.show(mContext);
                }
                carColor = result.color;
                Logger.log("carColor " + result.color);
                tv_plate.setVisibility(View.GONE);
                iv_plate.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(platePhotoPath)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                        .into(iv_plate);
                updateConfirmState();
                break;
            //车牌拍照
            case REQUESTCODE_PLATE_NEW:
                // Photo only: no recognition runs, so the typed plate number and any earlier
                // colour are kept.
                platePhotoPath = data.getStringExtra("photoPath");
                plateCurrentTime = DateUtils.getCurrentDateTime();
                tv_plate.setVisibility(View.GONE);
                iv_plate.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(platePhotoPath)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                        .into(iv_plate);
                updateConfirmState();
                break;
            case REQUEST_SEARCH:
                CommonBean bean = (CommonBean) data.getSerializableExtra("commonBean");
                if (bean == null) {
                    return;
                }
                // Selecting a section manually also reruns the plate query, because the query is
                // made per section.
                section = bean;
                tv_section.setText(bean.name);
                updateConfirmState();
                queryPlateRecord();
                break;
            //用户号
            case REQUESTCODE_USERID:
                result = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                // The number and the name are each cleared when the scan gives nothing usable, so
                // stale values from an earlier scan do not stay.
                if (PhoneUtils.isIdCardNumber(result.idNo)) {
                    et_num.setText(result.idNo);
                    et_num.setSelection(et_num.getText().length());
                } else {
                    et_num.setText("");
                }
                if (!TextUtils.isEmpty(result.name)) {
                    et_name.setText(result.name);
                    et_name.setSelection(et_name.getText().length());
                } else {
                    et_name.setText("");
                }
                updateConfirmState();
                break;
            //人工定位
            case REQUESTCODE_HANDLE:
                // A manual pick marks the position as manual for the upload.
                applyLocationAddress((LocationAddress) data.getSerializableExtra("locationAddress"));
                isManualPos = 1;
                break;
            case REQUEST_CAR_TYPE:
                // Stored for submitCollect, which sends its name as carTypeName.
                CommonBean carBean = (CommonBean) data.getSerializableExtra("commonBean");
                if (carBean == null) {
                    return;
                }
                carType = carBean;
                tv_car_type.setText(carType.name);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the custom plate keyboard; after that the same
        // unsaved-data check as the return button applies.
        if (cl_car_palate_keyboard.getVisibility() == View.VISIBLE) {
            cl_car_palate_keyboard.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath) && TextUtils.isEmpty(parkedPhotoPath)) {
            super.onBackPressed();
        } else {
            showBackDialog();
        }
    }

    @FieldOption
    private CarKeyBordLayout cl_car_palate_keyboard;

    /**
     * Binds the custom keyboard and stops the system keyboard from opening on focus. Below API 21
     * the method is looked up reflectively, and any failure is ignored, which leaves the default
     * behaviour.
     */
    private void setupPlateKeyboard() {
        cl_car_palate_keyboard.bindEditText((ClearEditText) et_plateNum);
        if (Build.VERSION.SDK_INT >= 21) {
            et_plateNum.setShowSoftInputOnFocus(false);
        } else {
            try {
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(et_plateNum, false);
            } catch (Exception e) {
            }
        }
        et_plateNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus decides which keyboard is visible: the custom one on focus, with the
                // system one hidden in case it is already open, and none after focus leaves.
                if (hasFocus) {
                    cl_car_palate_keyboard.setVisibility(View.VISIBLE);
                    AppUtils.hideKeyboard(et_plateNum);
                } else {
                    cl_car_palate_keyboard.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops location updates and cancels the held subscriptions: road list, handle clicks and
        // both history counts.
        locationService.destroy();
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }

        if (clickSubscription != null) {
            clickSubscription.unsubscribe();
        }

        cancelCarCountSubscription();
        cancelCardCountSubscription();
        super.onDestroy();
    }

    /**
     * Null, for example when nothing has been saved yet, changes nothing. The previous id-0 entry
     * is removed first so updateSection can match the new street or add a fresh entry without an
     * old one lingering.
     */
    private void applyLocationAddress(LocationAddress locationAddress) {
        if (locationAddress == null) {
            return;
        }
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
     * Confirm needs a valid plate, a non-blank address, both required photos and a section; the ID
     * number, name and extras are optional. The result is returned so onClick can gate the upload
     * with the same check.
     */
    private boolean updateConfirmState() {
        //必填信息齐全时才可提交
        boolean enable = isPlateEdited && isAddressEdited && platePhotoPath != null && parkedPhotoPath != null && section != null;
        tv_confirm.setEnabled(enable);
        return enable;
    }

    private void requestRoadList() {
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        // Any earlier request is cancelled first, so only the latest response fills commonBeans.
        roadSubscription = mCollectService.getRoadList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(HttpResult<List<CommonBean>> listHttpResult) {
                        if (listHttpResult != null) {
                            // Only code 0 with data reveals the form; any other code shows the
                            // server message and the retry view.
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
                });
    }

    /**
     * Does nothing until a road list exists. The currently displayed section name is passed so the
     * search screen can mark it.
     */
    private void openSectionSearch() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        ArrayList<CommonBean> beans = (ArrayList<CommonBean>) commonBeans;
        String selectId = tv_section.getText().toString();
        LocationSearchActivity.launch(mContext, beans, selectId, REQUEST_SEARCH);
    }

    private void showSecondRoadDialog() {
        Account account = AccountManager.getInstance().getAccount();
        if (account == null) {
            return;
        }
        // Only for accounts with orgCode "SSJJ" and secRoadStatus "1"; everyone else keeps the
        // section chosen by updateSection.
        if ("SSJJ".equals(account.orgCode) && account.secRoadStatus.equals("1")) {
            if (commonBeans == null || commonBeans.isEmpty()) {
                return;
            }
            ArrayList<CommonBean> beans = (ArrayList<CommonBean>) commonBeans;
            String selectId = tv_section.getText().toString();

            SecondRoadDialog dialog = new SecondRoadDialog(mContext, beans, selectId);
            dialog.setListener(new SecondRoadDialog.RoadSelectListener() {
                @Override
                public void onRoadSelected(CommonBean commonBean) {
                    // The selection is used only if the list contains it, and the list's own
                    // instance is stored rather than the dialog's object.
                    if (commonBeans.contains(commonBean)) {
                        section = commonBeans.get(commonBeans.indexOf(commonBean));
                        tv_section.setText(commonBean.name);
                    }
                }

                @Override
                public void onRoadSelectError(String msg) {
                    showShortToast(msg);
                }
            });
            dialog.show();
        }
    }

    /**
     * Offline it does nothing. Otherwise the address, section text and position are cleared before
     * the new fix, so a stale position cannot be submitted while it is pending; the section field
     * itself stays until the fix replaces it.
     */
    private void relocate() {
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
     * Only index 0 is checked because updateSection always inserts its id-0 entry there.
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

    /**
     * Runs only with a valid, normalised plate and a chosen section. The response code decides the
     * outcome: 0 opens the follow-up screen with the record id and the parked photo and closes
     * this one, 1 and 13 show a dialog without the reset option, and 110 shows one with it. Other
     * codes only close the progress dialog.
     */
    private void queryPlateRecord() {
        String planteNum = et_plateNum.getText().toString().trim().toUpperCase();
        if (!isPlateEdited || section == null || !PhoneUtils.isCarNo(planteNum)) {
            return;
        }

        mCollectService.queryThroughCollectCarNo(planteNum, section.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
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
                    public void onError(Throwable throwable) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<BanbreakQueryRecord> banbreakQueryRecordHttpResult) {
                        if (banbreakQueryRecordHttpResult != null) {
                            switch (banbreakQueryRecordHttpResult.code) {
                                case 0:
                                    dismissProgressDialog();
                                    AddBreakSecBanAct.start(mContext, banbreakQueryRecordHttpResult.data.id, parkedPhotoPath);
                                    finish();
                                    break;
                                case 1:
                                    dismissProgressDialog();
                                    showCollectedDialogNoCancel(banbreakQueryRecordHttpResult.data.deckCarNo, banbreakQueryRecordHttpResult.data.syleTo, 1);
                                    break;
                                case 110:
                                    dismissProgressDialog();
                                    showCollectedDialog(banbreakQueryRecordHttpResult.data.deckCarNo, banbreakQueryRecordHttpResult.data.syleTo, 110);
                                    break;
                                case 13:
                                    dismissProgressDialog();
                                    showCollectedDialogNoCancel(banbreakQueryRecordHttpResult.msg, null, 13);
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Variant whose confirm clears the form for a new entry; cancel closes the screen and
     * selecting a record opens its detail.
     */
    private void showCollectedDialog(String carNo, List<BanbreakQueryRecord.SyleTo> syleTo, int type) {
        BanBreakCollectedDialog dialog = new BanBreakCollectedDialog(mContext, carNo, syleTo, type);
        dialog.setListener(new BanBreakCollectedDialog.ActionListener() {
            @Override
            public void onConfirm() {
                resetForm();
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
     * Same dialog, but confirm does nothing, so the user can only close the screen or open a
     * record.
     */
    private void showCollectedDialogNoCancel(String carNo, List<BanbreakQueryRecord.SyleTo> syleTo, int type) {
        BanBreakCollectedDialog dialog = new BanBreakCollectedDialog(mContext, carNo, syleTo, type);
        dialog.setListener(new BanBreakCollectedDialog.ActionListener() {
            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onConfirm() {
            }

            @Override
            public void onRecordSelected(int id) {
                BanBreakDetailActivity.start(mContext, id);
            }
        });
        dialog.show();
    }

    /**
     * The checks run in order: permission, device configuration for "ZPJJ" accounts, a current
     * position, and a car type when its row is visible. The network check follows; no network
     * stops the upload, types 3 and 4 pass silently, and any other type shows a warning toast but
     * still continues.
     */
    private void submitCollect() {
        if (!AccountManager.getInstance().checkPermission(this, menuCode)) {
            return;
        }

        if (AccountManager.getInstance().getAccount() != null &&
                "ZPJJ".equals(AccountManager.getInstance().getAccount().orgCode) &&
                !AccountManager.getInstance().getAccount().checkCollect) {

            showShortToast("未配置设备编号");
            return;
        }

        if (currentLatLng == null) {
            showShortToast("请重新定位");
            return;
        }
        if (cl_car_type.getVisibility() == View.VISIBLE) {
            if (carType == null) {
                showShortToast("请选择车辆类型");
                return;
            }
        }
        switch (AppUtils.getNetworkType(mContext)) {
            case 0://无网络
                showShortToastRes(R.string.loadNetworkError);
                return;
            case 3:
            case 4:
                break;
            default:
                showShortToastRes(R.string.loadNetwork4GError);
                break;
        }

        Map<String, String> params = new HashMap<>();
        List<MultipartBean> files = new ArrayList<>();
        // The ID number, name and plate are trimmed and upper-cased the same way as in the
        // validators.
        String identNo = et_num.getText().toString().trim().toUpperCase();
        String userName = et_name.getText().toString().trim().toUpperCase();
        String carNo = et_plateNum.getText().toString().trim().toUpperCase();
        String address = et_address.getText().toString().trim();
        String addressRemark = et_addressRemark.getText().toString().trim();
        params.put("identNo", identNo);
        params.put("userName", userName);
        params.put("type", "5010");
        params.put("roadId", String.valueOf(section.id));
        // A section with id 0 exists only locally, so its name goes along as roadName.
        if (section.id == 0) {
            params.put("roadName", section.name);
        }
        if (carType != null) {
            params.put("carTypeName", carType.name);
        }
        params.put("carNo", carNo);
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

        // remarks and taketimes are comma-joined with one entry per file, in the same order as
        // files. With local plate and parked photos and two extras they hold four entries each.
        // When the plate path is a recognition URL rather than a file, it is sent as cutImageUrl
        // and taketime instead and is not in the lists.
        StringBuilder remarks = new StringBuilder();
        StringBuilder takeTimes = new StringBuilder();
        boolean needMark = false;
        File file = new File(platePhotoPath);
        if (file != null && file.isFile()) {
            files.add(new MultipartBean("files", file));
            needMark = true;
            remarks.append(getString(R.string.platePhoto));
            takeTimes.append(plateCurrentTime);
        } else {
            params.put("cutImageUrl", platePhotoPath);
            params.put("taketime", plateCurrentTime);
        }
        file = new File(parkedPhotoPath);
        if (file != null && file.isFile()) {
            files.add(new MultipartBean("files", file));
            if (needMark) {
                remarks.append(",");
                takeTimes.append(",");
            }
            remarks.append(getString(R.string.ban_break_photo));
            takeTimes.append(parkedCurrentTime);
        }

        // Extras are added in list order, which is newest first, and each one's time comes from
        // the same index of the parallel list.
        if (!morePhotos.isEmpty()) {
            for (int i = 0; i < morePhotos.size(); i++) {
                file = new File(morePhotos.get(i));
                if (file != null && file.isFile()) {
                    files.add(new MultipartBean("files", file));
                    remarks.append(",");
                    remarks.append(getString(R.string.parkedMorePhoto));
                    takeTimes.append(",");
                    takeTimes.append(morePhotoTakeTimes.get(i));
                }
            }
        }
        params.put("remarks", remarks.toString());
        params.put("taketimes", takeTimes.toString());

        // In manual mode the picked position is saved as the last location, which manual mode
        // restores through updateHandleState.
        if (!isLocationHandled()) {
            LocationAddress ad = new LocationAddress(
                    currentLatLng.latitude,
                    currentLatLng.longitude,
                    section.name,
                    address);
            SharedPrefsUtil.saveLocationAddress(mContext, ad, "location_address_ban_break");
        }
        // The dialog hands onUpload the params and files already converted into request bodies and
        // multipart parts.
        new MapUploadDialog(mContext, params, files) {
            @Override
            protected void onUpload(MapUploadDialog dialog, Map<String, RequestBody> params, List<MultipartBody.Part> files) {

                collectUploadService.saveThroughCollect(params, files)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<BanbreakCollect>>() {
                            @Override
                            public void onCompleted() {
                                dialog.cancel();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                dialog.cancel();
                                Logger.error(throwable);
                                showShortToastRes(R.string.commitError);
                            }

                            @Override
                            public void onNext(HttpResult<BanbreakCollect> banbreakBanResultHttpResult) {
                                if (banbreakBanResultHttpResult != null) {
                                    // Code 0 broadcasts the two success actions and resets the
                                    // form for the next record. Code 110 opens the follow-up
                                    // screen with the returned id and closes this one. Any other
                                    // code only shows the server message.
                                    switch (banbreakBanResultHttpResult.code) {
                                        case 0:
                                            dialog.cancel();
                                            showShortToastRes(R.string.commitSuccess);
                                            sendBroadcast(new Intent("COLLECTION_SUCEESS"));
                                            sendBroadcast(new Intent("BANBREAK_COLLECTED"));
                                            resetForm();
                                            break;
                                        case 110:
                                            dialog.cancel();
                                            AddBreakSecBanAct.start(mContext, banbreakBanResultHttpResult.data.id, parkedPhotoPath);
                                            showShortToast(banbreakBanResultHttpResult.msg);
                                            finish();
                                            break;
                                        default:
                                            showShortToast(banbreakBanResultHttpResult.msg);
                                            break;
                                    }
                                }
                            }
                        });
            }
        }.show();
    }

    /**
     * Clears everything specific to one record: inputs, photos, colour, car type and history
     * counts. Clearing the plate text goes through the debounced watcher, which later sets
     * isPlateEdited to false. The location is cleared only in automatic mode, so a manual position
     * carries over to the next record.
     */
    private void resetForm() {
        et_name.setText("");
        et_num.setText("");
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

        // A list that is empty or starts with an id-0 entry is dropped and reloaded; for example,
        // [id 0, real roads...] is cleared completely. A list of real sections is kept, with only
        // its isSelect marks reset.
        if (hasNoRealSection()) {
            commonBeans.clear();
        } else {
            for (CommonBean bean : commonBeans) {
                bean.isSelect = false;
            }
        }
        clearLocation();
        // Checked again after clearing, so any cleared list, now empty, triggers a fresh request,
        // or the error view when offline.
        if (hasNoRealSection()) {
            if (checkNetworkAvailable()) {
                showProgressDialog();
                requestRoadList();
            } else {
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
        setCarHistoryCount("0");
        setCardHistoryCount("0");
        carType = null;
        tv_car_type.setText("请选择车辆类型");
    }

    /**
     * Only in automatic mode. Nulling mapLocation makes updateSection wait until the new fix
     * supplies a street.
     */
    private void clearLocation() {
        if (isLocationHandled()) {
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            mapLocation = null;
            locationService.startLocation();
        }
    }

    /**
     * True when no server section can be selected: no list, an empty list, or a list led by an
     * id-0 entry.
     */
    private boolean hasNoRealSection() {
        return commonBeans == null || commonBeans.isEmpty() || commonBeans.get(0).id == 0;
    }

    /**
     * Sends the photo as form field "file" and gives up after eight seconds with a toast. A reply
     * with code 0 and a cutImageUrl replaces the plate photo path with that URL and fills in the
     * plate number, colour and image, as the plate scan does.
     */
    private void uploadPlatePhoto(String filePath) {
        if (filePath == null) {
            return;
        }
        final File file = new File(filePath);
        if (!file.isFile() || !file.exists()) {
            return;
        }
        String keyFile = "file";
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData(keyFile, file.getName(), body);
        // The extra part is sent with a null media type.
        RequestBody key = RequestBody.create(null, "1");

        service.identifyImage(key, part)
                .timeout(8L, TimeUnit.SECONDS)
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
                    public void onError(Throwable throwable) {
                        dismissProgressDialog();
                        Logger.error(throwable);
                        showShortToastRes(R.string.uploadTimeout);
                    }

                    @Override
                    public void onNext(HttpResult<IdentifyResult> idCardNoHttpResult) {
                        if (idCardNoHttpResult != null) {
                            if (idCardNoHttpResult.code == 0 && idCardNoHttpResult.data != null) {
                                IdentifyResult data = idCardNoHttpResult.data;
                                if (data != null && data.cutImageUrl != null) {
                                    platePhotoPath = data.cutImageUrl;
                                    plateCurrentTime = DateUtils.getCurrentDateTime();
                                    et_plateNum.setText(data.carNo);
                                    carColor = data.color;
                                    et_plateNum.setSelection(et_plateNum.getText().length());
                                    tv_plate.setVisibility(View.GONE);
                                    iv_plate.setVisibility(View.VISIBLE);
                                    Glide.with(mContext)
                                            .load(platePhotoPath)
                                            .fitCenter()
                                            .override(imageWidth, imageWidth)
                                            .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                                            .into(iv_plate);
                                    updateConfirmState();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The preference defaults to true, so a fresh install uses automatic location.
     */
    private boolean isLocationHandled() {
        return (boolean) SharedPrefsUtil.getValue(mContext, "location_handle_ban_break", true);
    }

    /**
     * The manual-location button is enabled and shown in the active colour only in manual mode,
     * and the menu icon shows which mode is on.
     */
    private void updateHandleState(boolean isHandled) {
        tv_handle.setEnabled(!isHandled);
        if (tv_handle.isEnabled()) {
            tv_handle.setTextColor(getColorCompat(R.color.color_3396FC));
        } else {
            tv_handle.setTextColor(getColorCompat(R.color.color_999999));
        }
        if (!isHandled) {
            applyLocationAddress(SharedPrefsUtil.getLocationAddress(mContext, "location_address_ban_break"));
        }

        Drawable drawable;
        if (isHandled) {
            drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_on);
        } else {
            drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_off);
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_menu.setCompoundDrawables(null, null, drawable, null);
        tv_menu.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.size_05dp));
        tv_menu.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Any pending count request is cancelled first, so a slow reply for an old plate cannot
     * overwrite the count for the current one. Errors are ignored and leave the previous count
     * shown.
     */
    private void queryCarCount() {
        String carNo = et_plateNum.getText().toString().trim().toUpperCase();
        cancelCarCountSubscription();
        countCarSubscription = mCollectService.countCollect(carNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onNext(HttpResult<String> result) {
                        if (result != null) {
                            // Only code 0 with non-empty data updates the label; for example, data
                            // "5" shows the label prefix followed by 5.
                            if (result.code == 0 && !TextUtils.isEmpty(result.data)) {
                                setCarHistoryCount(result.data);
                            }
                        }
                    }

                    @Override
                    public void onStart() {

                    }
                });
    }

    /**
     * Same pattern as queryCarCount, for the ID number: earlier requests are cancelled, errors are
     * ignored, and the label changes only on code 0 with data.
     */
    private void queryCardCount() {
        String idNo = et_num.getText().toString().trim().toUpperCase();
        cancelCardCountSubscription();
        countCardSubscription = mCollectService.countIdentNo(idNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onNext(HttpResult<String> result) {
                        if (result != null) {
                            if (result != null && result.code == 0 && !TextUtils.isEmpty(result.data)) {
                                setCardHistoryCount(result.data);
                            }
                        }
                    }

                    @Override
                    public void onStart() {

                    }
                });
    }

    /**
     * These cancel helpers accept a null or already finished subscription, so onDestroy and the
     * query methods can call them at any time.
     */
    private void cancelCarCountSubscription() {
        if (countCarSubscription != null && !countCarSubscription.isUnsubscribed()) {
            countCarSubscription.unsubscribe();
        }
    }

    private void cancelCardCountSubscription() {
        if (countCardSubscription != null && !countCardSubscription.isUnsubscribed()) {
            countCardSubscription.unsubscribe();
        }
    }

    /**
     * The label is the fixed prefix followed by the count text exactly as the server returned it;
     * resetForm passes "0".
     */
    private void setCarHistoryCount(String count) {
        tv_car_history.setText(getHistoryLabel() + count);
    }

    private void setCardHistoryCount(String count) {
        tv_num_history.setText(getHistoryLabel() + count);
    }

    private String getHistoryLabel() {
        return "历史";
    }
}
