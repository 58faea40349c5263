/*
 * Collects a temporary on-street evidence report: photos, a location, a delivery company, one or
 * more illegal-type tags, and the offender's name and ID number, then uploads them as one
 * multipart request. Setup runs in a fixed order: initData builds the services and the
 * CollectionFactory from the launch type, bindViews wires the listeners, and initAfterViews starts
 * the road-list, location, company and illegal-type loads in parallel. Each input path (text
 * watchers, location callbacks, dialog selections, sub-type chip taps) ends in updateConfirmState,
 * which enables the submit button only when every required field is present. commitReport reads
 * the shared state (morePhotos, currentLatLng, compnyBean, the isChecked flags in
 * courierIllegalTypeInfoList) and hands it to MapUploadDialog for the upload.
 */
package com.tornerel.trafficpolice.ui.courier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.CourierService;
import app.api.IllegalCollectApi;
import app.api.IllegalParkApi;
import app.api.LocationHelper;

import binding.ViewClickSource;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.Logger;
import app.util.SharedPrefsUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.CompnyBean;
import com.tornerel.trafficpolice.bean.CourierIllegalTypeInfo;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.LocationAddress;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.HandleLocationActivity;
import com.tornerel.trafficpolice.ui.PhotoPickerActivity;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.ui.collection.CollectionFactory;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ScaleImageView;
import com.tornerel.trafficpolice.widget.AutoLineLayout;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

/**
 * 临时取证
 */
@PageConfig(priority = R.layout.activity_temporary_obtain_evidence)
public class TemporaryObtainEvidenceActivity extends BaseToolbarActivity {
    public static final int REQUEST_PHOTO = 1;
    /**
     * Request code for the multi-select photo picker. Its result replaces the whole photo list
     * instead of adding to it.
     */
    public static final int REQUEST_PHOTO_MORE = 2;
    public static final int REQUEST_SEARCH = 4;

    public static final int MAX_PHOTOS = 30; // 最大上传照片数量
    private static final int REQUESTCODE_USERID = 1; // 扫描使用者
    private static final int REQUESTCODE_HANDLE = 5; // 处置地址
    /**
     * Read from the "type" extra. It selects the CollectionFactory config and is sent as
     * reportType on submit. It stays 0 when the extra is missing.
     */
    private int parkedType;
    private IllegalParkApi mCollectService;
    private IllegalCollectApi collectUploadService;
    @FieldOption
    private LoadingView mLoadingView;

    @FieldOption
    private ScrollView sv_root;

    @FieldOption
    private GridLayout gl_photos;
    @FieldOption(required = true)
    private View rl_photos;
    /**
     * Two parallel lists. Both addPhoto calls insert at index 0, so index i of morePhotos matches
     * index i of morePhotoTakeTimes and child i of gl_photos. Each time is taken when the photo is
     * added to the list.
     */
    private ArrayList<String> morePhotos = new ArrayList<>();
    private ArrayList<String> morePhotoTakeTimes = new ArrayList<>();

    @FieldOption
    private AutoLineLayout ll_illegal_type;

    @FieldOption
    private EditText et_address;
    @FieldOption
    private TextView tv_title;

    @FieldOption
    private EditText et_addressRemark;

    @FieldOption
    private TextView tv_handle;

    @FieldOption(required = true)
    private View iv_return;

    @FieldOption(required = true)
    private TextView tv_company;
    @FieldOption
    private LinearLayout ll_illegal_parent_type;

    @FieldOption(required = true)
    private TextView tv_scanUserID;


    @FieldOption
    private EditText et_name;
    @FieldOption
    private EditText et_card_num;


    @FieldOption(required = true)
    private View tv_confirm;
    /**
     * SharedPreferences keys from the collection config. offonKey holds a flag, and when that flag
     * is false the address stored under lastKey is restored on start.
     */
    private String offonKey;
    private String lastKey;

    private LocationHelper locationService;
    /**
     * Set to 0 after an automatic location fix and to 1 after an address is chosen in
     * HandleLocationActivity.
     */
    private int isManualPos;
    /**
     * The road entry that matches mapLocation. updateConfirmState requires it to be non-null, so
     * no submit is possible before the road list and a location have both arrived.
     */
    private CommonBean section;
    /**
     * Street or section name used to find the matching road in commonBeans. It comes from the
     * location fix, or from the section of a manually chosen address.
     */
    private String mapLocation;
    /**
     * True while the address field holds non-blank text. It is kept by the et_address watcher, not
     * computed at submit time.
     */
    private boolean isAddressEdited;
    private Subscription roadSubscription;
    private Subscription clickSubscription;

