/*
 * Collects a parking-violation record from a violation photo, a plate photo, a plate number, an
 * address and a road section, then uploads it or stores it locally. The location comes from a
 * one-shot AMap fix or, when the auto-location checkbox is off, from a saved or manually chosen
 * address. Both paths, and the road list fetched by loadSections, meet in selectSectionByLocation,
 * which matches the street to a section or inserts a placeholder with id 0. A valid plate plus a
 * section triggers queryBanBreakRecord, which may hand off to an existing record.
 * updateConfirmEnabled gates submitCollection, and resetForm prepares the screen for the next
 * capture.
 */
package com.tornerel.trafficpolice.fragment;

import android.app.Activity;
import android.content.Context;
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

import app.api.IllegalCollectApi;
import app.api.IllegalParkApi;
import app.api.AccidentService;
import app.api.LocationHelper;

import binding.EditTextChangeSource;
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
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.BanbreakCollect;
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
import com.tornerel.trafficpolice.ui.BanBreakCollect2Activity;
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

/***
 * 违章采集违章的界面
 */
public class IllegalCollectionBanBreakFragment extends BaseFragment {
    /**
     * Checked means automatic location. Its state is persisted under "location_handle_ban", and
     * tv_handle, the manual location picker, is enabled only while it is unchecked.
     */
    @FieldOption
    private CheckBox cb_location;
    /**
     * Request codes for the camera, scan, search and manual-location screens. They must stay
     * distinct because one switch in onActivityResult routes every result by this code.
     */
    public static final int REQUEST_PHOTO = 1;
    public static final int REQUEST_PHOTO_MORE = 2;
    private static final int REQUESTCODE_PLATE = 3;
    public static final int REQUEST_SEARCH = 4;
    private static final int REQUESTCODE_HANDLE = 5;
    private static final int REQUESTCODE_PLATE_NEW = 6;
    //更多的图片
    @FieldOption
    private GridLayout gl_photos;
    /**
     * Tile that adds another extra photo. It is hidden once morePhotos reaches MAX_PHOTOS and
     * shown again when a deletion brings the count below it.
     */
    @FieldOption(required = true)
    private View rl_photos;
    @FieldOption
    private TextView tv_tag;
    //违章停车照片
    @FieldOption(required = true)
    private ImageView iv_parked;
    //车牌照片
    @FieldOption(required = true)
    private ImageView iv_plate;
    //添加车牌照片按钮
    @FieldOption(required = true)
    private TextView tv_plate;
    //添加违章地点照片按钮
    @FieldOption(required = true)
    private TextView tv_accident;
    /**
     * isPlateEdited is true only when the debounced plate text passes PhoneUtils.isCarNo.
     * isAddressEdited is true when the trimmed address is non-empty. Both feed
     * updateConfirmEnabled.
     */
    private boolean isPlateEdited;
    private boolean isAddressEdited;
    //提交
    @FieldOption(required = true)
    private View tv_confirm;

    //加载条
    @FieldOption
    private LoadingView mLoadingView;

    @FieldOption
    private ScrollView sv_root;
    /**
     * Road sections from getRoadList, mutated in place. It may hold a placeholder with id 0 at
     * index 0, built from the located street when no server section matched;
     * removeNewSectionPlaceholder and isSectionListPlaceholder look only at that index.
     */
    private List<CommonBean> commonBeans;

    @FieldOption(required = true)
    private TextView tv_section;
    /**
     * Selected road section. Its id is sent as roadId; when the id is 0 (the placeholder), its
     * name is also sent as roadName. A null value keeps the submit button disabled.
     */
    private CommonBean section;
    @FieldOption
    private EditText et_address;
    @FieldOption
    private EditText et_addressRemark;
    @FieldOption
    private EditText et_plateNum;
    //返回
    @FieldOption(required = true)
    private View iv_return;
    //扫一扫图标
    @FieldOption(required = true)
    private TextView tv_scanPlate;

    @FieldOption
    private TextView tv_handle;

