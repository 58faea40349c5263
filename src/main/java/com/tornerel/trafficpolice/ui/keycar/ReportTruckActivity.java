/*
 * Collects a report on a truck (plate, driver, ID number, address, road section, violation tags,
 * remark and photos) and uploads it as a multipart request. initData creates the HTTP services and
 * a one-shot location helper. bindViews prepares the lists, requests the violation codes and wires
 * the input listeners. initAfterViews then reads offonKey, which bindViews sets, so it relies on
 * bindViews having run first. A location result and the road-list response both call matchSection,
 * which works only once both have arrived. Every input change recomputes updateConfirmState, and
 * commitReport builds the request from the same fields the confirm button checks.
 */
package com.tornerel.trafficpolice.ui.keycar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.IllegalParkApi;
import app.api.VehicleService;
import app.api.LocationHelper;

import binding.EditTextChangeSource;
import binding.ViewClickSource;

import app.util.Logger;
import app.util.PhoneUtils;
import app.util.SharedPrefsUtil;
import app.util.AppUtils;
import app.util.DateUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.CodeInfoBean;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.bean.LocationAddress;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.dialog.SecondRoadDialog;
import com.tornerel.trafficpolice.dialog.UserIdScanDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.HandleLocationActivity;
import com.tornerel.trafficpolice.ui.LocationSearchActivity;
import com.tornerel.trafficpolice.ui.PhotoPickerActivity;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ToastUtil;
import com.google.gson.Gson;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagFlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_report_truck)
public class ReportTruckActivity extends BaseToolbarActivity {
    private static final String TAG = "ReportTruckActivity";

    /**
     * Request codes used when launching scan, search, picker and manual-location screens;
     * onActivityResult switches on them, and the USERID and DRIVES codes share one branch.
     */
    private final static int REQUESTCODE_PLATE = 1;
    private final static int REQUESTCODE_USERID = 2;
    private final static int REQUESTCODE_DRIVES = 3;
    private final static int REQUESTCODE_HANDLE = 4;
    public static final int REQUEST_SEARCH = 5;
    public static final int REQUEST_PHOTO = 6;

    /**
     * Built with the once-client option, so each startLocation call yields a single callback to
     * the listener set in initAfterViews.
     */
    private LocationHelper locationService;

    private IllegalParkApi mCollectService;
    private VehicleService keyCarService;

    /**
     * Upper limit passed to the photo picker and quoted in the limit toast in onClick.
     */
    private static final int MAX_PHOTO = 30;

    /**
     * Road sections from the server, null until loadRoadList succeeds; matchSection may insert an
     * id-0 entry at index 0 for a street name the list lacks.
     */
    private List<CommonBean> commonBeans;
    /**
     * Violation codes that back tagAdapter; it is the same list instance, so it is changed in
     * place and followed by notifyDataChanged rather than reassigned.
     */
    private List<CodeInfoBean> codeInfoBeans;

    private TagAdapter tagAdapter;

    private String plateNo;
    private KeyCarInfo.Driver driver;
    /**
     * Timestamp taken when a plate scan result comes back, alongside platePhotoPath and carColor.
     */
    private String plateCurrentTime;

    @FieldOption
    private ScrollView sv_root;

    @FieldOption
    private TextView tv_title;

    @FieldOption(required = true)
    private View iv_return;

    @FieldOption(required = true)
    private TextView tv_scanPlate;

    @FieldOption
    private EditText et_plateNum;

    @FieldOption(required = true)
    private TextView tv_driver;

    @FieldOption
    private EditText et_driver;

    @FieldOption
    private EditText et_identification_number;

    @FieldOption
    private EditText et_address;

    @FieldOption
    private TagFlowLayout tag;

    @FieldOption
    private EditText et_remark;

    @FieldOption
    private LinearLayout ll_photos;//照片布局

    @FieldOption(required = true)
    private TextView tv_section;

