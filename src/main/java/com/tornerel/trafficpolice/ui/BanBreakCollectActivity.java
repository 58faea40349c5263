/*
 * Runs a single-screen form for recording a traffic violation. The user supplies a violation
 * photo, a plate photo or plate scan, optional extra photos, a plate number, an address and a road
 * section, and the whole set is uploaded as one multipart request. Location comes either from a
 * one-shot location client or from a saved manual address, switched by the "location_handle_ban"
 * preference. The server road list is matched against the located street, and a local entry with
 * id 0 is inserted at index 0 when no road matches. Input changes call refreshConfirmButton to
 * gate submission, and plate or section changes trigger a server lookup that can redirect to
 * another screen or show existing records.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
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
import com.tornerel.trafficpolice.ui.cartypezhangpu.CarTypeSearchActivity;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ToastUtil;
import com.tornerel.trafficpolice.widget.carkeyboard.CarKeyBordLayout;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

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

@PageConfig(priority = R.layout.activity_parkedcollect, order = R.layout.base_actionbar)
public class BanBreakCollectActivity extends BaseToolbarActivity {

    /**
     * Cap on extra photos: once morePhotos holds 30 entries the add tile rl_photos is hidden, and
     * it is shown again when a deletion drops the count below 30.
     */
    private static final int MAX_PHOTOS = 30;
    /**
     * The request codes below route results in onActivityResult: plate scan, manual location,
     * plain plate photo, car type, road search, violation photo and extra photo each use their own
     * code.
     */
    private static final int REQUESTCODE_PLATE = 3;
    private static final int REQUESTCODE_HANDLE = 5;
    private static final int REQUESTCODE_PLATE_NEW = 6;
    private static final int REQUESTCODE_CAR_NUM = 7;
    public static final int REQUEST_CAR_TYPE = 8;
    public static final int REQUEST_SEARCH = 4;
    public static final int REQUEST_PHOTO = 1;
    public static final int REQUEST_PHOTO_MORE = 2;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption
    private TextView tv_tag, tv_title;
    private IllegalParkApi mCollectService;
    private AccidentService service;
    @FieldOption
    private LoadingView mLoadingView;
    /**
     * Kept so loadRoads can cancel an earlier road request before starting a new one, and so
     * onDestroy can cancel it.
     */
    private Subscription roadSubscription;
    private LocationHelper locationService;

    private IllegalCollectApi collectUploadService;


    /**
     * Local path of the main violation photo; null means none has been taken, and submission
     * requires it.
     */
    private String parkedPhotoPath;
    /**
     * Passed to AccountManager.checkPermission before every upload.
     */
    private String menuCode;
    private String listCode;
    /**
     * Street name from the latest location fix or manual address; matchSection compares it for
     * exact equality with road names.
     */
    private String mapLocation;

    @FieldOption
    private EditText et_address, et_plateNum, et_addressRemark;
    @FieldOption
    private TextView tv_handle;
    @FieldOption(required = true)
    private TextView tv_menu, tv_section;
    @FieldOption(required = true)
    private ImageView iv_parked;
    @FieldOption(required = true)
    private TextView tv_accident, tv_plate;
    @FieldOption(required = true)
    private View tv_confirm;
    @FieldOption
    private ConstraintLayout cl_car_type;
    @FieldOption(required = true)
    private TextView tv_car_type;
    @FieldOption(required = true)
    private TextView tv_scanPlate;
    /**
     * Road list returned by the server. Index 0 may hold a locally created entry with id 0, and
     * removeNewSection and isSectionListEmptyOrNew only look at that position.
     */
    private List<CommonBean> commonBeans;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private ImageView iv_plate;
    @FieldOption(required = true)
    private View rl_photos;

    /**
     * Parallel lists, newest first: the path at index i was taken at the time at index i, so
     * additions and removals must touch both lists at the same index.
     */
    private ArrayList<String> morePhotos = new ArrayList<>();
    private ArrayList<String> morePhotoTakeTimes = new ArrayList<>();
    @FieldOption
    private GridLayout gl_photos;
    @FieldOption
    private ScrollView sv_root;
    @FieldOption
    private CarKeyBordLayout cl_car_palate_keyboard;
    /**
     * Currently selected road; it must be non-null for the confirm button to enable and for the
     * plate lookup to run.
     */
    private CommonBean section;
    /**
     * Stays null until a fix or a manual address arrives; commitCollect refuses to submit while it
     * is null.
     */
    private LatLng currentLatLng;
    /**
     * Bottom edge of the visible window frame at the last layout pass, used to resize the root
     * only when that edge moves.
     */
    private int mLastHeight;
    /**
     * Either a local file path or, after server recognition, a remote image URL; commitCollect
     * tells the two apart by checking whether the path is an existing file.
     */
    private String platePhotoPath;
    private String plateCurrentTime;
    private String parkedCurrentTime;
    /**
     * isPlateEdited comes from the debounced plate-format check, and isAddressEdited from the
     * address text watcher; both feed refreshConfirmButton.
     */
    private boolean isPlateEdited, isAddressEdited;
    /**
     * Plate color reported by recognition; it is sent only when non-null and is cleared whenever
     * the plate photo is removed.
     */
    private String carColor;
    /**
     * Only required when the car type row is visible, which depends on the account's orgCode.
     */
    private CommonBean carType;
    private int imageWidth;
    private int imgCornner;

    /**
     * Sent to the server as "0" after an automatic fix and "1" after a manual address is applied.
     */
    private int isManualPos;
    private String title = "";
    private Subscription clickSubscription;


    /**
     * Puts the page title, list code and menu code into the intent extras that initData reads
     * back.
     */
    public static void start(Context context, String name, String listCode, String menuCode) {
        Intent intent = new Intent(context, BanBreakCollectActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("listCode", listCode);
        intent.putExtra("menuCode", menuCode);
        context.startActivity(intent);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        // imageWidth is the square size thumbnails are scaled to, and imgCornner is the corner
        // radius passed to the rounded-corner transform.
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        // Uploads go through a service built with createUpload, while queries and recognition use
        // services built with create.
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);

        service = HttpFactory.getInstance(app).create(AccidentService.class);


        // The client is configured for a single fix, so startLocation is called again each time a
        // fresh position is needed: at startup, on retry, on resetLocation and in
        // resetAddressIfManual.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        menuCode = getIntent().getStringExtra("menuCode");
    }

    @Override
    protected void bindViews(View root) {
        // The menu icon is hidden; tv_menu serves instead as the toggle between automatic and
        // manual location.
        iv_menu.setVisibility(View.GONE);
        iv_menu.setImageResource(R.mipmap.ic_list);
        tv_title.setText(title);
        tv_menu.setText(R.string.collect_location);
        tv_menu.setTextColor(ContextCompat.getColor(this, R.color.white));
        tv_menu.setTextSize(13);
        // Fits the content area above the soft keyboard. When the bottom of the visible frame
        // changes, the root height becomes that bottom minus the root's top. For example, a bottom
        // moving from 1920 to 1100 with the root top at 200 gives a height of 900. Comparing
        // against mLastHeight stops each layout pass from setting the same params again, which
        // would schedule yet another layout.
        final View activityRootView = getWindow().getDecorView();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                if (mLastHeight != r.bottom) {
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams params = root.getLayoutParams();
                    params.height = r.bottom - root.getTop();
                    root.setLayoutParams(params);
                }
            }
        });
        // Clicks on tv_handle pass through throttleFirst with a one-second window, so a rapid
        // double tap opens the manual location screen only once.
        ViewClickSource clickSource = new ViewClickSource();
        clickSource.bind(tv_handle);
        clickSubscription = Observable.create(clickSource)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        a((View) o);
                    }

                    public void a(View caseView) {
                        int viewId = caseView.getId();
                        switch (viewId) {
                            case R.id.tv_handle:
                                HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
                                break;
                        }
                    }
                });
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The grid has two leading child views before the extra photos, so subtracting 2
                // gives the extra-photo index. Adding one for each main photo that is present
                // turns it into an index in the combined list. Example: position 3 with both main
                // photos gives 1 + 2 = 3, and the list [parked, plate, more0, more1] opens at
                // more1.
                int index = position - 2;//减去头部两个元素
                ArrayList<String> data = new ArrayList<>();
                if (parkedPhotoPath != null) {
                    data.add(parkedPhotoPath);
                    index++;
                }
                if (platePhotoPath != null) {
                    data.add(platePhotoPath);
                    index++;
                }
                data.addAll(morePhotos);
                PhotoPreviewActivity.launchFromContext(mContext, data, index);
            }
        });
        initPlateKeyboard();
        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
        EditTextChangeSource textChangeSource = new EditTextChangeSource();
        textChangeSource.bind(et_plateNum);
        // debounce holds plate validation until typing pauses for one second and delivers it on
        // the main thread, so the record lookup is not sent for every keystroke.
        Observable.create(textChangeSource)
                .debounce(1L, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        a((String) o);
                    }

                    public void a(String charSequence) {
                        // The plate counts as valid only when the trimmed, upper-cased text passes
                        // PhoneUtils.isCarNo; the selected state styles the field to match.
                        isPlateEdited = PhoneUtils.isCarNo(charSequence.toString().trim().toUpperCase());
                        et_plateNum.setSelected(isPlateEdited);
                        refreshConfirmButton();
                        // This call returns early unless a section is also chosen, so typing a
                        // plate before a road is picked sends no request.
                        queryBanBreakRecord();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {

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
                // Whitespace-only text does not count as an address.
                isAddressEdited = !TextUtils.isEmpty(s.toString().trim());
                et_address.setSelected(isAddressEdited);
                refreshConfirmButton();
            }
        });
        // The car type row appears only for accounts whose orgCode is "ZPJJ"; commitCollect then
        // refuses to submit until a type is chosen.
        if (AccountManager.getInstance().getAccount() != null && AccountManager.getInstance().getAccount().orgCode.equals("ZPJJ")) {
            cl_car_type.setVisibility(View.VISIBLE);
        } else {
            cl_car_type.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.banBreakCollect);
        tv_tag.setText(R.string.banBreakPhoto);
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A fix that arrives after the activity starts finishing is ignored.
                if (isFinishing()) return;
                // Dismisses the progress dialog that resetLocation shows before it asks for a fix.
                dismissProgressDialog();
                if (aMapLocation == null) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }
                // A non-zero error code means the fix failed, so the previous address and
                // coordinates stay in place.
                if (aMapLocation.getErrorCode() != 0) {
                    showShortToastRes(R.string.refreshLocationError);
                } else {
                    // A successful fix fills the coordinates, street and address, then tries to
                    // match the street to a road and marks the position as automatic.
                    currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    mapLocation = LocationHelper.getStreet(aMapLocation);
                    et_address.setText(LocationHelper.getAddress(aMapLocation));
                    et_address.setSelection(et_address.getText().length());
                    matchSection();
                    refreshConfirmButton();
                    isManualPos = 0;
                }
            }
        });

        // The preference defaults to true, meaning automatic location; false applies the saved
        // manual address at startup.
        updateLocationHandleUi(((Boolean) SharedPrefsUtil.getValue(mContext, "location_handle_ban", true)).booleanValue());

        // Retry repeats both startup requests, the road list and a location fix, since either one
        // may have failed.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadRoads();
                    locationService.startLocation();
                }
            }
        });
        // The road list and the location fix run in parallel; matchSection is called when each
        // completes, and only the second call finds both inputs ready.
        if (checkNetworkAvailable()) {
            loadRoads();
            locationService.startLocation();
        } else {
            mLoadingView.showError();
        }

    }

    /**
     * 自动根据位置进行匹配，选择路段名称
     */
    private void matchSection() {
        // Returns early until both the road list and a street name exist.
        if (commonBeans == null || TextUtils.isEmpty(mapLocation)) return;
        CommonBean existed = null;
        for (CommonBean commonBean : commonBeans) {
            if (mapLocation.equals(commonBean.name)) {
                existed = commonBean;
                break;
            }
        }
        // On an exact name match the existing road becomes the section, the second-road dialog may
        // open, and the plate lookup is retried with the new section.
        if (existed != null) {
            section = existed;
            tv_section.setText(existed.name);
            showSecondRoadDialog();
            queryBanBreakRecord();
        } else {
            // With no match, a local entry with id 0 named after the street is put at the head of
            // the list and selected. commitCollect later sends its name as roadName, and
            // removeNewSection drops it again before the next relocation.
            CommonBean newAdded = new CommonBean();
            newAdded.id = 0L;//ID为0表示定位得到的新路段
            newAdded.name = mapLocation;
            commonBeans.add(0, newAdded);
            section = newAdded;
            tv_section.setText(newAdded.name);
            showSecondRoadDialog();
        }
    }


    /**
     * Routes every clickable view of the form; photo views open previews, and the text buttons
     * start the matching capture or search screens.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        int index;
        switch (viewId) {
            case R.id.rl_photos:
                CameraActivity.start(mContext, REQUEST_PHOTO_MORE);
                break;
            // Opens the preview at the main photo, with the list ordered main, plate, then extras,
            // the same order the grid click handler uses.
            case R.id.iv_parked:
                ArrayList<String> list;
                if (parkedPhotoPath != null) {
                    list = new ArrayList<>(morePhotos.size() + 2);
                    list.add(parkedPhotoPath);
                    if (platePhotoPath != null) {
                        list.add(platePhotoPath);
                    }
                    if (!morePhotos.isEmpty()) {
                        list.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromContext(mContext, list, 0);
                }
                break;
            case R.id.iv_plate:
                // The plate photo sits at index 1 when a main photo precedes it, otherwise at 0.
                if (platePhotoPath != null) {
                    list = new ArrayList<>(morePhotos.size() + 2);
                    index = 0;
                    if (parkedPhotoPath != null) {
                        list.add(parkedPhotoPath);
                        index = 1;
                    }
                    list.add(platePhotoPath);
                    if (!morePhotos.isEmpty()) {
                        list.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromContext(mContext, list, index);
                }
                break;
            case R.id.tv_menu:
                // Flips the stored mode. Turning automatic mode on clears the address and
                // re-locates, while turning it off makes updateLocationHandleUi apply the saved
                // manual address.
                boolean newLocationHandle = !(Boolean) SharedPrefsUtil.getValue(mContext, "location_handle_ban", true);
                SharedPrefsUtil.putValue(mContext, "location_handle_ban", newLocationHandle);
                updateLocationHandleUi(newLocationHandle);
                if (newLocationHandle) {
                    resetLocation();
                }
                break;
            case R.id.tv_plate:
                CameraActivity.start(mContext, REQUESTCODE_PLATE_NEW);
                break;
            case R.id.iv_return:
                // The screen closes at once only when no plate text and neither main photo exist;
                // otherwise a confirmation dialog asks first.
                if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath) && TextUtils.isEmpty(parkedPhotoPath)) {
                    finish();
                } else {
                    showEntryBackDialog();
                }
                break;
            case R.id.tv_accident:
                CameraActivity.start(mContext, REQUEST_PHOTO);
                break;
            case R.id.tv_confirm:
                // Re-evaluates the inputs before submitting and returns whether they are complete,
                // so a stale enabled state cannot start an upload.
                if (refreshConfirmButton()) {
                    commitCollect();
                }
                break;
            case R.id.tv_scanPlate:
                // The scan result comes back under REQUESTCODE_PLATE with the recognized plate,
                // its color and the photo path.
                ScanActivity.start(mContext, 1, false, REQUESTCODE_PLATE);
                break;
            case R.id.tv_section:
                openSectionSearch();
                break;
            case R.id.tv_car_type:
                CarTypeSearchActivity.start(mContext, REQUEST_CAR_TYPE);
                break;
        }
    }


    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    /**
     * 给予删除广播，移除对应的图片
     */
    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String filePath = intent.getStringExtra("photoPath");
            if (filePath == null) return;
            // Removing the plate photo also clears carColor, because the color came from
            // recognizing that photo.
            if (filePath.equals(platePhotoPath)) {
                platePhotoPath = null;
                plateCurrentTime = null;
                tv_plate.setVisibility(View.VISIBLE);
                iv_plate.setImageDrawable(null);
                iv_plate.setVisibility(View.GONE);
                carColor = null;
                refreshConfirmButton();
            } else if (filePath.equals(parkedPhotoPath)) {
                parkedPhotoPath = null;
                parkedCurrentTime = null;
                tv_accident.setVisibility(View.VISIBLE);
                iv_parked.setImageDrawable(null);
                iv_parked.setVisibility(View.GONE);
                refreshConfirmButton();
            } else {
                // Removes the matching extra photo from both parallel lists at the same index,
                // then removes the grid child at i + 2 to skip the two leading children. The bound
                // check keeps the removal off the grid's final child.
                for (int i = morePhotos.size() - 1; i >= 0; i--) {
                    if (filePath.equals(morePhotos.get(i))) {
                        morePhotos.remove(i);
                        morePhotoTakeTimes.remove(i);
                        if (i + 2 < gl_photos.getChildCount() - 1) {//根据集合中的位置知道要移除的图片的View位置，+2是需要跳过前面两个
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
        // Cancelled captures and results without data change nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String filePath;
            switch (requestCode) {
                // A plain camera plate photo sets only the photo and its time; the plate text and
                // color stay as they were.
                case REQUESTCODE_PLATE_NEW:
                    platePhotoPath = data.getStringExtra("photoPath");
                    // The time recorded is when the result arrives, not when the file was written.
                    plateCurrentTime = DateUtils.getCurrentDateTime();
                    tv_plate.setVisibility(View.GONE);
                    iv_plate.setVisibility(View.VISIBLE);
                    // The thumbnail is scaled to an imageWidth square, center-cropped, then given
                    // rounded corners; the other thumbnails use the same pipeline.
                    Glide.with(mContext)
                            .load(platePhotoPath)
                            .fitCenter()
                            .override(imageWidth, imageWidth)
                            .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner))
                            .into(iv_plate);
                    refreshConfirmButton();
                    break;
                case REQUEST_PHOTO:
                    filePath = data.getStringExtra("photoPath");
                    if (filePath == null) return;
                    parkedPhotoPath = filePath;
                    parkedCurrentTime = DateUtils.getCurrentDateTime();
                    tv_accident.setVisibility(View.GONE);
                    iv_parked.setVisibility(View.VISIBLE);
                    Glide.with(mContext)
                            .load(parkedPhotoPath)
                            .fitCenter()
                            .override(imageWidth, imageWidth)
                            .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner))
                            .into(iv_parked);
                    refreshConfirmButton();
                    // When online, the main photo is also sent for plate recognition; on success
                    // that replaces the plate photo with the server's cut image URL and fills the
                    // plate text.
                    if (AppUtils.isNetworkAvailable((Context) mContext)) {
                        uploadPlateImage(parkedPhotoPath);
                    }
                    break;
                case REQUEST_CAR_TYPE:
                    CommonBean commonBean = (CommonBean) data.getSerializableExtra("commonBean");
                    if (commonBean == null) {
                        return;
                    }
                    carType = commonBean;
                    tv_car_type.setText(commonBean.name);
                    break;
                case REQUEST_PHOTO_MORE:
                    filePath = data.getStringExtra("photoPath");
                    if (filePath == null) return;
                    // New extra photos go to the front of both lists and to grid index 2, so list
                    // index i keeps matching grid child i + 2.
                    morePhotos.add(0, filePath);
                    morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());
                    View morePhotoView = mInflater.inflate(R.layout.public_morephoto_collect, null);
                    ImageView iv_more = morePhotoView.findViewById(R.id.iv_more);
                    Glide.with(mContext)
                            .load(filePath)
                            .fitCenter()
                            .override(imageWidth, imageWidth)
                            .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner))
                            .into(iv_more);
                    gl_photos.addViewAtIndexTwo(morePhotoView);
                    // The add tile is hidden once the cap is reached.
                    rl_photos.setVisibility(morePhotos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);

                    break;
                case REQUEST_SEARCH:
                    // A road picked from search becomes the section, and the plate lookup is
                    // retried with it.
                    CommonBean resBean = (CommonBean) data.getSerializableExtra("commonBean");
                    if (resBean == null) return;
                    section = resBean;
                    tv_section.setText(resBean.name);
                    refreshConfirmButton();
                    queryBanBreakRecord();
                    break;
                case REQUESTCODE_PLATE:
                    IdentifyResult identifyResult = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                    platePhotoPath = data.getStringExtra("photoPath");
                    plateCurrentTime = DateUtils.getCurrentDateTime();
                    // Only a plate that passes the format check is filled in; otherwise the field
                    // is cleared and a toast is shown, but the photo and color are still kept.
                    if (PhoneUtils.isCarNo(identifyResult.carNo)) {
                        et_plateNum.setText(identifyResult.carNo);
                        et_plateNum.setSelection(et_plateNum.getText().length());
                    } else {
                        et_plateNum.setText("");
                        ToastUtil.show(mContext);//车牌不符合规范
                    }
                    carColor = identifyResult.color;
                    Logger.log("carColor " + identifyResult.color);
                    tv_plate.setVisibility(View.GONE);
                    iv_plate.setVisibility(View.VISIBLE);
                    Glide.with(mContext)
                            .load(platePhotoPath)
                            .fitCenter()
                            .override(imageWidth, imageWidth)
                            .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner))
                            .into(iv_plate);
                    refreshConfirmButton();
                    break;
                case REQUESTCODE_HANDLE:
                    // Applies the manually chosen address and marks the position as manual.
                    LocationAddress address = (LocationAddress) data.getSerializableExtra("locationAddress");
                    applyLocationAddress(address);
                    isManualPos = 1;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the plate keyboard; only a second press leaves, and that press still
        // asks for confirmation when data has been entered.
        if (cl_car_palate_keyboard.getVisibility() == View.VISIBLE) {
            cl_car_palate_keyboard.setVisibility(View.GONE);
            return;
        }
        if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath) && TextUtils.isEmpty(parkedPhotoPath)) {
            super.onBackPressed();
        } else {
            showEntryBackDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the location client and cancels the stored road and click subscriptions before
        // the base class tears down.
        locationService.destroy();
        if (roadSubscription != null) roadSubscription.unsubscribe();
        if (clickSubscription != null) {
            clickSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Binds the custom plate keyboard to the field and stops the system keyboard from opening on
     * focus. This uses the public method on API 21 and above and reflection below it, where a
     * failure is ignored and the system keyboard may still appear.
     */
    private void initPlateKeyboard() {
        cl_car_palate_keyboard.bindEditText((ClearEditText) et_plateNum);
        if (Build.VERSION.SDK_INT >= 21) {
            et_plateNum.setShowSoftInputOnFocus(false);
        } else {
            try {
                Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(et_plateNum, false);
            } catch (Exception e) {
                // Ignore
            }
        }
        et_plateNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus shows the plate keyboard and hides any system keyboard that is already
                // open; losing focus hides the plate keyboard.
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
     * Ignores a null address. The old head entry with id 0 is removed first, so matching against
     * the new section name cannot keep a placeholder built from a previous street.
     */
    private void applyLocationAddress(LocationAddress address) {
        if (address == null) return;
        removeNewSection();
        currentLatLng = address.latLng.toGaodeLatLng();
        mapLocation = address.section;
        et_address.setText(address.address);
        et_address.setSelection(et_address.getText().length());
        matchSection();
        refreshConfirmButton();
        isManualPos = 1;
    }

    private boolean refreshConfirmButton() {
        // All five inputs are required. For example, a valid plate, an address and both photos
        // with no section still leave the button disabled. The result is returned so callers can
        // gate on it.
        boolean enabled = isPlateEdited && isAddressEdited && platePhotoPath != null && parkedPhotoPath != null && section != null;
        tv_confirm.setEnabled(enabled);
        return enabled;
    }


    private void loadRoads() {
        // Cancels a road request still in flight so two responses cannot both overwrite
        // commonBeans.
        if (roadSubscription != null) roadSubscription.unsubscribe();
        roadSubscription = mCollectService.getRoadList()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
                    @Override
                    public void onNext(HttpResult<List<CommonBean>> listHttpResult) {
                        a(listHttpResult);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        mLoadingView.showError();
                    }

                    public void a(HttpResult<List<CommonBean>> k) {
                        dismissProgressDialog();
                        if (k != null) {
                            // Only code 0 with a non-null list shows the form, stores the roads
                            // and tries the street match; any other response shows the error view,
                            // with the server message when there is one.
                            if (k.code == 0 && k.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                commonBeans = k.data;
                                matchSection();
                            } else {
                                mLoadingView.showError();
                                showShortToast(k.msg);
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    private void openSectionSearch() {
        // Opens search only when roads exist, passing the list and the current section name; the
        // pick returns under REQUEST_SEARCH.
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        ArrayList<CommonBean> arrayList = (ArrayList<CommonBean>) commonBeans;
        String sectionName = tv_section.getText().toString();
        LocationSearchActivity.launch(mContext, arrayList, sectionName, BanBreakCollectActivity.REQUEST_SEARCH);
    }

    private void showSecondRoadDialog() {
        Account account = AccountManager.getInstance().getAccount();
        if (account == null) return;
        // The second-road dialog opens only for accounts whose orgCode is "SSJJ" and whose
        // secRoadStatus is "1", and only when roads are loaded.
        if ("SSJJ".equals(account.orgCode) && account.secRoadStatus.equals("1")) {
            if (commonBeans == null || commonBeans.isEmpty()) {
                return;
            }
            ArrayList<CommonBean> arrayList = (ArrayList<CommonBean>) commonBeans;
            String sectionName = tv_section.getText().toString();
            SecondRoadDialog secondRoadDialog = new SecondRoadDialog(mContext, arrayList, sectionName);
            secondRoadDialog.setListener(new SecondRoadDialog.RoadSelectListener() {
                @Override
                public void onRoadSelected(CommonBean commonBean) {
                    // A selection is accepted only when it is found in commonBeans, and the
                    // section becomes the list element at that position.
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
            secondRoadDialog.show();
        }
    }

    private void resetLocation() {
        // Without a network nothing is cleared. Otherwise the local road entry is dropped, the
        // address and section text are blanked (the watcher then disables submission) and a fresh
        // fix is requested.
        if (checkNetworkAvailable()) {
            removeNewSection();
            showProgressDialog();
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            locationService.startLocation();
            refreshConfirmButton();
        }
    }

    private void removeNewSection() {
        // Removes the head entry only when its id is 0, the marker matchSection gives to locally
        // created roads.
        if (commonBeans == null || commonBeans.isEmpty()) return;
        CommonBean commonBean = commonBeans.get(0);
        if (commonBean.id == 0) {//移除最新的定位到的路段信息
            Logger.log("remove new...");
            commonBeans.remove(0);
        }
    }

    private void showEntryBackDialog() {
        EntryBackDialog dialog = new EntryBackDialog(mContext);
        // Confirming discards the entered data by finishing the activity.
        dialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog entryBackDialog) {
                entryBackDialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 查询是否存在逃逸车辆记录
     */
    private void queryBanBreakRecord() {
        // The lookup needs a valid upper-cased plate and a selected section; otherwise it returns
        // without a request.
        String plate = et_plateNum.getText().toString().trim().toUpperCase();
        if (!isPlateEdited || section == null || !PhoneUtils.isCarNo(plate)) {
            return;
        }
        // section.id is 0 when the section is the locally created entry.
        mCollectService.queryThroughCarNo(plate, section.id)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<BanbreakQueryRecord>>() {
                    @Override
                    public void onNext(HttpResult<BanbreakQueryRecord> httpResult) {
                        a(httpResult);
                    }

                    // The progress dialog opens when the request subscribes and closes on
                    // completion or error.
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

                    public void a(HttpResult<BanbreakQueryRecord> httpResult) {
                        if (httpResult != null) {
                            // Code 0 opens the follow-up screen with the record id and the main
                            // photo, then closes this form. Codes 1 and 13 show the result dialog,
                            // with code 13 passing the server message and no list. Code 110 shows
                            // the collected dialog. Other codes are ignored.
                            switch (httpResult.code) {
                                case 0:
                                    dismissProgressDialog();
                                    BanBreakCollect2Activity.start(mContext, httpResult.data.id, parkedPhotoPath);
                                    finish();
                                    break;
                                case 1:
                                    dismissProgressDialog();
                                    showQueryResultDialog(httpResult.data.deckCarNo, httpResult.data.syleTo, 1);
                                    break;
                                case 110:
                                    dismissProgressDialog();
                                    showCollectedDialog(httpResult.data.deckCarNo, httpResult.data.syleTo, 110);
                                    break;
                                case 13:
                                    dismissProgressDialog();
                                    showQueryResultDialog(httpResult.msg, null, 13);
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * In this dialog, confirming clears the form for a new entry, cancelling closes the screen,
     * and choosing a record opens its details.
     */
    private void showCollectedDialog(String deckCarNo, List<BanbreakQueryRecord.SyleTo> syleTo, int code) {
        BanBreakCollectedDialog dialog = new BanBreakCollectedDialog(mContext, deckCarNo, syleTo, code);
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
     * Same dialog as showCollectedDialog, except that confirming does nothing.
     */
    private void showQueryResultDialog(String deckCarNo, List<BanbreakQueryRecord.SyleTo> syleTo, int code) {
        BanBreakCollectedDialog dialog = new BanBreakCollectedDialog(mContext, deckCarNo, syleTo, code);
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
        // Checks run in order, and the first failure stops submission: menu permission, device
        // setup for "ZPJJ" accounts, a known position, a car type when the row is visible, then
        // network state.
        if (!AccountManager.getInstance().checkPermission(this, menuCode)) {
            return;
        }
        if (AccountManager.getInstance().getAccount() != null && "ZPJJ".equals(AccountManager.getInstance().getAccount().orgCode)) {
            if (!AccountManager.getInstance().getAccount().checkCollect) {
                showShortToast("未配置设备编号");
                return;
            }
        }
        if (currentLatLng == null) {
            showShortToast("请重新定位");
            return;
        }
        if (cl_car_type.getVisibility() == View.VISIBLE && carType == null) {
            showShortToast("请选择车辆类型");
            return;
        }
        // Network types 3 and 4 continue silently, 0 aborts with an error toast, and any other
        // value shows a warning but still continues.
        switch (AppUtils.getNetworkType((Context) mContext)) {
            case 3:
            case 4:
                break;
            case 0:
                showShortToastRes(R.string.loadNetworkError);
                return;
            default:
                showShortToastRes(R.string.loadNetwork4GError);
                break;
        }
        Map<String, String> map = new HashMap<>();
        List<MultipartBean> files = new ArrayList<>();

        String carNo = et_plateNum.getText().toString().trim().toUpperCase();
        String address = et_address.getText().toString().trim();
        String addressRemark = et_addressRemark.getText().toString().trim();
        // roadId is always sent; roadName is added only for the locally created road with id 0,
        // whose name the server does not have.
        map.put("roadId", String.valueOf(section.id));
        if (section.id == 0) {
            map.put("roadName", section.name);
        }
        if (carType != null) {
            map.put("carTypeName", carType.name);
        }

        map.put("carNo", carNo);
        if (carColor != null) {
            map.put("carColor", carColor);
        }
        map.put("address", address);
        if (!TextUtils.isEmpty(addressRemark)) {
            map.put("addressRemark", addressRemark);
        }
        map.put("longitude", String.valueOf(currentLatLng.longitude));
        map.put("latitude", String.valueOf(currentLatLng.latitude));
        map.put("isManualPos", String.valueOf(isManualPos));

        // index counts the photos attached so far, so a separator is added only after a previous
        // item. remarks and taketimes list the photos in the same order as the file parts.
        // Example: local plate and main photos plus two extras give four files and remarks of
        // plate, violation, extra, extra.
        int index = 0;
        StringBuilder sb = new StringBuilder();
        StringBuilder timeSb = new StringBuilder();
        File fileTemp = new File(platePhotoPath);
        if (fileTemp != null && fileTemp.isFile()) {
            files.add(new MultipartBean("files", fileTemp));
            ++index;
            sb.append(getString(R.string.platePhoto));
            timeSb.append(plateCurrentTime);
        } else {
            map.put("cutImageUrl", platePhotoPath);
            map.put("taketime", plateCurrentTime);
        }
        fileTemp = new File(parkedPhotoPath);
        if (fileTemp != null && fileTemp.isFile()) {
            files.add(new MultipartBean("files", fileTemp));
            if (index != 0) {
                sb.append(",");
                timeSb.append(",");
            }
            ++index;
            sb.append(getString(R.string.banBreakPhoto));
            timeSb.append(parkedCurrentTime);
        }

        if (!morePhotos.isEmpty()) {
            for (int j = 0; j < morePhotos.size(); j++) {
                File file = new File(morePhotos.get(j));
                if (file != null && file.isFile()) {
                    files.add(new MultipartBean("files", file));
                    sb.append(",");
                    sb.append(getString(R.string.parkedMorePhoto));
                    timeSb.append(",");
                    timeSb.append(morePhotoTakeTimes.get(j));
                }
            }
        }
        map.put("remarks", sb.toString());
        map.put("taketimes", timeSb.toString());

        // In automatic mode the submitted position is saved as the manual address, which
        // updateLocationHandleUi applies when the user switches to manual mode.
        if (!isLocationHandled()) {
            LocationAddress address1 = new LocationAddress(currentLatLng.latitude, currentLatLng.longitude, section.name, address);
            SharedPrefsUtil.saveLocationAddress(mContext, address1, "location_address_ban");
        }

        MapUploadDialog dialog = new MapUploadDialog(mContext, map, files) {
            @Override
            protected void onUpload(MapUploadDialog dialog, Map<String, RequestBody> map, List<MultipartBody.Part> parts) {
                collectUploadService.saveThroughIllegal(map, parts)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<BanbreakCollect>>() {
                            @Override
                            public void onNext(HttpResult<BanbreakCollect> httpResult) {
                                a(httpResult);
                            }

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

                            public void a(HttpResult<BanbreakCollect> httpResult) {
                                if (httpResult != null) {
                                    // Code 0 closes the dialog, announces the collection with two
                                    // broadcasts and clears the form. Code 110 hands the returned
                                    // id and main photo to the follow-up screen and closes this
                                    // form. Any other code shows the server message.
                                    switch (httpResult.code) {
                                        case 0:
                                            dialog.cancel();
                                            showShortToastRes(R.string.commitSuccess);
                                            sendBroadcast(new Intent("BANBREAK_COLLECTED"));
                                            sendBroadcast(new Intent("COLLECTION_SUCEESS"));
                                            resetForm();
                                            break;
                                        case 110:
                                            dialog.cancel();
                                            BanBreakCollect2Activity.start(BanBreakCollectActivity.this.mContext, httpResult.data.id, parkedPhotoPath);
                                            showShortToast(httpResult.msg);
                                            finish();
                                            break;
                                        default:
                                            showShortToast(httpResult.msg);
                                            break;
                                    }
                                }
                            }
                        });
            }
        };
        dialog.show();
    }

    /**
     * Clears the plate, photos, times, color and car type, and disables submission.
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
        // An empty list or one headed by the local entry is cleared and reloaded from the server;
        // a list of real roads is kept and only its isSelect flags are reset.
        if (isSectionListEmptyOrNew()) {
            commonBeans.clear();
        } else {
            for (CommonBean commonBean : commonBeans) {
                commonBean.isSelect = false;
            }
        }
        // Re-locates only in automatic mode. Otherwise the manual address and section stay in
        // place for the next record.
        resetAddressIfManual();
        // After the clear above this check is true again, so the reload runs whenever the list was
        // empty or started with the local entry.
        if (isSectionListEmptyOrNew()) {
            if (checkNetworkAvailable()) {
                showProgressDialog();
                loadRoads();

            } else {
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
        carType = null;
        tv_car_type.setText("请选择车辆类型");
    }

    private void resetAddressIfManual() {
        // The preference being true is the automatic mode, the same state in which tv_handle is
        // disabled. In that mode the old address is discarded and a new fix is requested.
        if (isLocationHandled()) {
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            mapLocation = null;
            locationService.startLocation();
        }
    }

    private boolean isSectionListEmptyOrNew() {
        // True for a null or empty list, or for one whose head is the locally created entry with
        // id 0.
        if (commonBeans == null || commonBeans.isEmpty() || commonBeans.get(0).id == 0) {
            return true;
        }
        return false;
    }

    /**
     * 上传车牌识别到服务器
     */
    private void uploadPlateImage(String photoPath) {
        File file;
        // Sends the photo as form part "file" with a role id of "1", giving up after 8 seconds. A
        // timeout reaches onError, which shows the upload-timeout toast.
        if (photoPath != null && (file = new File(photoPath)).isFile() && file.exists()) {
            RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
            RequestBody roleId = RequestBody.create(null, "1");
            service.identifyImage(roleId, body)
                    .timeout(8, TimeUnit.SECONDS)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
                        @Override
                        public void onNext(HttpResult<IdentifyResult> HttpResult) {
                            a(HttpResult);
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
                            showShortToastRes(R.string.uploadTimeout);
                        }

                        public void a(HttpResult<IdentifyResult> HttpResult) {
                            // Results are applied only for code 0 with a cut image URL. The plate
                            // path then becomes that URL, so commitCollect sends it as
                            // cutImageUrl. Setting the plate text also triggers the debounced
                            // check and lookup.
                            if (HttpResult != null && HttpResult.code == 0) {
                                IdentifyResult data = HttpResult.data;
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
                                            .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner))
                                            .into(iv_plate);
                                    refreshConfirmButton();
                                }
                            }
                        }
                    });

        }
    }

    private boolean isLocationHandled() {
        // Defaults to true, the automatic mode.
        return (Boolean) SharedPrefsUtil.getValue(mContext, "location_handle_ban", true);
    }

    private void updateLocationHandleUi(boolean handled) {
        // tv_handle, which opens manual location, is enabled only in manual mode. Entering manual
        // mode also applies the saved manual address, if any.
        tv_handle.setEnabled(!handled);
        if (tv_handle.isEnabled()) {
            tv_handle.setTextColor(getColorCompat(R.color.color_3396FC));
        } else {
            tv_handle.setTextColor(getColorCompat(R.color.color_999999));
        }
        if (!handled) {
            LocationAddress locationAddress = SharedPrefsUtil.getLocationAddress(mContext, "location_address_ban");
            applyLocationAddress(locationAddress);
        }

        Drawable drawable;
        if (handled) {
            drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_on);
        } else {
            drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_off);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to its
        // minimum size first; without them the icon would not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_menu.setCompoundDrawables(null, null, drawable, null);
        tv_menu.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.size_05dp));
        tv_menu.setGravity(Gravity.CENTER_VERTICAL);
    }
}