    /**
     * Built with a once-only client option, so each startLocation call produces a single fix for
     * the listener set in onViewCreated. It is destroyed in onDestroy.
     */
    private LocationHelper locationService;
    /**
     * Null until a fix or an address has been applied. submitCollection refuses to submit while it
     * is null, and the relocation paths null it before requesting a new fix.
     */
    private LatLng currentLatLng;
    /**
     * Stored subscriptions are unsubscribed in onDestroy. roadSubscription is also cancelled and
     * replaced on every loadSections call, so only the latest road list response is delivered.
     */
    private Subscription roadSubscription;
    private Subscription clickSubscription;
    private Subscription uploadSubscription;
    /**
     * Parallel lists: new photos and their times are both inserted at index 0, and a deletion
     * removes the same index from both. This keeps morePhotoTakeTimes.get(i) describing
     * morePhotos.get(i) when submitCollection pairs them.
     */
    private ArrayList<String> morePhotos = new ArrayList<>();
    private ArrayList<String> morePhotoTakeTimes = new ArrayList<>();
    /**
     * Set from a scan or recognition result. It is cleared when the plate photo is deleted or the
     * form is reset, and sent only when non-null.
     */
    private String carColor;
    /**
     * Used for both override dimensions of every thumbnail, so each thumbnail loads as a square
     * before the center crop and the rounded corners of radius imgCornner are applied.
     */
    private int imageWidth;
    private int imgCornner;
    /**
     * Rebuilt on every submitCollection and cleared first, so a retry from the cache dialog's
     * cancel button, which calls submitCollection again, does not duplicate image entries.
     */
    private List<IllegalCollectionImageBean> illegalCollectionImageBeanList;
    private IllegalCollectApi collectUploadService;
    private AccidentService service;
    /**
     * Street name from the fix, or the section of a saved or manual address.
     * selectSectionByLocation compares it to section names with exact string equality.
     */
    private String mapLocation;
    private IllegalParkApi mCollectService;
    /***摄像头采集到违章停车照片地址*/
    private String parkedPhotoPath;
    /***摄像头采集到车牌照片地址*/
    private String platePhotoPath;
    /***摄像头采集到违章停车照片时间*/
    private String parkedCurrentTime;
    /***摄像头采集到车牌照片时间*/
    private String plateCurrentTime;
    /***是否手动选的位置 0是自动定位 1是手动选的位置*/
    private int isManualPos;
    private int mLastHeight;
    /**
     * Read from the arguments and copied only into the local bean's type; it is not put into the
     * upload params.
     */
    private int parkedType;
    /**
     * Caps the extra photos. For example, after the 30th extra photo is added, rl_photos is
     * hidden, so no 31st can be taken until one is deleted.
     */
    private static final int MAX_PHOTOS = 30;

    /**
     * Stores parkedType in the arguments so it survives fragment recreation. initData reads it
     * back through getArguments, so the fragment has to be built through this factory.
     */
    public static IllegalCollectionBanBreakFragment newInstance(int parkedType) {
        Bundle bundle = new Bundle();
        bundle.putInt("parkedType", parkedType);
        IllegalCollectionBanBreakFragment fragment = new IllegalCollectionBanBreakFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_parkedcollect;
    }