    @FieldOption
    private CheckBox cb_location;//自动定位还是人工定位的开关

    @FieldOption(required = true)
    private TextView btn_pick_photo;//选择照片的按钮

    @FieldOption(required = true)
    private TextView tv_confirm;
    @FieldOption(required = true)
    private TextView tv_handle;

    @FieldOption
    private HorizontalScrollView hsv_photos;

    @FieldOption
    private LoadingView mLoadingView;//键车的加载 本页面的信息

    /**
     * typeSubscription and roadSubscription are unsubscribed before each reload, so only the
     * latest request's result touches the views.
     */
    private Subscription typeSubscription;
    private Subscription clickSubscription;
    private Subscription roadSubscription;

    /**
     * Set to 0 after an automatic fix and to 1 after a cached or manually picked location is
     * applied.
     */
    private int isManualPos;//是否是人工复位 开关打开时 就是 自动定位  开关关闭是人工定位 是否进入填写定位或者选择定位
    /**
     * These four flags are kept current by the input listeners, and updateConfirmState requires
     * all of them to be true.
     */
    private boolean isPlateEdited;
    private boolean isDriverEdited;
    private boolean isCardEdited;
    private boolean isAddressEdited;

    /**
     * Chosen road section; its id is sent as roadId, and id 0 marks a name taken from the map that
     * is sent as road as well.
     */
    private CommonBean section;
    /**
     * Null while no fix or cached location is applied; commitReport refuses to upload in that
     * state.
     */
    private LatLng currentLatLng;
    private String platePhotoPath;//车牌的扫描图片地址
    private String userIdPhotoPath;//司机的扫描图片地址
    /**
     * Street name from the latest fix or cached location, compared by exact string equality with
     * section names in matchSection.
     */
    private String mapLocation;//，地图定位 所在的路段

    /**
     * Selected photo paths, kept in the same order as the children of ll_photos, whose tags hold
     * each child's index in this list.
     */
    private ArrayList<String> photos;
    private int imageWidth;
    private int imgCornner;
    private int space;

    private String carColor;

    /**
     * Preference keys: offonKey stores the automatic/manual switch and lastKey the last manually
     * used location.
     */
    private String offonKey;
    private String lastKey;