    private LatLng currentLatLng;
    private CompnyBean compnyBean;

    private CourierService courierService;
    private Subscription compnySubscription;
    private Subscription illegalSubscription;
    private List<CommonBean> commonBeans;
    private List<CompnyBean> compnyBeans;
    /**
     * Sub-types grouped by the id of their parent type. The isChecked flags of the entries in this
     * map are what hasCheckedIllegalType and commitReport read. It stays null until the type list
     * has loaded once.
     */
    private Map<String, List<CourierIllegalTypeInfo>> courierIllegalTypeInfoList;
    private int imageWidth;
    private int imgCornner;
    private String parkedPhotoPath;
    private String platePhotoPath;
    private String parkedCurrentTime;
    private String plateCurrentTime;
    /**
     * Relative endpoint passed to uploadParkCarNo. It is set in initAfterViews.
     */
    private String url;
    private CollectionFactory collectionImpl;

    /**
     * Launches the screen. The type value ends up in parkedType and therefore in reportType.
     */
    public static void start(Activity activity, int type) {
        Intent intent = new Intent(activity, TemporaryObtainEvidenceActivity.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The current field value (0) is the fallback when no "type" extra is present.
        parkedType = getIntent().getIntExtra("type", parkedType);
        imageWidth = (int) getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = (int) getResources().getDimensionPixelSize(R.dimen.size_03dp);
        this.mCollectService = HttpFactory.getInstance(super.app).create(IllegalParkApi.class);
        this.collectUploadService = HttpFactory.getInstance(super.app).create(IllegalCollectApi.class);
        this.courierService = HttpFactory.getInstance(super.app).create(CourierService.class);
        // The location client is started in initAfterViews and on retry, and released in
        // onDestroy. Its results arrive through the listener set in initAfterViews.
        this.locationService = new LocationHelper(super.app, LocationHelper.createOnceClientOption());
        collectionImpl = new CollectionFactory(parkedType);
    }

    @Override
    protected void bindViews(View view) {
        final View decorView = getWindow().getDecorView();
        // Shrinks the root view to the visible window area so content above the soft keyboard
        // stays reachable. Example: visible bottom 1200px and root top 200px give a root height of
        // 1000px.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);

                // setLayoutParams causes another layout pass, which fires this listener again.
                // Comparing with the stored bottom makes that repeat pass a no-op.
                if (mLastHeight != rect.bottom) {

                    mLastHeight = rect.bottom;
                    ViewGroup.LayoutParams lp = view.getLayoutParams();

                    lp.height = rect.bottom - view.getTop();
                    //除了高度，其他都不变
                    view.setLayoutParams(lp);
                }
            }
        });
        ViewClickSource clickSource = new ViewClickSource();
        clickSource.bind(tv_handle);
        // throttleFirst lets only the first tap in each 1000 ms window through, so a double tap
        // opens HandleLocationActivity once.
        clickSubscription = Observable.create(clickSource)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        handleClick((View) o);
                    }

                    void handleClick(View view) {
                        switch (view.getId()) {
                            case R.id.tv_handle: {
                                HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
                            }
                            break;

                        }
                    }
                });

        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The preview gets a copy, so changes made there cannot alter morePhotos directly.
                // Deletions come back through the PHOTO_PREVIEW_DELETE broadcast instead.
                ArrayList<String> photoPaths = new ArrayList<>();
                photoPaths.addAll(morePhotos);
                PhotoPreviewActivity.launchFromContext(mContext, photoPaths, position);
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
                // Whitespace-only text counts as empty. The field's selected state mirrors the
                // flag before the submit button is re-evaluated.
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
    }

    private int mLastHeight;

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Endpoint and pref keys are set before the location listener and saved-address restore
        // below, which depend on them.
        url = "app/deliveryReport/submitTempReport.json";
        offonKey = collectionImpl.config.getHandleKey();
        lastKey = collectionImpl.config.getAddressKey();
        tv_title.setText(collectionImpl.config.getTitleRes());
        // Reached after each startLocation call. A failed fix only shows a toast and leaves the
        // previous address and coordinates unchanged.
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation loc) {
                if (isFinishing()) {
                    return;
                }

                dismissProgressDialog();
                if (loc == null) {
                    showShortToastRes(R.string.refreshLocationError);
                } else if (loc.getErrorCode() != 0) {
                    // 位置更新失败
                    showShortToastRes(R.string.refreshLocationError);
                } else {
                    currentLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                    mapLocation = LocationHelper.getStreet(loc);
                    // setText runs the et_address watcher at once, so isAddressEdited is already
                    // current when updateConfirmState runs two lines later.
                    et_address.setText(LocationHelper.getAddress(loc));
                    et_address.setSelection(et_address.getText().length());
                    updateSection();
                    updateConfirmState();
                    isManualPos = 0;
                }
            }
        });

        // The flag defaults to true, so on first use nothing is restored. Only when it was stored
        // as false does the saved address get applied before the live fix arrives.
        boolean reminds = (boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
        if (!reminds) {
            applyLocation(SharedPrefsUtil.getLocationAddress(mContext, lastKey));
        }

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // A retry reloads the roads and the location. Companies and illegal types are
                // requested again only while they have not loaded yet.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadCommonBeans();
                    locationService.startLocation();
                    if (compnyBeans == null) {
                        loadCompanies();
                    }
                    if (courierIllegalTypeInfoList == null) {
                        loadIllegalTypes();
                    }
                }
            }
        });

        // Without network only the error view is shown. The retry listener above later makes the
        // same four requests.
        if (checkNetworkAvailable()) {
            loadCommonBeans();
            locationService.startLocation();
            loadCompanies();
            loadIllegalTypes();
        } else {
            mLoadingView.showError();
        }
    }


    /**
     * Picks the road whose name equals mapLocation. If none matches, it prepends an entry with id
     * 0 for that name, and removeNewSection and isFirstSectionNew treat id 0 as that marker.
     * Nothing happens until both the road list and a location name exist.
     */
    private void updateSection() {
        if (commonBeans == null || TextUtils.isEmpty(mapLocation)) {
            return;
        }

        for (CommonBean bean : commonBeans) {
            if (mapLocation.equals(bean.name)) {
                section = bean;
                return;
            }
        }

        // add new section
        CommonBean bean = new CommonBean();
        bean.id = 0;
        bean.name = mapLocation;
        commonBeans.add(0, bean);
        section = bean;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.rl_photos:
                // The current paths are passed in as the preselection. REQUEST_PHOTO_MORE then
                // receives the full new selection.
                PhotoPickerActivity.launchWithSelect(mContext, REQUEST_PHOTO_MORE, MAX_PHOTOS, true, morePhotos);
                break;
            case R.id.tv_company: {
                // Taps are ignored until loadCompanies has stored a list.
                if (compnyBeans != null) {
                    showCompanyDialog();
                }
            }
            break;
            case R.id.tv_confirm:
                // 提交
                boolean confirm = updateConfirmState();
                if (confirm) {
                    if (checkNetworkAvailable()) {
                        commitReport();
                    }
                }
                break;
            case R.id.tv_scanUserID:
                // The result arrives in onActivityResult under REQUESTCODE_USERID.
                ScanActivity.start(this, 2, true, REQUESTCODE_USERID);
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }


    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // Sent by the preview screen when a photo is deleted there. The path is matched against
        // morePhotos.
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String photoPath = intent.getStringExtra("photoPath");
            if (photoPath == null) return;

            main:
            {
                // Searches from the end and removes only the first match, so a duplicated path
                // loses one copy per broadcast.
                for (int i = morePhotos.size() - 1; i >= 0; i--) {
                    if (photoPath.equals(morePhotos.get(i))) {
                        morePhotos.remove(i);
                        // The last grid child is not a photo (recycleAllButLast keeps it), so the
                        // view at index i is removed only while i points at a photo view.
                        if (i < gl_photos.getChildCount() - 1) {
                            gl_photos.removeViewAt(i);
                        }
                        break main;
                    }
                }
                // Path not found: nothing changed, so the add tile's visibility is left as it is.
                return;
            }

            if (morePhotos.size() < MAX_PHOTOS) {
                rl_photos.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // The scan fills name and ID number. When the scan returns no identity, nothing is
                // filled and its photo is not added.
                case REQUESTCODE_USERID:
                    IdentifyResult identifyResult = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                    String photo = data.getStringExtra("photoPath");
                    if (identifyResult == null) {
                        return;
                    }
                    et_name.setText(identifyResult.name);
                    et_name.setSelection(et_name.getText().length());
                    et_card_num.setText(identifyResult.idNo);
                    et_card_num.setSelection(et_card_num.getText().length());
                    // The scanned image joins the evidence photos. addPhoto ignores a null path.
                    addPhoto(photo);
                    break;
                case REQUESTCODE_HANDLE: {
                    LocationAddress locationAddress = (LocationAddress) data.getSerializableExtra("locationAddress");
                    // applyLocation returns early on a null address, yet isManualPos is still set
                    // to 1 afterwards.
                    applyLocation(locationAddress);
                    isManualPos = 1;
                }
                break;
                case REQUEST_PHOTO_MORE: {
                    ArrayList<String> data1 = data.getStringArrayListExtra("photoPaths");
                    // An empty or missing selection keeps the current photos.
                    if (data1 == null || data1.isEmpty()) return;

                    // Rebuilds from scratch. Because addPhoto inserts at the front, the order
                    // flips: picked [a,b,c] ends as morePhotos [c,b,a].
                    morePhotos.clear();
                    gl_photos.recycleAllButLast();

                    for (String path : data1) {
                        addPhoto(path);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves at once only when no photo path or photo and no checked sub-type exist. Otherwise
        // EntryBackDialog must confirm before finishing.
        if (TextUtils.isEmpty(platePhotoPath) && TextUtils.isEmpty(parkedPhotoPath) && morePhotos.isEmpty() && !hasCheckedIllegalType()) {
            super.onBackPressed();
            return;
        }

        showBackDialog();
    }

    @Override
    protected void onDestroy() {
        // Stops location updates and every pending request so no callback touches views after
        // destruction.
        if (locationService != null) {
            locationService.destroy();
        }
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        if (clickSubscription != null) {
            clickSubscription.unsubscribe();
        }

        if (compnySubscription != null) {
            compnySubscription.unsubscribe();
        }

        if (illegalSubscription != null) {
            illegalSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void addPhoto(String photo) {
        if (photo == null) {
            return;
        }
        // Front insertion keeps the list index equal to the grid index, which the delete broadcast
        // relies on.
        morePhotos.add(0, photo);
        morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());
        ScaleImageView iv = new ScaleImageView(mContext);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Loads a square thumbnail of imageWidth pixels, center-cropped, with imgCornner rounded
        // corners.
        Glide.with(mContext).load(photo)
                .fitCenter().override(imageWidth, imageWidth)
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                        new RoundedCornersTransformation(mContext, imgCornner)})
                .into(iv);
        gl_photos.addViewAtStart(iv);
        // The add tile hides once the limit is reached. Example: the 30th photo makes size 30 and
        // the tile is GONE. Deleting one shows it again.
        rl_photos.setVisibility(morePhotos.size() >= MAX_PHOTOS ? View.GONE : View.VISIBLE);
    }

    /**
     * True if any sub-type in any parent group is checked. Selections made under a parent that is
     * no longer shown still count.
     */
    private boolean hasCheckedIllegalType() {
        if (courierIllegalTypeInfoList == null) return false;

        Iterator<Map.Entry<String, List<CourierIllegalTypeInfo>>> iterator = courierIllegalTypeInfoList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<CourierIllegalTypeInfo>> next = iterator.next();
            for (CourierIllegalTypeInfo typeInfo : next.getValue()) {
                if (typeInfo.isChecked) {
                    return true;
                }
            }
        }
        return false;
    }

    private void onEmptyHook() {
    }

    /**
     * Used for the saved address at start and for a manually picked one. A null argument changes
     * nothing.
     */
    private void applyLocation(LocationAddress locationAddress) {
        if (locationAddress == null) return;

        // Drops any id-0 entry added earlier so the new section is matched against the real road
        // list.
        removeNewSection();
        currentLatLng = locationAddress.latLng.toGaodeLatLng();
        mapLocation = locationAddress.section;
        et_address.setText(locationAddress.address);
        et_address.setSelection(et_address.getText().length());
        updateSection();
        updateConfirmState();
        isManualPos = 1;
    }


    private boolean updateConfirmState() {
        // All six must hold: a non-blank address, a matched road section, at least one checked
        // sub-type, a non-empty name, a non-empty ID number and a chosen company.
        boolean enabled = isAddressEdited
                && section != null
                && hasCheckedIllegalType()
                && !TextUtils.isEmpty(et_name.getText().toString())
                && !TextUtils.isEmpty(et_card_num.getText().toString())
                && compnyBean != null;

        tv_confirm.setEnabled(enabled);
        return enabled;
    }

    /**
     * Only this request controls the full-screen loading view. On success it shows the form; on
     * error or a non-zero code it shows the retry view.
     */
    private void loadCommonBeans() {
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        // Only the newest subscription is kept. The old one gets the same unsubscribe() call that
        // onDestroy makes.
        roadSubscription = mCollectService.getRoadList()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
                    @Override
                    public void onNext(HttpResult<List<CommonBean>> listHttpResult) {
                        handleResult(listHttpResult);
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mLoadingView.showError();
                        dismissProgressDialog();
                    }

                    // Replacing commonBeans drops any id-0 entry. updateSection then re-matches
                    // the current mapLocation against the fresh list.
                    void handleResult(HttpResult<List<CommonBean>> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                commonBeans = result.data;
                                updateSection();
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
     * Clears the address and coordinates and starts a new fix behind a progress dialog. The
     * location listener dismisses that dialog.
     */
    private void resetLocation() {
        if (checkNetworkAvailable()) {
            removeNewSection();
            showProgressDialog();
            // Empty text makes the watcher reset isAddressEdited, so updateConfirmState below
            // disables submit until the new fix arrives.
            et_address.setText("");
            currentLatLng = null;
            locationService.startLocation();
            updateConfirmState();
        }
    }

    /**
     * Removes only the first entry, and only when it carries the id-0 marker.
     */
    private void removeNewSection() {
        if (commonBeans == null || commonBeans.isEmpty()) return;

        if (commonBeans.get(0).id == 0) {
            Logger.log("remove new...");
            commonBeans.remove(0);
        }
    }

    private void showBackDialog() {
        final EntryBackDialog dialog = new EntryBackDialog(mContext);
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
     * Blocks a second submission while an upload is running. The upload subscriber clears it in
     * onCompleted or onError.
     */
    boolean isCommit = false;

    /**
     * Checks run in order: at least one photo, a location fix, then network type. Only then is the
     * request map assembled and handed to MapUploadDialog.
     */
    private void commitReport() {
        if (morePhotos.isEmpty()) {
            showShortToast("请添加违法照片");
            return;
        }

        if (currentLatLng == null) {
            showShortToast("请重新定位");
            return;
        }

        // A network type of 0 stops the submit. A type other than 3 or 4 only shows a warning
        // toast and the submit continues.
        int networkClass = AppUtils.getNetworkType((Context) mContext);
        if (networkClass == 0) {
            showShortToastRes(R.string.loadNetworkError);
            return;
        }
        if (networkClass != 3 && networkClass != 4) {
            showShortToastRes(R.string.loadNetwork4GError);
        }
        // Placed after the checks, so a failed check never leaves isCommit set.
        if (isCommit) {
            return;
        }
        isCommit = true;
        final String addr = et_address.getText().toString().trim();
        final String remark = et_addressRemark.getText().toString().trim();
        final Map<String, String> commitMap = new HashMap<>();
        String checkedIllegalTypes = "";
        if (courierIllegalTypeInfoList != null) {
            Iterator<Map.Entry<String, List<CourierIllegalTypeInfo>>> iterator = courierIllegalTypeInfoList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<CourierIllegalTypeInfo>> next = iterator.next();
                for (CourierIllegalTypeInfo typeInfo : next.getValue()) {
                    if (typeInfo.isChecked) {
                        // Collects ids from every group and removes the trailing comma below.
                        // Example: checked ids 5 and 9 give "5,9," and then "5,9".
                        checkedIllegalTypes += typeInfo.id + ",";
                    }
                }
            }
        }
        if (checkedIllegalTypes.length() > 0) {
            checkedIllegalTypes = checkedIllegalTypes.substring(0, checkedIllegalTypes.length() - 1);
        }
        // A missing company is sent as an empty string. The confirm state normally requires one.
        commitMap.put("companyNo", compnyBean == null ? "" : compnyBean.getCompanyNo() + "");
        commitMap.put("illegalType", checkedIllegalTypes);
        commitMap.put("userName", et_name.getText().toString());
        commitMap.put("identNo", et_card_num.getText().toString());
        commitMap.put("address", addr);
        commitMap.put("lat", String.valueOf(currentLatLng.latitude));
        commitMap.put("lng", String.valueOf(currentLatLng.longitude));
        commitMap.put("reportType", String.valueOf(parkedType));
        commitMap.put("remark", remark);

        final List<MultipartBean> multipartBeans = new ArrayList<>();

        StringBuilder photoDescs = new StringBuilder();
        StringBuilder photoTimes = new StringBuilder();

        if (!morePhotos.isEmpty()) {
            for (int i = 0; i < morePhotos.size(); i++) {
                File file = new File(morePhotos.get(i));
                // Paths that no longer point at a file are left out of the upload.
                if (file != null && file.isFile()) {
                    multipartBeans.add(new MultipartBean("files", file));
                    photoDescs.append(",");
                    photoDescs.append(getString(R.string.parkedMorePhoto));
                    photoTimes.append(",");
                    photoTimes.append(morePhotoTakeTimes.get(i));
                }
            }
        }

        // The subclass supplies the request. MapUploadDialog passes in the text fields and file
        // parts built from the map and beans above.
        new MapUploadDialog(mContext, commitMap, multipartBeans) {
            @Override
            protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> requestBody,
                                    List<MultipartBody.Part> parts) {
                collectUploadService.uploadParkCarNo(url, requestBody, parts)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<String>>() {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                handleResult(result);
                            }

                            // Runs after a normal response whatever its code, so a rejected report
                            // (non-zero code) also closes the dialog and allows another submit.
                            @Override
                            public void onCompleted() {
                                dialog.cancel();
                                isCommit = false;
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                dialog.cancel();
                                showShortToastRes(R.string.commitError);
                                Logger.error(throwable);
                                isCommit = false;
                            }

                            void handleResult(HttpResult<String> result) {
                                if (result != null) {
                                    // Code 0 ends the screen with RESULT_OK. Any other code keeps
                                    // all input and shows the server message.
                                    if (result.code == 0) {
                                        showShortToastRes(R.string.commitSuccess);
                                        dialog.cancel();
                                        setResult(Activity.RESULT_OK, new Intent());
                                        finish();
                                    } else {
                                        showShortToast(result.msg);
                                    }
                                }
                            }
                        });
            }
        }.show();
    }

    /**
     * Clears the photo and time state and the grid's photo views, then reloads roads when the
     * first entry is missing or marked new.
     */
    private void resetForm() {
        parkedPhotoPath = null;
        platePhotoPath = null;
        morePhotos.clear();
        morePhotoTakeTimes.clear();
        parkedCurrentTime = null;
        plateCurrentTime = null;
        gl_photos.recycleMiddleViews();
        tv_confirm.setEnabled(false);
        onEmptyHook();
        // isFirstSectionNew also returns true for a null or empty list, so a missing road list
        // triggers a reload here too.
        boolean newSectionAdded = isFirstSectionNew();

        if (newSectionAdded) {
            if (commonBeans != null) {
                commonBeans.clear();
            }
            if (checkNetworkAvailable()) {
                showProgressDialog();
                loadCommonBeans();
            } else {
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
    }


    /**
     * Failures only dismiss the progress dialog or toast. compnyBeans stays null, so company taps
     * do nothing and the retry handler requests the list again.
     */
    private void loadCompanies() {
        if (compnySubscription != null) {
            compnySubscription.unsubscribe();
        }
        compnySubscription = courierService.listCompanies("")
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CompnyBean>>>() {
                    @Override
                    public void onNext(HttpResult<List<CompnyBean>> listHttpResult) {
                        handleResult(listHttpResult);
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dismissProgressDialog();
                    }

                    // A null result is ignored silently. A non-zero code shows its message.
                    void handleResult(HttpResult<List<CompnyBean>> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                compnyBeans = result.data;
                            } else {
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }

    /**
     * Passes a copy of the list and the current choice. A selection updates the label and
     * re-checks the confirm state.
     */
    private void showCompanyDialog() {
        ArrayList<CompnyBean> list = new ArrayList<>();
        for (CompnyBean compnyBean : compnyBeans) {
            list.add(compnyBean);
        }

        EntrySelectDialog<CompnyBean> dialog = new EntrySelectDialog<CompnyBean>(mContext, list, getString(R.string.courier_current_send),
                compnyBean);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CompnyBean>() {
            @Override
            public void onSelect(CompnyBean bean) {
                compnyBean = bean;
                tv_company.setText(bean.getCompanyName());
                updateConfirmState();
            }
        });
        dialog.show();
    }


    /**
     * True for a null or empty list as well as for an id-0 first entry.
     */
    private boolean isFirstSectionNew() {
        return commonBeans == null || commonBeans.isEmpty() || commonBeans.get(0).id == 0;
    }

    /**
     * Failures never fill courierIllegalTypeInfoList, so the retry handler can request the list
     * again.
     */
    private void loadIllegalTypes() {
        if (illegalSubscription != null) {
            illegalSubscription.unsubscribe();
        }

        illegalSubscription = courierService.listIllegalTypeList()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CourierIllegalTypeInfo>>>() {
                    @Override
                    public void onNext(HttpResult<List<CourierIllegalTypeInfo>> listHttpResult) {
                        handleResult(listHttpResult);
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dismissProgressDialog();
                    }

                    // Builds the two-level picker. Entries of result.data are the parent types.
                    // The items in their syleTo are grouped by each item's own parentId.
                    void handleResult(HttpResult<List<CourierIllegalTypeInfo>> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                List<CourierIllegalTypeInfo> parentCourierIllegalTypeInfo = new ArrayList<>();
                                final Map<String, List<CourierIllegalTypeInfo>> stringCourierIllegalTypeInfoMap = new HashMap<>();
                                Iterator<CourierIllegalTypeInfo> iterator = result.data.iterator();
                                while (iterator.hasNext()) {
                                    CourierIllegalTypeInfo nextdata = iterator.next();
                                    parentCourierIllegalTypeInfo.add(nextdata);
                                    // Example: parent P1 with syleTo [a,b], both with parentId
                                    // "P1", gives {"P1":[a,b]}. Items with an empty parentId are
                                    // dropped.
                                    if (nextdata.syleTo != null) {
                                        for (int i = 0; i < nextdata.syleTo.size(); i++) {
                                            final CourierIllegalTypeInfo item = nextdata.syleTo.get(i);
                                            if (!TextUtils.isEmpty(item.parentId)) {
                                                if (stringCourierIllegalTypeInfoMap.containsKey(item.parentId)) {
                                                    List<CourierIllegalTypeInfo> courierIllegalTypeInfos = stringCourierIllegalTypeInfoMap.get(item.parentId);
                                                    courierIllegalTypeInfos.add(item);
                                                    stringCourierIllegalTypeInfoMap.put(item.parentId, courierIllegalTypeInfos);
                                                } else {
                                                    List<CourierIllegalTypeInfo> courierIllegalTypeInfos = new ArrayList<>();
                                                    courierIllegalTypeInfos.add(item);
                                                    stringCourierIllegalTypeInfoMap.put(item.parentId, courierIllegalTypeInfos);
                                                }
                                            }
                                        }
                                    }
                                }
                                // One fixed-size button per parent type goes into the vertical
                                // list, replacing any earlier set.
                                ll_illegal_parent_type.removeAllViews();
                                int pos = 0;
                                for (final CourierIllegalTypeInfo item : parentCourierIllegalTypeInfo) {
                                    final TextView textView = new TextView(TemporaryObtainEvidenceActivity.this);
                                    textView.setText(item.illegalName);
                                    textView.setGravity(Gravity.CENTER);
                                    textView.setMaxLines(1);
                                    textView.setTag(item);
                                    // The first parent starts selected and its sub-types are shown
                                    // at once. Every later button gets a 10dp top margin.
                                    if (pos == 0) {
                                        item.isChecked = true;
                                        textView.setBackgroundResource(R.drawable.bg_ebf5ff_border_3396fc_30);
                                        textView.setTextColor(getResources().getColor(R.color.color_3396fc));
                                        showIllegalSubTypes(item.id, stringCourierIllegalTypeInfoMap);
                                    } else {
                                        item.isChecked = false;
                                        textView.setBackgroundResource(R.drawable.bg_eeeeee_border_333333_30);
                                        textView.setTextColor(getResources().getColor(R.color.color_333333));
                                    }

                                    int width = (int) getResources().getDimension(R.dimen.size_72dp);
                                    int height = (int) getResources().getDimension(R.dimen.size_25dp);
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                                    if (pos != 0) {
                                        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.size_10dp);
                                    }
                                    ll_illegal_parent_type.addView(textView, layoutParams);
                                    pos++;
                                    textView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Single selection: every parent button is cleared
                                            // through its tag before the tapped one is
                                            // highlighted. Its sub-types are then looked up by the
                                            // parent's id.
                                            for (int i = 0; i < ll_illegal_parent_type.getChildCount(); i++) {
                                                if (ll_illegal_parent_type.getChildAt(i) instanceof TextView) {
                                                    final TextView childAt = (TextView) ll_illegal_parent_type.getChildAt(i);
                                                    ((CourierIllegalTypeInfo) childAt.getTag()).isChecked = false;
                                                    childAt.setBackgroundResource(R.drawable.bg_eeeeee_border_333333_30);
                                                    childAt.setTextColor(getResources().getColor(R.color.color_333333));
                                                }
                                            }
                                            item.isChecked = true;
                                            textView.setBackgroundResource(R.drawable.bg_ebf5ff_border_3396fc_30);
                                            textView.setTextColor(getResources().getColor(R.color.color_3396fc));
                                            showIllegalSubTypes(item.id, stringCourierIllegalTypeInfoMap);
                                        }
                                    });

                                }
                                // Published only after the views are built, so the field changes
                                // from null to a full map in one step.
                                courierIllegalTypeInfoList = stringCourierIllegalTypeInfoMap;
                            } else {
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }

    /**
     * Redraws the sub-type chips for one parent. A parent with no group leaves the chip area
     * empty.
     */
    private void showIllegalSubTypes(String typeId, Map<String, List<CourierIllegalTypeInfo>> stringCourierIllegalTypeInfoMap) {
        ll_illegal_type.removeAllViews();
        final List<CourierIllegalTypeInfo> courierIllegalTypeInfos = stringCourierIllegalTypeInfoMap.get(typeId);
        if (courierIllegalTypeInfos == null) return;
        Iterator<CourierIllegalTypeInfo> iterator = courierIllegalTypeInfos.iterator();
        while (iterator.hasNext()) {
            final CourierIllegalTypeInfo nextdata = iterator.next();
            final TextView textView = new TextView(this);
            textView.setText(nextdata.illegalName);
            textView.setPadding((int) getResources().getDimension(R.dimen.size_12dp),
                    (int) getResources().getDimension(R.dimen.size_03dp),
                    (int) getResources().getDimension(R.dimen.size_12dp),
                    (int) getResources().getDimension(R.dimen.size_03dp));
            // Chips take their style from the stored flag, so selections survive switching to
            // another parent and back.
            if (nextdata.isChecked) {
                textView.setBackgroundResource(R.drawable.bg_4281e8_2);
                textView.setTextColor(getResources().getColor(R.color.white));
            } else {
                textView.setBackgroundResource(R.drawable.bg_white_2);
                textView.setTextColor(getResources().getColor(R.color.color_999999));
            }
            textView.setMaxLines(1);
            ll_illegal_type.addView(textView);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles one sub-type independently. Several can be checked, and all
                    // of them are submitted.
                    if (nextdata.isChecked) {
                        nextdata.isChecked = false;
                        textView.setBackgroundResource(R.drawable.bg_white_2);
                        textView.setTextColor(getResources().getColor(R.color.color_999999));
                    } else {
                        nextdata.isChecked = true;
                        textView.setBackgroundResource(R.drawable.bg_4281e8_2);
                        textView.setTextColor(getResources().getColor(R.color.white));
                    }
                    updateConfirmState();
                }
            });
        }
    }

}