    /**
     * Creates three HTTP services: mCollectService for the road list and record queries, an upload
     * client for saving collections, and AccidentService for plate recognition. It also creates
     * the one-shot location helper used by the listener set in onViewCreated.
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

    /**
     * Wires the input sources. Manual-location clicks are throttled, grid taps open the preview,
     * plate edits are debounced into validation and the record query, address edits update the
     * confirm state, and the checkbox switches between automatic and saved locations.
     */
    @Override
    protected void initView(View mContentView) {
        //手动定位
        ViewClickSource clickSource = new ViewClickSource();
        clickSource.bind(tv_handle);
        // throttleFirst keeps only the first click in each 1000 ms window, so a fast double tap
        // opens HandleLocationActivity once.
        clickSubscription = Observable.create(clickSource).
                throttleFirst(1000L, TimeUnit.MILLISECONDS).
                subscribe(new rx.functions.Action1<View>() {
                    @Override
                    public void call(View view) {
                        handleClick(view);
                    }

                    private void handleClick(View view) {
                        switch (view.getId()) {
                            case R.id.tv_handle:
                                HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
                                break;
                        }
                    }

                });

        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // Grid positions of the extra photos start after two leading children, so 2 is
                // subtracted and then 1 is added for each main photo placed ahead of the extras in
                // the preview list. Example: with both main photos present, tapping grid child 3
                // gives 3-2+1+1=3, which is morePhotos[1] in [parked, plate, more0, more1].
                index -= 2;

                ArrayList<String> list = new ArrayList<>();
                if (parkedPhotoPath != null) {
                    list.add(parkedPhotoPath);

                    index += 1;
                }
                if (platePhotoPath != null) {
                    list.add(platePhotoPath);

                    index += 1;
                }
                list.addAll(morePhotos);
                PhotoPreviewActivity.launchFromContext(mContext, list, index);
            }
        });

        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));

        EditTextChangeSource changeSource = new EditTextChangeSource();
        changeSource.bind(et_plateNum);
        // debounce runs validation and the record query once typing has paused for a second, and
        // it delivers on the main thread because the handler touches views. Each pause with a
        // valid plate and a section issues a new query.
        Observable.create(changeSource)
                .debounce(1000, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(String s) {
                        handleText(s);
                    }

                    private void handleText(String s) {
                        // The text is trimmed and upper-cased before validation, matching the
                        // normalisation that queryBanBreakRecord and submitCollection apply to the
                        // same field. The selected state marks the field visually as valid.
                        isPlateEdited = PhoneUtils.isCarNo(s.toString().trim().toUpperCase());
                        et_plateNum.setSelected(isPlateEdited);
                        updateConfirmEnabled();
                        queryBanBreakRecord();
                    }

                });

        final TextWatcher addressWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any non-whitespace text counts as a valid address. Clearing the field, as
                // resetAndRelocate does, disables submission.
                isAddressEdited = !TextUtils.isEmpty(s.toString().trim());
                et_address.setSelected(isAddressEdited);
                updateConfirmEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        et_address.addTextChangedListener(addressWatcher);
        cb_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The choice is persisted at once. Checking clears the address and section and
                // starts a fresh fix. Unchecking restores the address that submitCollection last
                // saved under "location_address_ban"; if none was saved, applyLocationAddress
                // returns without changes.
                SharedPrefsUtil.putValue(mContext, "location_handle_ban", isChecked);
                tv_handle.setEnabled(!isChecked);
                if (isChecked) {
                    resetAndRelocate();
                } else {
                    LocationAddress locationAddress = SharedPrefsUtil.getLocationAddress(mContext, "location_address_ban");
                    applyLocationAddress(locationAddress);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tv_tag.setText(R.string.banBreakPhoto);
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Results that arrive after the activity started finishing are dropped. The
                // progress dialog shown by resetAndRelocate is dismissed first, so it also closes
                // when the fix fails with a null location or a non-success error code.
                if (mContext.isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                if (aMapLocation == null) {
                    showToastResId(R.string.refreshLocationError);
                    return;
                }
                if (aMapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                    showToastResId(R.string.refreshLocationError);
                    return;
                }
                // In manual mode an address that was already applied is kept.
                if (!cb_location.isChecked() && isManualPos == 1) {
                    return;
                }
                // An accepted fix overwrites the address, re-matches the section from the street
                // name, and marks the position automatic by setting isManualPos to 0.
                currentLatLng = new LatLng(aMapLocation.getLatitude(), (aMapLocation.getLongitude()));
                mapLocation = LocationHelper.getStreet(aMapLocation);
                et_address.setText(LocationHelper.getAddress(aMapLocation));
                et_address.setSelection(et_address.getText().length());
                selectSectionByLocation();
                updateConfirmEnabled();
                isManualPos = 0;
            }
        });

        // Defaults to true, so the first launch uses automatic location. When it is false, the
        // saved address is applied before any network request starts.
        boolean isChecked = (boolean) SharedPrefsUtil.getValue(mContext, "location_handle_ban", true);
        cb_location.setChecked(isChecked);
        tv_handle.setEnabled(!isChecked);
        if (!isChecked) {
            LocationAddress locationAddress = SharedPrefsUtil.getLocationAddress(mContext, "location_address_ban");
            applyLocationAddress(locationAddress);
        }
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetwork()) {
                    mLoadingView.showLoading();
                    loadSections();
                    locationService.startLocation();
                }
            }
        });

        // The road list and the location fix run in parallel. Both the loadSections success path
        // and the location listener call selectSectionByLocation, which needs commonBeans and
        // mapLocation, so whichever of the two finishes second completes the section match.
        if (checkNetwork()) {
            loadSections();
            locationService.startLocation();
        } else {
            mLoadingView.showError();
        }
    }

    /**
     * Does nothing until both the list and the street exist. An exact name match selects that
     * section and queries records. Otherwise a placeholder with id 0 is inserted at index 0 and
     * selected, with no record query. A later call with the same street matches the existing
     * placeholder by name, so no duplicate is added.
     */
    private void selectSectionByLocation() {
        if (commonBeans != null && !TextUtils.isEmpty(mapLocation)) {
            for (CommonBean commonBean : commonBeans) {
                if (mapLocation.equals(commonBean.name)) {
                    section = commonBean;
                    tv_section.setText(commonBean.name);
                    queryBanBreakRecord();
                    return;
                }
            }
            //添加网络返回没有的路段
            CommonBean commonBean = new CommonBean();
            commonBean.id = 0;
            commonBean.name = mapLocation;
            commonBeans.add(0, commonBean);
            section = commonBean;
            tv_section.setText(commonBean.name);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // Leaves at once only when the plate text and both main photo paths are empty;
                // extra photos alone do not trigger the exit dialog.
                if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath) && TextUtils.isEmpty(parkedPhotoPath)) {
                    //返回期间没有数据录入，直接返回
                    mContext.finish();
                } else {//弹框提示是否退出采集
                    showExitDialog();
                }
                break;
            case R.id.tv_section:
                openSectionList();
                break;
            case R.id.tv_scanPlate:
                // The scan result returns under REQUESTCODE_PLATE with an IdentifyResult and a
                // photo path, and both are handled in onActivityResult.
                ScanActivity.start(this, 1,false,REQUESTCODE_PLATE);
                break;
            case R.id.tv_plate:
                CameraActivity.start(this, REQUESTCODE_PLATE_NEW);
                break;
            case R.id.tv_accident:
                CameraActivity.start(this, REQUEST_PHOTO);
                break;
            case R.id.iv_parked:
                // Preview order is parked, plate, then extras, opened at 0. The same order is used
                // by the grid and plate previews, so their index arithmetic stays consistent.
                if (parkedPhotoPath != null) {
                    ArrayList<String> list = new ArrayList<>(morePhotos.size() + 2);
                    list.add(parkedPhotoPath);
                    if (platePhotoPath != null) {
                        list.add(platePhotoPath);
                    }
                    if (!morePhotos.isEmpty()) {
                        list.addAll(morePhotos);
                    }

                    PhotoPreviewActivity.launchFromFragment(this, list, 0);
                }
                break;
            case R.id.iv_plate:
                if (platePhotoPath != null) {
                    // The plate sits at index 1 when a parked photo precedes it and at 0
                    // otherwise.
                    ArrayList<String> list = new ArrayList<>(morePhotos.size() + 2);
                    int index = 0;
                    if (parkedPhotoPath != null) {
                        list.add(parkedPhotoPath);

                        index = 1;
                    }
                    list.add(platePhotoPath);

                    if (!morePhotos.isEmpty()) {
                        list.addAll(morePhotos);
                    }

                    PhotoPreviewActivity.launchFromFragment(this, list, index);
                }
                break;
            case R.id.rl_photos:
                CameraActivity.start(this, REQUEST_PHOTO_MORE);
                break;
            case R.id.tv_confirm:
                // Recomputes the five conditions rather than relying only on the button's enabled
                // state before submitting.
                if (updateConfirmEnabled()) {
                    submitCollection();
                }
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent data) {
        // The preview screen reports deletions with the deleted path. The path is compared to the
        // plate photo, then the parked photo, then the extras, and only the first match is
        // removed.
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String photoPath = data.getStringExtra("photoPath");
            if (photoPath == null) {
                return;
            }
            // Deleting the plate photo also drops carColor, because the color came from the same
            // scan or recognition result.
            if (photoPath.equals(platePhotoPath)) {
                platePhotoPath = null;
                plateCurrentTime = null;
                tv_plate.setVisibility(View.VISIBLE);
                iv_plate.setImageDrawable(null);
                iv_plate.setVisibility(View.GONE);
                carColor = null;
                updateConfirmEnabled();
            } else if (photoPath.equals(parkedPhotoPath)) {
                parkedPhotoPath = null;
                parkedCurrentTime = null;
                tv_accident.setVisibility(View.VISIBLE);
                iv_parked.setImageDrawable(null);
                iv_parked.setVisibility(View.GONE);
                updateConfirmEnabled();
            } else {
                // Searches from the end. On a match, the same index is removed from both parallel
                // lists, and 2 is added to reach the grid child, mirroring the offset in
                // onItemClick. Example: deleting morePhotos[0] removes grid child 2, and only when
                // that index is below the last child.
                for (int i = morePhotos.size() - 1; i >= 0; i--) {
                    if (photoPath.equals(morePhotos.get(i))) {
                        morePhotos.remove(i);
                        morePhotoTakeTimes.remove(i);
                        i += 2;
                        if (i < gl_photos.getChildCount() - 1) {
                            gl_photos.removeViewAt(i);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity act = this.mContext;
        // Results are handled only when they are RESULT_OK and carry data; cancelled camera, scan
        // or search screens change nothing.
        if (resultCode == act.RESULT_OK && data != null) {
            switch (requestCode) {
                // The chosen address goes through applyLocationAddress, which removes any old
                // placeholder section and re-matches the section from the address's section name.
                case REQUESTCODE_HANDLE:
                    LocationAddress locationAddress = (LocationAddress) data.getSerializableExtra("locationAddress");
                    applyLocationAddress(locationAddress);
                    isManualPos = 1;
                    break;
                case REQUEST_SEARCH:
                    CommonBean commonBean = (CommonBean) data.getSerializableExtra("commonBean");
                    if (commonBean == null) {
                        return;
                    }
                    section = commonBean;
                    tv_section.setText(commonBean.name);
                    updateConfirmEnabled();
                    queryBanBreakRecord();
                    break;
                //新 - 车牌照片
                case REQUESTCODE_PLATE_NEW:
                    // The timestamp records when the result returned, not the file's own time. It
                    // is later sent as the plate photo's take time.
                    platePhotoPath = data.getStringExtra("photoPath");
                    plateCurrentTime = DateUtils.getCurrentDateTime();
                    tv_plate.setVisibility(View.GONE);
                    iv_plate.setVisibility(View.VISIBLE);
                    Glide.with(mContext)
                            .load(platePhotoPath)
                            .fitCenter().override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                    new RoundedCornersTransformation(mContext, imgCornner)})
                            .into(iv_plate);
                    updateConfirmEnabled();
                    break;
                case REQUEST_PHOTO:
                    //新 - 违章停车照片
                    String parkedPath = data.getStringExtra("photoPath");
                    if (parkedPath == null) {
                        return;
                    }
                    parkedPhotoPath = parkedPath;
                    parkedCurrentTime = DateUtils.getCurrentDateTime();
                    tv_accident.setVisibility(View.GONE);
                    iv_parked.setVisibility(View.VISIBLE);
                    Glide.with(mContext)
                            .load(parkedPhotoPath)
                            .fitCenter().override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                    new RoundedCornersTransformation(mContext, imgCornner)})
                            .into(iv_parked);

                    updateConfirmEnabled();
                    // Recognition runs only when online. On success it replaces the plate photo
                    // with the server's cut image URL and fills in the plate number and color.
                    if (AppUtils.isNetworkAvailable((Context) mContext)) {
                        recognizePlate(parkedPhotoPath);
                    }
                    break;

                case REQUEST_PHOTO_MORE:
                    //新 - 更多照片
                    String currentPhotoPath = data.getStringExtra("photoPath");
                    if (currentPhotoPath == null) {
                        return;
                    }

                    // The newest photo goes to index 0 of both lists and to grid position two, so
                    // list index i corresponds to grid child i+2, the offset used by onItemClick
                    // and the delete handler.
                    morePhotos.add(0, currentPhotoPath);
                    morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());
                    View view = mInflater.inflate(R.layout.public_morephoto_collect, null);
                    ImageView imageView = (ImageView) view.findViewById(R.id.iv_more);
                    Glide.with(mContext)
                            .load(currentPhotoPath)
                            .fitCenter().override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                    new RoundedCornersTransformation(mContext, imgCornner)})
                            .into(imageView);

                    gl_photos.addViewAtIndexTwo(view);
                    rl_photos.setVisibility(morePhotos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);
                    break;
                case REQUESTCODE_PLATE:
                    //扫一扫
                    IdentifyResult result = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                    // The scanned photo is kept as the plate photo even when the recognized number
                    // is invalid. In that case the text is cleared, and the debounced watcher then
                    // sets isPlateEdited to false.
                    platePhotoPath = data.getStringExtra("photoPath");
                    plateCurrentTime = DateUtils.getCurrentDateTime();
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
                            .fitCenter().override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                    new RoundedCornersTransformation(mContext, imgCornner)})
                            .into(iv_plate);
                    updateConfirmEnabled();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the location client and cancels the stored requests before the base class tears
        // down, so no pending callback can reach this fragment's views afterwards.
        locationService.destroy();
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
     * A null address, for example when nothing has been saved yet, is ignored. Any old placeholder
     * section is removed first, so a previous street does not linger in the list before the new
     * one is matched. Coordinates are converted with toGaodeLatLng.
     */
    private void applyLocationAddress(LocationAddress locationAddress) {
        if (locationAddress == null) {
            return;
        }
        removeNewSectionPlaceholder();
        currentLatLng = locationAddress.latLng.toGaodeLatLng();
        mapLocation = locationAddress.section;
        et_address.setText(locationAddress.address);
        et_address.setSelection(et_address.getText().length());

        selectSectionByLocation();
        updateConfirmEnabled();
        isManualPos = 1;
    }

    /**
     * Submission needs a valid plate, an address, both main photo paths and a section. The result
     * is returned so onClick can check it again before submitting.
     */
    private boolean updateConfirmEnabled() {
        boolean enabled = isPlateEdited && isAddressEdited && platePhotoPath != null && parkedPhotoPath != null && section != null;
        tv_confirm.setEnabled(enabled);
        return enabled;
    }

    /**
     * Cancels any earlier request so only the latest response is handled. Success reveals the
     * form, hides the loading view and matches the section if a street is already known. A null
     * result, a non-zero code or null data shows the error view instead.
     */
    private void loadSections() {
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        roadSubscription = mCollectService.getRoadList()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(HttpResult<List<CommonBean>> results) {
                        handleResult(results);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLoadingView.showError();
                    }


                    // On a non-zero code the server's msg is also shown as a toast next to the
                    // error view.
                    private void handleResult(HttpResult<List<CommonBean>> results) {
                        if (results != null) {
                            if (results.code == 0 && results.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                commonBeans = results.data;
                                selectSectionByLocation();
                            } else {
                                mLoadingView.showError();
                                showToast(results.msg);
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }


                });
    }

    /**
     * Does nothing until a non-empty list has loaded. The current section text is passed along
     * with the list, and the choice comes back under REQUEST_SEARCH.
     */
    private void openSectionList() {
        if (commonBeans != null && !commonBeans.isEmpty()) {
            ArrayList<CommonBean> commonBeanArrayList = (ArrayList<CommonBean>) commonBeans;
            LocationSearchActivity.launchFromFragment(this, commonBeanArrayList, tv_section.getText().toString(), REQUEST_SEARCH);
        }
    }

    /**
     * Offline, nothing is cleared and the old location stays. Otherwise the placeholder is
     * removed, the address and section text are cleared, and currentLatLng is nulled, so
     * submission waits for the new fix, whose listener dismisses the progress dialog.
     */
    private void resetAndRelocate() {
        if (!checkNetwork()) {
            return;
        }
        removeNewSectionPlaceholder();
        showProgressDialog();
        et_address.setText("");
        tv_section.setText("");

        currentLatLng = null;
        locationService.startLocation();
        updateConfirmEnabled();
    }

    /**
     * Only index 0 is checked, because selectSectionByLocation inserts placeholders only there.
     */
    private void removeNewSectionPlaceholder() {
        if (commonBeans != null && !commonBeans.isEmpty()) {
            CommonBean commonBean = commonBeans.get(0);
            if (commonBean.id == 0) {
                Logger.log("remove new...");
                commonBeans.remove(0);
            }
        }
    }

    private void showExitDialog() {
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
     * Runs only with a valid plate and a selected section. The code of the response decides the
     * outcome: 0 opens BanBreakCollect2Activity with the returned id and the parked photo and
     * finishes this screen; 110 shows the dialog whose confirm resets the form; 13 and 1 show the
     * dialog whose confirm does nothing. Any other code only closes the progress dialog on
     * completion.
     */
    private void queryBanBreakRecord() {
        String carNo = et_plateNum.getText().toString().trim().toUpperCase();
        if (!isPlateEdited || section == null || !PhoneUtils.isCarNo(carNo)) {
            return;
        }

        mCollectService.queryThroughCarNo(carNo, section.id)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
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

                    private void handleResult(HttpResult<BanbreakQueryRecord> result) {
                        if (result != null) {
                            switch (result.code) {
                                case 13:
                                    dismissProgressDialog();
                                    showCollectedDialogNoRetry(result.msg, null, 13);
                                    break;
                                case 110:
                                    dismissProgressDialog();
                                    showCollectedDialog(result.data.deckCarNo, result.data.syleTo, 110);
                                    break;
                                case 1:
                                    dismissProgressDialog();
                                    showCollectedDialogNoRetry(result.data.deckCarNo, result.data.syleTo, 1);
                                    break;
                                case 0:
                                    dismissProgressDialog();
                                    BanBreakCollect2Activity.start(mContext, result.data.id, parkedPhotoPath);
                                    mContext.finish();
                                    break;
                            }
                        }
                    }

                });
    }

    /**
     * Confirm clears the form for a fresh capture, cancel closes the screen, and picking a listed
     * record opens its detail.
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
                mContext.finish();
            }

            @Override
            public void onRecordSelected(int id) {
                BanBreakDetailActivity.start(mContext, id);
            }
        });
        dialog.show();
    }

    /**
     * Same dialog, but confirm only closes it and keeps the entered data.
     */
    private void showCollectedDialogNoRetry(String deckCarNo, List<BanbreakQueryRecord.SyleTo> syleTo, int code) {
        BanBreakCollectedDialog dialog = new BanBreakCollectedDialog(mContext, deckCarNo, syleTo, code);
        dialog.setListener(new BanBreakCollectedDialog.ActionListener() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onCancel() {
                mContext.finish();
            }

            @Override
            public void onRecordSelected(int id) {
                BanBreakDetailActivity.start(mContext, id);
            }
        });
        dialog.show();
    }

    /**
     * Builds two parallel outputs from the same fields: a params map and a file list for upload,
     * and a local bean with image beans for the cache. Network type then decides between uploading
     * and caching.
     */
    private void submitCollection() {
        // Guards against submitting while a relocation is pending, since the coordinates are
        // required params.
        if (currentLatLng == null) {
            showToast("请重新定位");
            return;
        }

        final IllegalCollectionBean illegalCollectionBean = new IllegalCollectionBean();
        illegalCollectionBean.setUserId(AccountManager.getInstance().getUserIdString());
        final long time = System.currentTimeMillis();

        Map<String, String> params = new HashMap<>();
        List<MultipartBean> files = new ArrayList<>();

        String plateNum = et_plateNum.getText().toString().trim().toUpperCase();
        String section_address = et_address.getText().toString().trim();
        String section_addressRemark = et_addressRemark.getText().toString().trim();

        // roadName is added only for the placeholder with id 0, since its name is the only thing
        // that identifies it.
        params.put("roadId", String.valueOf(section.id));
        illegalCollectionBean.setRoadId(String.valueOf(section.id));
        illegalCollectionBean.setRoadName(section.name);
        if (section.id == 0) {
            params.put("roadName", section.name);
            illegalCollectionBean.setRoadName(section.name);
        }
        params.put("carNo", plateNum);
        illegalCollectionBean.setCarNo(plateNum);

        if (carColor != null) {
            params.put("carColor", carColor);
            illegalCollectionBean.setCarColor(carColor);
        }
        params.put("address", section_address);
        illegalCollectionBean.setAddress(section_address);
        if (!TextUtils.isEmpty(section_addressRemark)) {
            params.put("addressRemark", section_addressRemark);
            illegalCollectionBean.setAddressRemark(section_addressRemark);
        }
        params.put("longitude", String.valueOf(currentLatLng.longitude));
        illegalCollectionBean.setLongitude(currentLatLng.longitude);
        params.put("latitude", String.valueOf(currentLatLng.latitude));
        illegalCollectionBean.setLatitude(currentLatLng.latitude);
        params.put("isManualPos", String.valueOf(isManualPos));
        illegalCollectionBean.setIsManualPos(isManualPos);

        illegalCollectionBean.setType(parkedType);
        illegalCollectionBean.setCreatTime(DateUtils.formatDateMinute(time + ""));
        illegalCollectionBean.setStatus(0);
        illegalCollectionImageBeanList.clear();


        StringBuilder remarks = new StringBuilder();
        StringBuilder taketimes = new StringBuilder();

        // A local plate file is sent as a multipart part with its remark and time, and count marks
        // that remarks already holds an entry. A non-file path, such as the cut image URL from
        // recognizePlate, is sent as cutImageUrl and taketime instead. Example: local plate, local
        // parked photo and one extra give three comma-separated remarks and three times.
        int count = 0;
        File plateFile = new File(platePhotoPath);
        if (plateFile != null && plateFile.isFile()) {
            files.add(new MultipartBean("files", plateFile));
            remarks.append(getString(R.string.platePhoto));
            taketimes.append(plateCurrentTime);
            count = 1;
        } else {
            params.put("cutImageUrl", platePhotoPath);
            params.put("taketime", plateCurrentTime);
        }
        // The plate image bean is added whether the path is a file or a URL. It uses type 1, while
        // the parked photo and extras use type 0.
        IllegalCollectionImageBean iplateCurrentTime = new IllegalCollectionImageBean();
        iplateCurrentTime.setIllegalCollectionBean(illegalCollectionBean);
        iplateCurrentTime.setType(1);
        iplateCurrentTime.setPath(platePhotoPath);
        iplateCurrentTime.setImageName(getString(R.string.platePhoto));
        iplateCurrentTime.setCreatTime(plateCurrentTime);
        illegalCollectionImageBeanList.add(iplateCurrentTime);

        // The comma before the parked entry is added only when the plate entry came first, so the
        // remarks and taketimes strings stay aligned with the order of the files.
        File accidentFile = new File(parkedPhotoPath);
        if (accidentFile != null && accidentFile.isFile()) {
            files.add(new MultipartBean("files", accidentFile));
            if (count != 0) {
                remarks.append(",");
                taketimes.append(",");
            }
            remarks.append(getString(R.string.banBreakPhoto));
            taketimes.append(parkedCurrentTime);
        }
        IllegalCollectionImageBean iparkedCurrentTime = new IllegalCollectionImageBean();
        iparkedCurrentTime.setIllegalCollectionBean(illegalCollectionBean);
        iparkedCurrentTime.setType(0);
        iparkedCurrentTime.setPath(parkedPhotoPath);
        iparkedCurrentTime.setImageName(getString(R.string.parkedPhoto));
        iparkedCurrentTime.setCreatTime(parkedCurrentTime);
        illegalCollectionImageBeanList.add(iparkedCurrentTime);

        // Extras are included only when their file exists, and each takes its time from the same
        // index of morePhotoTakeTimes.
        if (!morePhotos.isEmpty()) {
            for (int i = 0; i < morePhotos.size(); i++) {
                File morePhoto = new File(morePhotos.get(i));
                if (morePhoto != null && morePhoto.isFile()) {
                    files.add(new MultipartBean("files", morePhoto));
                    remarks.append(",");
                    remarks.append(getString(R.string.parkedMorePhoto));
                    taketimes.append(",");
                    taketimes.append(morePhotoTakeTimes.get(i));
                    IllegalCollectionImageBean imorephotoCurrentTime = new IllegalCollectionImageBean();
                    imorephotoCurrentTime.setIllegalCollectionBean(illegalCollectionBean);
                    imorephotoCurrentTime.setType(0);
                    imorephotoCurrentTime.setPath(morePhoto.getPath());
                    imorephotoCurrentTime.setImageName(getString(R.string.parkedMorePhoto));
                    imorephotoCurrentTime.setCreatTime(morePhotoTakeTimes.get(i));
                    illegalCollectionImageBeanList.add(imorephotoCurrentTime);
                }
            }
        }
        illegalCollectionBean.setImagePathList(illegalCollectionImageBeanList);

        // remarks and taketimes are comma-joined in the order the files were added, one entry per
        // file part.
        params.put("remarks", remarks.toString());
        params.put("taketimes", taketimes.toString());

        // The address is saved only in manual mode, so the next launch or unchecking restores it
        // through applyLocationAddress.
        if (!cb_location.isChecked()) {
            SharedPrefsUtil.saveLocationAddress(mContext, new LocationAddress(
                    currentLatLng.latitude,
                    currentLatLng.longitude,
                    section.name,
                    section_address
            ), "location_address_ban");
        }


        // Only network types 3 and 4, as reported by AppUtils.getNetworkType, upload. Any other
        // type goes straight to the cache dialog with the bean built above.
        switch (AppUtils.getNetworkType((Context) mContext)) {
            case 3:
            case 4:
                final Map<String, String> finalParams = params;
                final List<MultipartBean> finalFiles = files;
                // The dialog receives the plain params and files and hands request bodies and
                // parts back to onUpload, which performs the save.
                MapUploadDialog dialog = new MapUploadDialog(mContext, finalParams, finalFiles) {

                    @Override
                    protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> convertedParams, List<MultipartBody.Part> convertedFiles) {
                        // The subscription is stored so onDestroy can cancel an upload that is
                        // still in flight.
                        uploadSubscription = collectUploadService.saveThroughIllegal(convertedParams, convertedFiles).subscribeOn(rx.schedulers.Schedulers.io())
                                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<HttpResult<BanbreakCollect>>() {
                                    @Override
                                    public void onNext(HttpResult<BanbreakCollect> result) {
                                        handleResult(result);
                                    }


                                    @Override
                                    public void onCompleted() {
                                        dialog.cancel();
                                    }

                                    // A failed upload closes the dialog and offers the local cache
                                    // with the bean and images already built.
                                    @Override
                                    public void onError(Throwable e) {
                                        dialog.cancel();
                                        showToastResId(R.string.commitError);
                                        saveToCache(illegalCollectionBean, illegalCollectionImageBeanList);
                                        Logger.error(e);
                                    }

                                    // Code 110 opens the follow-up screen for the returned id and
                                    // finishes this screen. Code 0 broadcasts "BANBREAK_COLLECTED"
                                    // and resets for the next capture. Any other code shows the
                                    // server message and leaves the upload dialog open.
                                    private void handleResult(HttpResult<BanbreakCollect> result) {
                                        if (result != null) {
                                            switch (result.code) {
                                                case 110:
                                                    dialog.cancel();
                                                    BanBreakCollect2Activity.start(IllegalCollectionBanBreakFragment.this.mContext, result.data.id, parkedPhotoPath);
                                                    showToast(result.msg);
                                                    IllegalCollectionBanBreakFragment.this.mContext.finish();
                                                    break;
                                                case 0:
                                                    dialog.cancel();
                                                    showToastResId(R.string.commitSuccess);
                                                    sendLocalBroadcast(new Intent("BANBREAK_COLLECTED"));
                                                    resetForm();
                                                    break;
                                                default:
                                                    showToast(result.msg);
                                            }
                                        }
                                    }
                                });

                    }

                };
                dialog.show();
                break;
            default:
                saveToCache(illegalCollectionBean, illegalCollectionImageBeanList);
        }
    }

    /**
     * Confirm stores the image beans and then the main bean through LitePal. The form is reset and
     * "SAVE_ILLEGAL_COLLECTION_CACHE" is broadcast only when the main save returns true. Cancel
     * retries submitCollection, which rebuilds everything and checks the network type again.
     */
    private void saveToCache(final IllegalCollectionBean illegalCollectionBean, final List<IllegalCollectionImageBean> imageBeans) {
        CacheDialog dialog = new CacheDialog(mContext);
        dialog.setListener(new CacheDialog.CacheActionListener() {
            @Override
            public void onConfirm(CacheDialog dialog) {
                //保存到本地
                LitePal.saveAll(imageBeans);
                // When the main save returns false, the form keeps its data, so nothing is lost
                // silently.
                if (illegalCollectionBean.save()) {
                    resetForm();
                    showToast("保存数据成功");
                    sendLocalBroadcast(new Intent("SAVE_ILLEGAL_COLLECTION_CACHE"));
                }
            }

            @Override
            public void onCancel(CacheDialog dialog) {
                //上传
                submitCollection();
            }
        });
        dialog.show();
    }

    /**
     * Clears the photos, plate, color and times, and disables submission directly. Clearing the
     * plate text also resets isPlateEdited through the debounced watcher.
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
        // Relocates only in automatic mode. In manual mode the address and section are kept for
        // the next capture.
        resetLocation();

        // Reloads the road list when it is empty or begins with a placeholder, so the next capture
        // starts from the server's list. Offline, the form is hidden and the error view allows a
        // retry.
        if (isSectionListPlaceholder()) {
            commonBeans.clear();
            if (checkNetwork()) {
                showProgressDialog();
                loadSections();
            } else {
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
    }

    /**
     * Unlike resetAndRelocate, it shows no progress dialog and keeps any placeholder in the list.
     * It also clears mapLocation, so a late section match cannot reuse the old street.
     */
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
     * Returns true for a missing or empty list and when the head entry has id 0, the placeholder
     * marker used by selectSectionByLocation.
     */
    private boolean isSectionListPlaceholder() {
        boolean bool = true;
        if (commonBeans == null || commonBeans.isEmpty()) {
            return bool;
        }
        CommonBean tmp = commonBeans.get(0);
        if (tmp.id != 0) {
            bool = false;
        }
        return bool;
    }

    /**
     * The parameter shadows the field of the same name. Missing or non-file paths are skipped
     * silently.
     */
    private void recognizePlate(final String parkedPhotoPath) {
        if (parkedPhotoPath == null) {
            return;
        }

        File file = new File(parkedPhotoPath);
        if (file == null || file.isFile() == false || file.exists() == false) {
            return;
        }
        // The parked photo is sent as the multipart part "file", together with a second body
        // holding the fixed value "1".
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        RequestBody rbLicensePlate = RequestBody.create(null, "1");
        // An 8-second timeout means a slow server ends in onError, which closes the progress
        // dialog and shows the timeout toast.
        service.identifyImage(rbLicensePlate, body)
                .timeout(8L, TimeUnit.SECONDS)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
                    @Override
                    public void onNext(HttpResult<IdentifyResult> result) {
                        handleResult(result);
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
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        Logger.error(e);
                        showToastResId(R.string.uploadTimeout);
                    }

                    // Acts only on code 0 with data that includes a cutImageUrl; any other result
                    // leaves the current plate fields untouched.
                    private void handleResult(HttpResult<IdentifyResult> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                IdentifyResult data = result.data;
                                if (data != null && data.cutImageUrl != null) {
                                    // The plate path becomes a server URL rather than a local
                                    // file, which is why submitCollection sends it as cutImageUrl
                                    // instead of a file part. The recognized number is set without
                                    // being checked here; the debounced watcher validates it.
                                    platePhotoPath = data.cutImageUrl;
                                    plateCurrentTime = DateUtils.getCurrentDateTime();
                                    et_plateNum.setText(data.carNo);
                                    carColor = data.color;
                                    et_plateNum.setSelection(et_plateNum.getText().length());
                                    tv_plate.setVisibility(View.GONE);
                                    iv_plate.setVisibility(View.VISIBLE);
                                    Glide.with(mContext)
                                            .load(platePhotoPath)
                                            .fitCenter().override(imageWidth, imageWidth)
                                            .transform(new BitmapTransformation[]{new CenterCrop(mContext),
                                                    new RoundedCornersTransformation(mContext, imgCornner)})
                                            .into(iv_plate);
                                    updateConfirmEnabled();
                                }
                            }
                        }
                    }
                });
    }
}