    /**
     * Both extras are optional; fillDriverInfo skips a null driver and an empty plate.
     */
    public static void start(Context context, KeyCarInfo.Driver driver, String plateNo) {
        Intent starter = new Intent(context, ReportTruckActivity.class);
        starter.putExtra("driver", driver);
        starter.putExtra("plateNo", plateNo);
        context.startActivity(starter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        keyCarService = HttpFactory.getInstance(app).create(VehicleService.class);
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.reportkeypoingCar);
        driver = (KeyCarInfo.Driver) getIntent().getSerializableExtra("driver");
        plateNo = getIntent().getStringExtra("plateNo");
        fillDriverInfo();

        // 设置定位的回调监听
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // The one-shot fix can arrive after the screen is closing, so the views are left
                // alone then.
                if (isFinishing()) {
                    return;
                }
                // Closes the progress dialog that resetLocation shows before requesting a fix; a
                // failed fix closes it too.
                dismissProgressDialog();
                if (amapLocation == null) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }
                if (amapLocation.getErrorCode() != 0) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }

                currentLatLng = new LatLng(amapLocation.getLatitude(),
                        amapLocation.getLongitude());
                mapLocation = LocationHelper.getStreet(amapLocation);
                et_address.setText(LocationHelper.getAddress(amapLocation));
                et_address.setSelection(et_address.getText().length());

                // Does nothing if the road list has not loaded yet; loadRoadList calls
                // matchSection again when it arrives, so either arrival order ends in a match.
                matchSection();
                updateConfirmState();
                isManualPos = 0;
            }
        });

        // The default of true means automatic location on first use; false means the user sets the
        // position by hand.
        boolean locationOn = (Boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);//false 是 人工定位 true  是自动定位
        cb_location.setChecked(locationOn);
        tv_handle.setEnabled(!locationOn); //自动定位则 手动定位 不可点
        // In manual mode no fix is requested; the cached address and section from the last manual
        // report are restored instead.
        if (!locationOn) {
            LocationAddress lastLocation = SharedPrefsUtil.getLocationAddress(mContext, lastKey);// 上一次缓存的地址和路段
            applyLocation(lastLocation);
        }
        // locationOn is captured as it was at startup, so a retry starts location according to
        // that value even if the checkbox was toggled since.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadCodeTypes();
                    loadRoadList();
                    if (locationOn) {
                        locationService.startLocation();
                    }
                }
            }
        });
        // Violation codes were already requested in bindViews, so only the road list and location
        // start here.
        if (checkNetworkAvailable()) {
            loadRoadList();//加载常用路段
            if (locationOn) {
                locationService.startLocation();//开启定位
            }
        } else {
            // Offline at start: the error view is shown and its retry listener reloads everything.
            mLoadingView.showError();
        }
    }

    /**
     * Only non-empty values are written; each setText triggers the matching text listener, so the
     * edited flags are updated as if the user had typed.
     */
    private void fillDriverInfo() {
        if (driver != null) {
            if (!TextUtils.isEmpty(driver.driverName)) {
                et_driver.setText(driver.driverName);
            }
            if (!TextUtils.isEmpty(driver.driverCode)) {
                et_identification_number.setText(driver.driverCode);
            }
        }

        if (!TextUtils.isEmpty(plateNo)) {
            et_plateNum.setText(plateNo);
        }
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        photos = new ArrayList<>();
        codeInfoBeans = new ArrayList<>();

        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_90dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_02dp);
        space = getResources().getDimensionPixelSize(R.dimen.size_10dp);

        offonKey = "location_handle_direction_truck";
        lastKey = "location_address_direction_truck";
        bindListeners();

        // The result is delivered on the main thread after this method returns, so tagAdapter is
        // assigned by the time the handler calls notifyDataChanged.
        loadCodeTypes();

        // Each tag is a fresh TextView showing configName; positions in the adapter match indices
        // in codeInfoBeans, which buildIllegalTypes relies on.
        tagAdapter = new TagAdapter<CodeInfoBean>(codeInfoBeans) {
            @Override
            public View getView(FlowLayout parent, int position, CodeInfoBean codeInfoBean) {
                TextView tv = (TextView) mInflater.inflate(R.layout.tv_tag_alarm,
                        tag, false);
                tv.setText(codeInfoBean.configName);
                return tv;
            }
        };
        tag.setAdapter(tagAdapter);
    }

    /**
     * A transport error hides the form and shows the retry view; a non-zero code or null data
     * leaves the current tags unchanged without notice.
     */
    private void loadCodeTypes() {
        if (typeSubscription != null) {
            typeSubscription.unsubscribe();
        }
        typeSubscription = keyCarService.listCodeTypes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.log(e.toString());
                        sv_root.setVisibility(View.INVISIBLE);
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    private void handleResult(HttpResult<List<CodeInfoBean>> result) {
                        if (result != null && result.code == 0) {
                            if (result.data != null) {
                                codeInfoBeans.clear();
                                codeInfoBeans.addAll(result.data);
                                tagAdapter.notifyDataChanged();
                            }
                        }
                    }
                });
    }

    /**
     * 加载路段
     */
    private void loadRoadList() {
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        roadSubscription = mCollectService.getRoadList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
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
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    private void handleResult(HttpResult<List<CommonBean>> result) {
                        if (result == null) {
                            mLoadingView.showError();
                            return;
                        }
                        // A non-zero code or null data shows the error view and the server's
                        // message.
                        if (result.code == 0 && result.data != null) {
                            sv_root.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            // Replacing the list drops any earlier placeholder; matchSection may
                            // then add one for the current street.
                            commonBeans = result.data;
                            matchSection();
                        } else {
                            mLoadingView.showError();
                            showShortToast(result.msg);
                        }
                    }
                });
    }

    /**
     * 匹配路段
     */
    private void matchSection() {
        if (commonBeans != null && !TextUtils.isEmpty(mapLocation)) {
            for (CommonBean commonBean : commonBeans) {
                if (mapLocation.equals(commonBean.name)) {
                    section = commonBean;
                    tv_section.setText(commonBean.name);
                    showSecondRoadDialog();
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
    }

    /**
     * Confirm is enabled only with a valid plate, non-empty driver, ID number and address, a
     * chosen section and at least one selected tag; photos and remark are not required.
     */
    private boolean updateConfirmState() {
        boolean enabled = true;
        enabled = enabled && isPlateEdited
                && isDriverEdited
                && isCardEdited
                && isAddressEdited
                && section != null
                && tag.getSelectedList().size() > 0;
        tv_confirm.setEnabled(enabled);
        return enabled;
    }

    /**
     * Clears the address and section label and requests a fresh fix; the section field itself
     * keeps its old value until the next matchSection call replaces it.
     */
    private void resetLocation() {
        if (checkNetworkAvailable()) {
            removeNewSectionPlaceholder();

            showProgressDialog();

            et_address.setText("");
            tv_section.setText("");

            currentLatLng = null;
            locationService.startLocation();
            updateConfirmState();
        }
    }

    /**
     * A null location (nothing cached yet) changes nothing; otherwise the stored coordinates are
     * converted with toGaodeLatLng and the stored section name is matched like a fresh street.
     */
    private void applyLocation(LocationAddress lastLocation) {
        if (lastLocation == null) {
            return;
        }
        removeNewSectionPlaceholder();
        currentLatLng = lastLocation.latLng.toGaodeLatLng();
        mapLocation = lastLocation.section;
        et_address.setText(lastLocation.address);
        et_address.setSelection(et_address.getText().length());
        matchSection();
        updateConfirmState();
        isManualPos = 1;
    }

    /**
     * An id of 0 at index 0 is taken as the entry matchSection inserted, so it is dropped before a
     * new location is matched.
     */
    private void removeNewSectionPlaceholder() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        if (commonBeans.get(0).id == 0) {
            Logger.log("remove new...");
            commonBeans.remove(0);
        }
    }

    /**
     * 用户身份识别
     */
    private void showUserIdScanDialog() {
        UserIdScanDialog userIdScanDialog = new UserIdScanDialog(mContext);
        userIdScanDialog.setListener(new UserIdScanDialog.ScanOptionListener() {
            @Override
            public void onScanOption(int option) {
                if (option == 0) {
                    ScanActivity.start(ReportTruckActivity.this, 2, true, REQUESTCODE_USERID);
                } else {
                    ScanActivity.start(ReportTruckActivity.this, 3, true, REQUESTCODE_DRIVES);
                }
            }
        });
        userIdScanDialog.show();
    }

    /**
     * Passes the section list and the current label to the search screen; its choice comes back
     * under REQUEST_SEARCH.
     */
    private void openLocationSearch() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        ArrayList<CommonBean> sections = (ArrayList<CommonBean>) commonBeans;
        String section = tv_section.getText().toString();
        LocationSearchActivity.launch(mContext, sections, section, REQUEST_SEARCH);
    }

    /**
     * Offered only when the logged-in account has orgCode "SSJJ" and secRoadStatus "1"; a picked
     * road is applied only if commonBeans contains an equal entry, and the list's own instance is
     * stored.
     */
    private void showSecondRoadDialog() {
        Account account = AccountManager.getInstance().getAccount();
        if (account == null) {
            return;
        }
        if ("SSJJ".equals(account.orgCode) && account.secRoadStatus.equals("1")) {
            if (commonBeans == null || commonBeans.isEmpty()) {
                return;
            }
            ArrayList<CommonBean> sections = (ArrayList<CommonBean>) commonBeans;
            String section = tv_section.getText().toString();
            SecondRoadDialog dialog = new SecondRoadDialog(mContext, sections, section);
            dialog.setListener(new SecondRoadDialog.RoadSelectListener() {
                @Override
                public void onRoadSelected(CommonBean road) {
                    if (commonBeans.contains(road)) {
                        ReportTruckActivity.this.section = commonBeans.get(commonBeans.indexOf(road));
                        tv_section.setText(road.name);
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
     * Replaces the whole selection because the picker is launched with the current photos and
     * returns the full set. Each thumbnail is loaded by Glide at imageWidth square, centre-cropped
     * and rounded, and tagged with its index for the preview screen.
     */
    private void setPhotos(ArrayList<String> photoPaths) {
        if (photoPaths == null) {
            return;
        }
        photos.clear();
        ll_photos.removeAllViews();
        photos.addAll(photoPaths);
        for (int i = 0; i < photoPaths.size(); i++) {
            View photoView = mInflater.inflate(R.layout.item_photo, null);
            ImageView iv_photo = (ImageView) photoView.findViewById(R.id.iv_photo);

            Glide.with(mContext)
                    .load(photoPaths.get(i))
                    .fitCenter()
                    .override(imageWidth, imageWidth)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                            new RoundedCornersTransformation(mContext, imgCornner)})
                    .into(iv_photo);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);
            lp.setMargins(space, 0, 0, 0);
            iv_photo.setTag(i);
            ll_photos.addView(iv_photo, lp);
            updatePhotoLayout();
            iv_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoPreviewActivity.launchFromContext(ReportTruckActivity.this.mContext, photos, (int) v.getTag());
                }
            });
        }
        updateConfirmState();
    }

    /**
     * From three photos on, weight 1 lets the scroll view take the remaining row width and scroll;
     * below three it just wraps its content. Example: 2 photos give weight 0.
     */
    private void updatePhotoLayout() {
        float weight;
        if (photos.size() >= 3) {
            weight = 1f;
        } else {
            weight = 0f;
        }
        hsv_photos.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight));
    }

    /**
     * Emptying codeInfoBeans and refilling it, with a notify after each step, rebuilds the tag
     * views and so drops the selected tags.
     */
    private void resetForm() {
        //车牌号
        et_plateNum.setText("");

        //司机信息
        et_driver.setText("");
        et_identification_number.setText("");
        et_remark.setText("");

        carColor = null;

        //添加照片的信息
        photos.clear();
        ll_photos.removeAllViews();
        updatePhotoLayout();

        List<CodeInfoBean> beans = new ArrayList<>();
        beans.addAll(codeInfoBeans);
        codeInfoBeans.clear();
        tagAdapter.notifyDataChanged();

        tv_confirm.setEnabled(false);

        codeInfoBeans.addAll(beans);
        tagAdapter.notifyDataChanged();

        // A placeholder first section, or an empty list, means the list is cleared and fetched
        // again; otherwise only the isSelect marks are reset.
        if (isFirstSectionNew()) {
            commonBeans.clear();
        } else {
            for (CommonBean commonBean : commonBeans) {
                commonBean.isSelect = false;
            }
        }
        clearLocation();
        if (isFirstSectionNew()) {
            if (checkNetworkAvailable()) {
                showProgressDialog();
                loadRoadList();
            } else {
                sv_root.setVisibility(View.INVISIBLE);
                mLoadingView.showError();
            }
        }
    }

    /**
     * Only automatic mode clears the location and starts a new fix; manual mode keeps the hand-set
     * address.
     */
    private void clearLocation() {
        if (cb_location.isChecked()) {
            et_address.setText("");
            tv_section.setText("");
            currentLatLng = null;
            mapLocation = null;
            locationService.startLocation();
        }
    }

    /**
     * Null or empty also counts as new, which makes resetForm reload the road list.
     */
    private boolean isFirstSectionNew() {
        if (commonBeans != null && !commonBeans.isEmpty()) {
            return commonBeans.get(0).id == 0;
        }
        return true;
    }

    /**
     * Network type 0 stops the upload; types 3 and 4 continue silently; any other value shows the
     * second toast but still continues.
     */
    private void commitReport() {
        if (currentLatLng == null) {
            showShortToast("请重新定位");
            return;
        }
        int currentNetType = AppUtils.getNetworkType(mContext);
        switch (currentNetType) {
            case 0:
                showShortToastRes(R.string.loadNetworkError);
                return;
            case 3:
            case 4:
                break;
            default:
                showShortToastRes(R.string.loadNetwork4GError);
                break;
        }
        // Built before the dialog opens; in manual mode this also saves the location cache, even
        // if the upload later fails.
        final Map<String, String> params = buildReportParams();
        final List<MultipartBean> parts = buildPhotoParts();

        Logger.d(TAG, "cofirmDatas: " + new Gson().toJson(params));
        Log.d(TAG, "cofirmDatas: " + new Gson().toJson(parts));

        // The dialog hands onUpload the fields and files as RequestBody values and multipart
        // parts.
        new MapUploadDialog(mContext, params, parts) {
            @Override
            protected void onUpload(final MapUploadDialog uploadDialog,
                                    Map<String, RequestBody> params, List<MultipartBody.Part> parts) {
                keyCarService.saveIllegalEntry(params, parts)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                                uploadDialog.cancel();
                            }

                            @Override
                            public void onError(Throwable e) {
                                uploadDialog.cancel();
                                showShortToastRes(R.string.commitError);
                                Logger.error(e);
                            }

                            @Override
                            public void onNext(Object o) {
                                handleResult((HttpResult) o);
                            }

                            // Success shows a toast, sends the "reportrecordfragment" broadcast
                            // and closes the screen; a non-zero code shows the server message, and
                            // onCompleted still cancels the dialog.
                            private void handleResult(HttpResult<String> result) {
                                if (result == null) {
                                    return;
                                }
                                if (result.code == 0) {
                                    showShortToastRes(R.string.commitSuccess);
                                    uploadDialog.cancel();
                                    Intent intent=new Intent("reportrecordfragment");
                                    sendBroadcast(intent);
                                    finish();
                                } else {
                                    showShortToast(result.msg);
                                }
                            }
                        });
            }
        }.show();
    }

    /**
     * section is non-null here because confirm stays disabled without it. roadId is always sent;
     * road carries the name only for an id-0 section, and remark only when not empty.
     */
    @NonNull
    private Map<String, String> buildReportParams() {
        String plate = et_plateNum.getText().toString().trim().toUpperCase();
        String driver = et_driver.getText().toString().trim();
        String idCard = et_identification_number.getText().toString().trim();
        String position = et_address.getText().toString().trim();
        String remark = et_remark.getText().toString().trim();
        String illegalType = buildIllegalTypes();
        Map<String, String> params = new HashMap<>();
        params.put("roadId", String.valueOf(section.id));
        if (section.id == 0) {
            params.put("road", section.name);
        }
        params.put("plateNo", plate);
        params.put("driver", driver);
        params.put("idCardNum", idCard);
        params.put("position", position);
        params.put("illegalType", illegalType);
        if (!TextUtils.isEmpty(remark)) {
            params.put("remark", remark);
        }
        // In manual mode the coordinates, section name and address are saved under lastKey, so the
        // next launch in manual mode restores them without a fix.
        if (!cb_location.isChecked()) {
            SharedPrefsUtil.saveLocationAddress(mContext, new LocationAddress(currentLatLng.latitude,
                    currentLatLng.longitude, section.name, position), lastKey);//perfence文件存储 为了下次打开 不用再定位
        }

        return params;
    }

    @NonNull
    private String buildIllegalTypes() {
        StringBuilder illegalType = new StringBuilder();
        for (Integer index : tag.getSelectedList()) {
            if (index > codeInfoBeans.size() || TextUtils.isEmpty(codeInfoBeans.get(index).configName)) {
                continue;
            }
            illegalType.append(codeInfoBeans.get(index).configName).append(",");
        }
        if (illegalType.toString().endsWith(",")) {

            illegalType = new StringBuilder(illegalType.substring(0, illegalType.length() - 1));
        }
        return illegalType.toString();
    }

    /**
     * Paths that no longer point to a regular file are skipped; every remaining file is sent under
     * the part name "files".
     */
    private List<MultipartBean> buildPhotoParts() {
        List<MultipartBean> parts = new ArrayList<>();
        if (!photos.isEmpty()) {
            File file;
            for (int i = 0; i < photos.size(); i++) {
                file = new File(photos.get(i));
                if (file == null || !file.isFile()) {
                    continue;
                }
                parts.add(new MultipartBean("files", file));
            }
        }
        return parts;
    }

    private void showEntryBackDialog() {
        EntryBackDialog confirmDialog = new EntryBackDialog(mContext);
        confirmDialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                dialog.cancel();
                finish();
            }
        });
        confirmDialog.show();
    }

    /**
     * Closes at once only when plate, driver and photos are all empty; other filled fields do not
     * trigger the confirm dialog.
     */
    private void handleBack() {
        if (TextUtils.isEmpty(et_plateNum.getText())
                && TextUtils.isEmpty(et_driver.getText())
                && photos.isEmpty()) {
            finish();
            return;
        }

        showEntryBackDialog();
    }


    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * tv_handle is not handled here; its clicks go through the throttled source in bindListeners.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_scanPlate://车牌
                ScanActivity.start(mContext, 1, false, REQUESTCODE_PLATE);
                break;
            case R.id.tv_driver://司机
                showUserIdScanDialog();
                break;
            case R.id.tv_section://路段
                openLocationSearch();
                break;
            case R.id.btn_pick_photo://选择照片
                // The picker receives the current selection and MAX_PHOTO, and returns the full
                // list under REQUEST_PHOTO.
                if (photos.size() > MAX_PHOTO) {
                    showShortToast("最多选择" + MAX_PHOTO + "张照片");
                    return;
                }
                PhotoPickerActivity.launchWithSelect(mContext,REQUEST_PHOTO, MAX_PHOTO, true,photos);
                break;
            case R.id.tv_confirm://确认上传
                commitReport();
                break;
            case R.id.iv_return:
                handleBack();
                break;
            default:
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // Removes the matching photo and its view, then renumbers the tags of the later views so
        // each tag stays equal to its index in photos. Example: deleting b from [a, b, c] moves
        // c's tag from 2 to 1.
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String photoPath = intent.getStringExtra("photoPath");
            if (photoPath == null) {
                return;
            }
            for (int i = photos.size() - 1; i >= 0; i--) {
                if (photoPath.equals(photos.get(i))) {
                    photos.remove(i);
                    ll_photos.removeViewAt(i);
                    for (int j = i; j < ll_photos.getChildCount(); j++) {
                        ll_photos.getChildAt(j).setTag(j);
                    }
                    break;
                }
            }
            updatePhotoLayout();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens and empty results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        IdentifyResult result;
        String carNo;
        LocationAddress location;
        switch (requestCode) {
            // A scanned plate that fails PhoneUtils.isCarNo clears the field and shows a toast
            // instead of filling it.
            case REQUESTCODE_PLATE:
                result = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                platePhotoPath = data.getStringExtra("photoPath");
                plateCurrentTime = DateUtils.getCurrentDateTime();
                carColor = result.color;

                carNo = result.carNo;
                if (PhoneUtils.isCarNo(carNo)) {
                    et_plateNum.setText(carNo);
                    et_plateNum.setSelection(et_plateNum.getText().length());
                } else {
                    et_plateNum.setText("");
                    ToastUtil.show(mContext);
                }
                break;
            case REQUESTCODE_USERID:
            case REQUESTCODE_DRIVES:
                result = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                userIdPhotoPath = data.getStringExtra("photoPath");
                if (result != null) {
                    carNo = result.name;
                    et_driver.setText(carNo);
                    et_driver.setSelection(et_driver.getText().length());
                }
                break;
            // applyLocation replaces any placeholder and matches the chosen section; isManualPos
            // is set to 1 here even when no location came back.
            case REQUESTCODE_HANDLE:
                location = (LocationAddress) data.getSerializableExtra("locationAddress");
                applyLocation(location);
                isManualPos = 1;
                break;
            // The section chosen in search replaces the current one; a null choice leaves the form
            // as it was.
            case REQUEST_SEARCH:
                CommonBean common = (CommonBean) data.getSerializableExtra("commonBean");
                if (common == null) {
                    return;
                }
                this.section = common;
                tv_section.setText(common.name);
                updateConfirmState();
                break;
            case REQUEST_PHOTO:
                ArrayList<String> imgPaths = data.getStringArrayListExtra("photoPaths");
                Log.d(TAG, "onActivityResult: "+imgPaths);
                setPhotos(imgPaths);
                break;
            default:
        }
    }

    /**
     * Clicks on tv_handle pass through throttleFirst, so repeated taps within 1000 ms open the
     * manual-location screen once.
     */
    private void bindListeners() {
        //点击事件
        ViewClickSource source = new ViewClickSource();
        source.bind(tv_handle);
        clickSubscription = Observable
                .create(source)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        onViewClicked((View) o);
                    }

                    public void onViewClicked(View view) {
                        switch (view.getId()) {
                            case R.id.tv_handle:
                                HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
                                break;
                            default:
                        }
                    }
                });
        //车牌号码 停止输入1000毫秒后再校验
        EditTextChangeSource source2 = new EditTextChangeSource();
        source2.bind(et_plateNum);
        // Plate text is checked only after 1000 ms without typing; the result is delivered on the
        // main thread because it updates views.
        Observable
                .create(source2)
                .debounce(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object o) {
                        handleText((String) o);
                    }

                    private void handleText(String text) {
                        // Valid when the trimmed, upper-cased text passes PhoneUtils.isCarNo; the
                        // selected state shows that validity on the field.
                        isPlateEdited = PhoneUtils.isCarNo(text.toString().trim().toUpperCase());
                        et_plateNum.setSelected(isPlateEdited);
                        updateConfirmState();
                    }
                });

        //司机
        et_driver.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isDriverEdited = !TextUtils.isEmpty(s.toString().trim());
                et_driver.setSelected(isDriverEdited);
                updateConfirmState();
            }
        });

        //证件号码
        et_identification_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isCardEdited = !TextUtils.isEmpty(s.toString().trim());
                et_identification_number.setSelected(isCardEdited);
                updateConfirmState();
            }
        });

        //地址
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

        //自动定位与手动定位
        cb_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Saves the switch state; turning it on starts a fresh fix, turning it off restores
            // the cached manual location and enables the manual-location button.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                SharedPrefsUtil.putValue(mContext, offonKey, check);
                tv_handle.setEnabled(!check);
                if (check) {
                    resetLocation();
                } else {
                    LocationAddress locationAddress = SharedPrefsUtil.getLocationAddress(mContext, lastKey);
                    applyLocation(locationAddress);
                }
            }
        });
        //选择标签后刷新确认按钮状态
        tag.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            // Recomputes the confirm state when a tag is tapped, since at least one selected tag
            // is required; returning false leaves the tap to the layout's own selection handling.
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                updateConfirmState();
                return false;
            }
        });
    }
}
