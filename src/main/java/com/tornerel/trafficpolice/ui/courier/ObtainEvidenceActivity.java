/*
 * Collects a courier violation report and uploads it as a multipart request. A location comes from
 * a one-shot fix, a saved address or a user-chosen point, and its street name is matched against a
 * server road list. The user also picks illegal types in a two-level selector, a courier company
 * and up to MAX_PHOTOS photos. The fields isAddressEdited, section, compnyBean and the checked
 * flags in courierIllegalTypeInfoList together gate the confirm button through updateConfirmState.
 * initData must run before initAfterViews, which reads the upload url and preference keys from the
 * CollectionFactory built there.
 */
package com.tornerel.trafficpolice.ui.courier;

import android.app.Activity;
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

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.Logger;
import app.util.SharedPrefsUtil;

import binding.ViewClickSource;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.CompnyBean;
import com.tornerel.trafficpolice.bean.CourierIllegalTypeInfo;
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
 * 取证界面
 */
@PageConfig(priority = R.layout.activity_obtain_evidence)
public class ObtainEvidenceActivity extends BaseToolbarActivity {
    /**
     * Request codes keep each launched screen's result apart in onActivityResult, so their values
     * must stay distinct from one another.
     */
    public static final int REQUEST_PHOTO = 1;
    public static final int REQUEST_PHOTO_MORE = 2; // 更多位置照片
    private static final int REQUESTCODE_HANDLE = 5; // 更换位置：用户自选位置
    public static final int REQUEST_SEARCH = 4;
    /**
     * Caps both the picker selection and the grid; once morePhotos reaches 30 the add tile
     * rl_photos is hidden, and deleting one photo shows it again.
     */
    public static final int MAX_PHOTOS = 30;    // 最多可上传的多个 照片数量

    /**
     * Column of parent illegal types built in handleIllegalResult, with one TextView per parent
     * that carries its CourierIllegalTypeInfo as the view tag.
     */
    @FieldOption
    private LinearLayout ll_illegal_parent_type;
    /**
     * Maps a parent type id to its child types. It stays null until the illegal-type list loads
     * successfully, and hasCheckedIllegalType and submit read checked flags only from these
     * children, never from the parents.
     */
    private Map<String, List<CourierIllegalTypeInfo>> courierIllegalTypeInfoList;

    /**
     * Stays 0 unless the intent carries "type"; it selects the CollectionFactory config and is
     * sent as reportType.
     */
    private int parkedType; // 上报类型

    /**
     * Starts the screen for a result; the caller gets RESULT_OK with an empty intent only after an
     * upload the server answers with code 0.
     */
    public static void start(Activity activity, int parkedType, String driver,int Requestcode) {
        Intent intent = new Intent(activity, ObtainEvidenceActivity.class);
        intent.putExtra("type", parkedType);
        intent.putExtra("driver", driver);
        activity.startActivityForResult(intent, Requestcode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The fallback is the field's own initial value, so a missing extra yields type 0.
        parkedType = getIntent().getIntExtra("type", parkedType);
        driver = getIntent().getStringExtra("driver");
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        collectUploadService = HttpFactory.getInstance(app).create(IllegalCollectApi.class);
        courierService = HttpFactory.getInstance(app).create(CourierService.class);
        // The location client is created here, but it is started only in initAfterViews, after its
        // listener has been attached.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
        // Must be built here, because initAfterViews reads the upload url, the auto-location
        // preference key and the saved-address key from its config.
        collectionImpl = new CollectionFactory(parkedType);
    }

    @Override
    protected void bindViews(final View rootView) {
        // 键盘弹出或收起时，根布局高度随可见区域调整
        final View decorView = getWindow().getDecorView();
        // Resizes the root to the visible window area when the keyboard opens or closes. Setting
        // layout params triggers another global layout, so the mLastHeight check stops a resize
        // loop. For example, if the visible bottom falls from 1920 to 1100 px, the root height
        // becomes 1100 minus its top; the next pass sees 1100 again and does nothing.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                if (mLastHeight != rect.bottom) {
                    mLastHeight = rect.bottom;
                    ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                    layoutParams.height = rect.bottom - rootView.getTop();
                    rootView.setLayoutParams(layoutParams);
                }
            }
        });

        ViewClickSource clickSource = new ViewClickSource();
        clickSource.bind(tv_handle);
        // throttleFirst passes only the first click in each one-second window, so a double tap on
        // tv_handle opens the location picker once.
        clickSubscription = Observable.create(clickSource)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object view) {
                        handleClick((View) view);
                    }

                    public void handleClick(View view) {
                        switch (view.getId()) {
                            case R.id.tv_handle:    // 用户自选位置
                                HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
                                break;
                        }
                    }
                });
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Passes a copy of morePhotos; the position lines up because the list and the grid
                // views are both prepended, newest first.
                ArrayList<String> urls = new ArrayList<>();
                urls.addAll(morePhotos);

                PhotoPreviewActivity.launchFromContext(mContext, urls, position);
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
                // The address counts as entered only when it is non-blank after trimming; this
                // drives the field's selected state and the confirm gate.
                isAddressEdited = !TextUtils.isEmpty(s.toString().trim());
                et_address.setSelected(isAddressEdited);
                updateConfirmState();
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        url = collectionImpl.config.getSaveUrl();
        offonKey = collectionImpl.config.getHandleKey();
        lastKey = collectionImpl.config.getAddressKey();
        tv_title.setText(collectionImpl.config.getTitleRes());

        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // The fix can arrive after the screen starts finishing, so views are left alone in
                // that case.
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();

                if (null == aMapLocation) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }
                // A non-zero error code means the fix failed, so the previous address and
                // coordinates are kept.
                if (aMapLocation.getErrorCode() != 0) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }
                currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                // The street name is what resolveSection matches against road names. Setting the
                // full address fires the TextWatcher, which sets isAddressEdited.
                mapLocation = LocationHelper.getStreet(aMapLocation);
                et_address.setText(LocationHelper.getAddress(aMapLocation));
                et_address.setSelection(et_address.getText().length());

                resolveSection();
                updateConfirmState();
                isManualPos = 0;
            }
        });

        // Auto location is assumed on unless the preference stored under offonKey is false.
        boolean isAuto = (Boolean) SharedPrefsUtil.getValue(mContext, offonKey,
                true);
        if (!isAuto) {
            // startLocation still runs below when the network is up, so a later successful fix
            // replaces this saved address.
            applyLocation(SharedPrefsUtil.getLocationAddress(mContext, lastKey));
        }

        // A retry reloads only the road list and the location; companies and illegal types are
        // requested only on the first pass.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadRoadList();
                    locationService.startLocation();
                }
            }
        });
        // Without a network nothing is requested and the error view offers retry.
        if (checkNetworkAvailable()) {
            loadRoadList();
            locationService.startLocation();
            loadCompanies();
            loadIllegalTypes();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // 界面收起
                finish();
                break;
            case R.id.rl_photos:
                // 获取多张照片
                PhotoPickerActivity.launchWithSelect(mContext, REQUEST_PHOTO_MORE, MAX_PHOTOS, true, morePhotos);
                break;
            case R.id.tv_company:
                // Tapping the company field does nothing until the company list has loaded.
                if (compnyBeans != null) {
                    showCompanyPicker();
                }
                break;
            case R.id.tv_confirm:
                // 确认当前信息
                if (updateConfirmState()) {
                    if (checkNetworkAvailable()) {
                        submit();
                    }
                }
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // Sent by the preview screen when a photo is deleted there; the handler below drops that
        // path from the local selection.
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String photoPath = intent.getStringExtra("photoPath");
            if (photoPath == null) {
                return;
            }
            // Removes only the last matching entry. Grid children mirror morePhotos by index, and
            // the final grid child is never removed here, so index i is removed only when it lies
            // before it.
            for (int i = morePhotos.size() - 1; i >= 0; i--) {
                if (photoPath.equals(morePhotos.get(i))) {
                    morePhotos.remove(i);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and results without data leave the form unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PHOTO_MORE:    // 获得自选后更多的照片
                ArrayList<String> photoPaths = data.getStringArrayListExtra("photoPaths");
                if (photoPaths == null || photoPaths.isEmpty()) {
                    return;
                }
                // The picker returns the whole selection, so the list and grid are rebuilt. Each
                // path is prepended, which reverses the order: [a, b, c] becomes morePhotos [c, b,
                // a].
                morePhotos.clear();
                gl_photos.recycleAllButLast();
                for (String path : photoPaths) {
                    addMorePhoto(path);
                }
                break;
            case REQUESTCODE_HANDLE:
                // applyLocation drops the earlier synthetic road entry, matches the new street and
                // marks the position as manual.
                LocationAddress locationAddress = (LocationAddress) data.getSerializableExtra("locationAddress");
                applyLocation(locationAddress);
                isManualPos = 1;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with any photo or any checked child type asks for confirmation first.
        if (!TextUtils.isEmpty(platePhotoPath) || !TextUtils.isEmpty(parkedPhotoPath)
                || morePhotos.size() > 0 || hasCheckedIllegalType()) {
            confirmExit();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the location client and cancels all four subscriptions, so no callback reaches
        // views after destruction.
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

    // 传入的车主信息
    private String driver;
    // 上传接口地址及配置键，由 collectionImpl 提供
    private String url;
    private String offonKey;
    private String lastKey;

    /**
     * Last visible-frame bottom; it starts at 0, so the first layout pass always sets the root
     * height.
     */
    private int mLastHeight;
    /**
     * Set to 0 after an automatic fix and to 1 after applyLocation.
     */
    private int isManualPos; // 0自动查询位置, 1手动修改位置
    /**
     * Null until a fix or a chosen location arrives; submit refuses to upload while it is null.
     */
    private LatLng currentLatLng;
    private boolean isAddressEdited; // 是否编辑过地址

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private View tv_confirm;

    @FieldOption
    private AutoLineLayout ll_illegal_type;   // 违法行为
    @FieldOption(required = true)
    private TextView tv_company;    // 所属快递公司
    @FieldOption
    private EditText et_address;// 违停：违停位置
    @FieldOption
    private EditText et_addressRemark;    // 位置备注
    @FieldOption
    private TextView tv_handle;
    @FieldOption(required = true)
    private TextView tv_tag;
    @FieldOption(required = true)
    private View rl_photos;
    @FieldOption
    private TextView tv_title;

    @FieldOption
    private GridLayout gl_photos;

    private Subscription clickSubscription;

    //---------------- 数据加载
    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption
    private ScrollView sv_root;

    /**
     * Thumbnail side length and corner radius in pixels, read from dimension resources in
     * initData.
     */
    private int imageWidth, imgCornner;

    // 路段列表接口
    private IllegalParkApi mCollectService;

    private CourierService courierService;

    // 提交违停信息：路段、抓拍照片
    private IllegalCollectApi collectUploadService;
    /**
     * Road list from the server; index 0 may hold a synthetic entry with id 0 that resolveSection
     * inserted for an unmatched street.
     */
    private List<CommonBean> commonBeans;   // 路段信息
    private LocationHelper locationService;

    private Subscription roadSubscription;

    // 所属快递公司 列表
    private List<CompnyBean> compnyBeans;

    // 针对 不同用户入口入口 针对具体的接口操作 封装
    private CollectionFactory collectionImpl;

    private String mapLocation;
    private String platePhotoPath, parkedPhotoPath;
    private ArrayList<String> morePhotos = new ArrayList<>();
    /**
     * Parallel to morePhotos: the same index holds the time the photo was added here, not when it
     * was taken.
     */
    private ArrayList<String> morePhotoTakeTimes = new ArrayList<>();
    private String plateCurrentTime, parkedCurrentTime;

    private Subscription compnySubscription,illegalSubscription;

    /**
     * Company chosen in the picker; it stays null until a choice is made, which keeps confirm
     * disabled.
     */
    private CompnyBean compnyBean;
    /**
     * Road matched to the current street, or the synthetic entry created for it.
     */
    private CommonBean section;
    /**
     * Set when an upload starts and cleared in onCompleted or onError, so a second tap meanwhile
     * returns early in submit.
     */
    boolean isCommit = false;

    /**
     * Prepends both the path and its time so their indices match the grid, where addViewAtStart
     * also prepends. The thumbnail is loaded at imageWidth square, then center-cropped and given
     * rounded corners. The add tile is hidden at MAX_PHOTOS and shown below it.
     */
    private void addMorePhoto(String path) {
        if (path == null) {
            return;
        }
        morePhotos.add(0, path);
        morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());
        ScaleImageView view = new ScaleImageView(mContext);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(mContext).load(path)
                .fitCenter()
                .override(imageWidth, imageWidth)
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{
                        new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                        new RoundedCornersTransformation(mContext, imgCornner)})
                .into(view);
        gl_photos.addViewAtStart(view);
        if (morePhotos.size() >= MAX_PHOTOS) {
            rl_photos.setVisibility(View.GONE);
        } else {
            rl_photos.setVisibility(View.VISIBLE);
        }
    }


    // 检查选中的违法行为
    private boolean hasCheckedIllegalType() {
        // Before the illegal types load there is nothing checked.
        if (courierIllegalTypeInfoList == null) {
            return false;
        }
        // Scans the children of every parent, not just the one on screen; a child checked under
        // another parent still counts, because switching parents keeps child flags.
        Iterator iterator = courierIllegalTypeInfoList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<CourierIllegalTypeInfo>> entry  = (Map.Entry<String, List<CourierIllegalTypeInfo>>) iterator.next();
            List<CourierIllegalTypeInfo> courierIllegalTypeInfos =entry.getValue();
            for (int i=0;i<courierIllegalTypeInfos.size();i++){
                CourierIllegalTypeInfo courierIllegalTypeInfo = courierIllegalTypeInfos.get(i);
                if (courierIllegalTypeInfo.isChecked){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * clearNewSection runs first, so a synthetic road made for the previous street is dropped
     * before resolveSection may add one for the new street. The list therefore holds at most one
     * synthetic entry at a time.
     */
    private void applyLocation(LocationAddress locationAddress) {
        if (locationAddress == null) {
            return;
        }
        clearNewSection();
        currentLatLng = locationAddress.latLng.toGaodeLatLng();
        mapLocation = locationAddress.section;
        et_address.setText(locationAddress.address);
        et_address.setSelection(et_address.getText().length());
        resolveSection();
        updateConfirmState();
        isManualPos = 1;
    }

    private boolean updateConfirmState() {
        // All four must hold: a non-blank address, a resolved road, at least one checked child
        // type and a chosen company.
        boolean isEnabled = isAddressEdited && section != null && hasCheckedIllegalType()
                && compnyBean != null;
        tv_confirm.setEnabled(isEnabled);
        return isEnabled;
    }

    private void loadRoadList() {
        // Cancelling the earlier request keeps a retry from delivering two road lists.
        if (roadSubscription != null) {
            roadSubscription.unsubscribe();
        }
        roadSubscription = mCollectService.getRoadList()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
                    @Override
                    public void onNext(HttpResult<List<CommonBean>> results) {
                        handleRoadResult(results);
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

                    public void handleRoadResult(HttpResult<List<CommonBean>> result) {
                        if (result != null) {
                            // Success reveals the form and resolves the road again, because the
                            // location fix may have arrived before the list.
                            if (result.code == 0 && result.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                commonBeans = result.data;
                                resolveSection();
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
     * Uses an exact name match against the road list. With no match, a synthetic entry with id 0
     * and the street as its name is put at index 0 and selected; for example, a street missing
     * from the list becomes the first entry. If the list or the street is missing, section keeps
     * its old value until the other arrives.
     */
    private void resolveSection() {
        // 逆地址解析的路段
        if (commonBeans != null && !TextUtils.isEmpty(mapLocation)) {
            for (CommonBean commonBean : commonBeans) {
                if (mapLocation.equals(commonBean.name)) {
                    section = commonBean;
                    return;
                }
            }
            CommonBean commonBean = new CommonBean();
            commonBean.id = 0;
            commonBean.name = mapLocation;
            commonBeans.add(0, commonBean);
            section = commonBean;
        }
    }

    /**
     * Clearing the address fires the TextWatcher, so confirm turns off while the new fix is
     * pending.
     */
    private void relocate() {
        if (!checkNetworkAvailable()) {
            return;
        }
        clearNewSection();
        showProgressDialog();
        et_address.setText("");
        currentLatLng = null;
        locationService.startLocation();
        updateConfirmState();
    }

    private void clearNewSection() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return;
        }
        CommonBean commonBean = commonBeans.get(0);
        // Only entries created by resolveSection have id 0, so server roads at index 0 are kept.
        if (commonBean.id == 0L) {
            Logger.log("remove new...");
            commonBeans.remove(0);
        }
    }

    /**
     * Only the dialog's confirm callback finishes the screen; otherwise the form stays as it is.
     */
    private void confirmExit() {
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

    private void submit() {
        if (morePhotos.isEmpty()) {
            showShortToast("请添加违法照片");
            return;
        }
        if (currentLatLng == null) {
            showShortToast("请重新定位");
            return;
        }
        // Code 0 stops the upload; 3 and 4 pass silently; any other value shows a warning toast
        // but the upload still continues.
        int networkType = AppUtils.getNetworkType(mContext);
        switch (networkType) {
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
        //避免上传指令点击两次
        if (isCommit) {
            return;
        } else {
            isCommit = true;
        }

        final String streetAddress = et_address.getText().toString().trim();
        final String tips = et_addressRemark.getText().toString().trim();

        Map<String, String> params = new HashMap<>();
        params.put("driver", driver);
        // Joins the ids of checked child types with commas and drops the trailing comma, so ids 3
        // and 7 give "3,7". The order follows HashMap iteration, so it is not fixed.
        String illegalType = "";
        if ( courierIllegalTypeInfoList != null) {
            Iterator iterator = courierIllegalTypeInfoList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<CourierIllegalTypeInfo>> entry  = (Map.Entry<String, List<CourierIllegalTypeInfo>>) iterator.next();
                List<CourierIllegalTypeInfo> courierIllegalTypeInfos =entry.getValue();
                for (int i=0;i<courierIllegalTypeInfos.size();i++){
                    CourierIllegalTypeInfo courierIllegalTypeInfo = courierIllegalTypeInfos.get(i);
                    if (courierIllegalTypeInfo.isChecked){
                        illegalType += ( (CourierIllegalTypeInfo) courierIllegalTypeInfo).id+",";
                    }
                }
            }
        }
        if (illegalType.length() > 0){
            illegalType = illegalType.substring(0,illegalType.length()-1);
        }
        params.put("illegalType", illegalType);
        params.put("address", streetAddress);
        params.put("lat", String.valueOf(currentLatLng.latitude));
        params.put("lng", String.valueOf(currentLatLng.longitude));
        params.put("reportType", String.valueOf(parkedType));
        params.put("companyNo", compnyBean == null ? "" :String.valueOf(compnyBean.getCompanyNo()));
        params.put("remark", tips);

        List<MultipartBean> files = new ArrayList<>();
        StringBuilder photoNames = new StringBuilder();
        StringBuilder photoTakeTimes = new StringBuilder();
        if (!morePhotos.isEmpty()) {
            for (int i = 0; i < morePhotos.size(); i++) {
                File file = new File(morePhotos.get(i));
                // Paths that no longer point to a regular file are skipped, so fewer parts than
                // photos may be sent.
                if (file != null && file.isFile()) {
                    files.add(new MultipartBean("files", file));
                    photoNames.append(",").append(getString(R.string.parkedMorePhoto));
                    photoTakeTimes.append(",").append(morePhotoTakeTimes.get(i));
                }
            }
        }
        // onUpload receives the params as a RequestBody map and the files as multipart parts, and
        // posts them to the config's url.
        new MapUploadDialog(mContext, params, files) {
            @Override
            protected void onUpload(final MapUploadDialog uploadDialog, Map<String, RequestBody> params,
                                    List<MultipartBody.Part> parts) {
                // 车辆违停 接口调用
                collectUploadService.uploadParkIllegal(url, params, parts)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<String>>() {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                handleCommitResult(result);
                            }

                            @Override
                            public void onCompleted() {
                                uploadDialog.cancel();
                                // isCommit is cleared on both completion and error, so the user
                                // can submit again after any outcome.
                                isCommit = false;
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                uploadDialog.cancel();
                                showShortToastRes(R.string.commitError);
                                Logger.error(throwable);
                                isCommit = false;
                            }

                            public void handleCommitResult(HttpResult<String> result) {
                                if (result != null) {
                                    // Only code 0 closes the screen with RESULT_OK; any other code
                                    // shows the server message and leaves the form for another
                                    // try.
                                    if (result.code == 0) {
                                        showShortToastRes(R.string.commitSuccess);
                                        uploadDialog.cancel();
                                        setResult(Activity.RESULT_OK,new Intent());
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

    private void clearPending() {

    }

    /**
     * Clears all photo state and disables confirm. The road list is reloaded when it is empty or
     * starts with a synthetic entry; without a network the form is hidden behind the error view.
     */
    private void reset() {
        parkedPhotoPath = null;
        platePhotoPath = null;
        morePhotos.clear();
        morePhotoTakeTimes.clear();
        parkedCurrentTime = null;
        plateCurrentTime = null;
        gl_photos.recycleMiddleViews();
        tv_confirm.setEnabled(false);
        clearPending();
        if (hasOnlyNewSection()) {
            commonBeans.clear();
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
     * True for a null or empty list, or whenever its first entry has id 0, whatever follows it.
     */
    private boolean hasOnlyNewSection() {
        if (commonBeans == null || commonBeans.isEmpty()) {
            return true;
        }
        CommonBean commonBean = commonBeans.get(0);
        return commonBean.id == 0;
    }

    /**
     * 加载所有可选快递公司列表
     */
    private void loadCompanies() {
        if (compnySubscription != null) {
            compnySubscription.unsubscribe();
        }
        // Requests all companies with an empty filter argument. A failure only closes the progress
        // dialog, which keeps the company field inert.
        compnySubscription = courierService.listCompanies("")
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CompnyBean>>>() {
                    @Override
                    public void onNext(HttpResult<List<CompnyBean>> results) {
                        handleCompanyResult(results);
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dismissProgressDialog();
                    }

                    public void handleCompanyResult(HttpResult<List<CompnyBean>> result) {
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


    private void loadIllegalTypes() {
        if (illegalSubscription != null) {
            illegalSubscription.unsubscribe();
        }
        illegalSubscription = courierService.listIllegalTypeList()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CourierIllegalTypeInfo>>>() {
                    @Override
                    public void onNext(HttpResult<List<CourierIllegalTypeInfo>> results) {
                        handleIllegalResult(results);
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dismissProgressDialog();
                    }

                    public void handleIllegalResult(HttpResult<List<CourierIllegalTypeInfo>> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                // Parents keep server order in the local list, while each child in
                                // syleTo is grouped by its parentId. Children with an empty
                                // parentId are dropped. Parents are later looked up by their own
                                // id, so a parent's id must equal its children's parentId string.
                                List<CourierIllegalTypeInfo> courierIllegalTypeInfoList = new ArrayList<>();
                                final Map<String, List<CourierIllegalTypeInfo>> courierIllegalTypeInfoHashMap = new HashMap<>();
                                for(CourierIllegalTypeInfo courierIllegalTypeInfo:result.data){
                                    courierIllegalTypeInfoList.add(courierIllegalTypeInfo);
                                    if (courierIllegalTypeInfo.syleTo != null  ){
                                        for (int i=0;i<courierIllegalTypeInfo.syleTo.size();i++){
                                            CourierIllegalTypeInfo courierIllegalTypeInfo1 = courierIllegalTypeInfo.syleTo.get(i);
                                            if (!TextUtils.isEmpty(courierIllegalTypeInfo1.parentId)){
                                                if (courierIllegalTypeInfoHashMap.containsKey(courierIllegalTypeInfo1.parentId)){
                                                    List<CourierIllegalTypeInfo> cc =courierIllegalTypeInfoHashMap.get(courierIllegalTypeInfo1.parentId);
                                                    cc.add(courierIllegalTypeInfo1);
                                                    courierIllegalTypeInfoHashMap.put(courierIllegalTypeInfo1.parentId,cc);
                                                }else {
                                                    List<CourierIllegalTypeInfo> cc = new ArrayList<>();
                                                    cc.add(courierIllegalTypeInfo1);
                                                    courierIllegalTypeInfoHashMap.put(courierIllegalTypeInfo1.parentId,cc);
                                                }
                                            }
                                        }
                                    }
                                }

                                ll_illegal_parent_type.removeAllViews();
                                int i = 0;
                                for (final CourierIllegalTypeInfo courierIllegalTypeInfo: courierIllegalTypeInfoList){
                                    final TextView type = new TextView(ObtainEvidenceActivity.this);
                                    type.setText(courierIllegalTypeInfo.illegalName);
                                    type.setGravity(Gravity.CENTER);
                                    type.setMaxLines(1);
                                    type.setTag(courierIllegalTypeInfo);
                                    // The first parent starts selected and its children are shown;
                                    // every other parent starts unchecked.
                                    if (i == 0){
                                        courierIllegalTypeInfo.isChecked = true;
                                        type.setBackgroundResource(R.drawable.bg_ebf5ff_border_3396fc_30);
                                        type.setTextColor(getResources().getColor(R.color.color_3396fc));
                                        showSubTypes(courierIllegalTypeInfo.id,courierIllegalTypeInfoHashMap);
                                    }else {
                                        courierIllegalTypeInfo.isChecked = false;
                                        type.setBackgroundResource(R.drawable.bg_eeeeee_border_333333_30);
                                        type.setTextColor(getResources().getColor(R.color.color_333333));
                                    }
                                    int parent_with = (int) (getResources().getDimension(R.dimen.size_72dp));
                                    int parent_height = (int) (getResources().getDimension(R.dimen.size_25dp));
                                    LinearLayout.LayoutParams parentParam = new LinearLayout.LayoutParams( parent_with, parent_height);
                                    // Each parent is 72dp by 25dp, and every parent after the
                                    // first gets a 10dp top gap.
                                    if (i != 0){
                                        parentParam.topMargin=(int) (getResources().getDimension(R.dimen.size_10dp));
                                    }
                                    ll_illegal_parent_type.addView(type,parentParam);
                                    i++;
                                    type.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Clears the flag and style of every parent, then
                                            // selects the tapped one. Child flags are left alone,
                                            // so earlier child choices survive the switch.
                                            for (int j=0;j<ll_illegal_parent_type.getChildCount();j++){
                                                if (ll_illegal_parent_type.getChildAt(j) instanceof TextView){
                                                    TextView parent = (TextView) ll_illegal_parent_type.getChildAt(j);
                                                    CourierIllegalTypeInfo courierIllegalTypeInfo = (CourierIllegalTypeInfo) parent.getTag();
                                                    courierIllegalTypeInfo.isChecked = false;
                                                    parent.setBackgroundResource(R.drawable.bg_eeeeee_border_333333_30);
                                                    parent.setTextColor(getResources().getColor(R.color.color_333333));
                                                }
                                            }
                                            courierIllegalTypeInfo.isChecked = true;
                                            type.setBackgroundResource(R.drawable.bg_ebf5ff_border_3396fc_30);
                                            type.setTextColor(getResources().getColor(R.color.color_3396fc));
                                            showSubTypes(courierIllegalTypeInfo.id,courierIllegalTypeInfoHashMap);
                                        }
                                    });
                                }

                                // The map is published only after all views exist; the local list
                                // above shadows this field's name.
                                ObtainEvidenceActivity.this.courierIllegalTypeInfoList = courierIllegalTypeInfoHashMap;
                            } else {
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }

    /**
     * Rebuilds the chips from each child's current flag, so returning to a parent shows its
     * earlier choices. A parent without children leaves the row empty.
     */
    private void showSubTypes(String id, Map<String, List<CourierIllegalTypeInfo>> courierIllegalTypeInfoHashMap) {
        ll_illegal_type.removeAllViews();
        List<CourierIllegalTypeInfo> data = courierIllegalTypeInfoHashMap.get(id);
        if (data == null){
            return;
        }
        for (CourierIllegalTypeInfo courierIllegalTypeInfo: data){
            final TextView type = new TextView(this);
            type.setText(courierIllegalTypeInfo.illegalName);
            type.setPadding((int) (getResources().getDimension(R.dimen.size_12dp)),(int) (getResources().getDimension(R.dimen.size_03dp)),
                    (int) (getResources().getDimension(R.dimen.size_12dp)),(int) (getResources().getDimension(R.dimen.size_03dp)));
            if (courierIllegalTypeInfo.isChecked){
                type.setBackgroundResource(R.drawable.bg_4281e8_2);
                type.setTextColor(getResources().getColor(R.color.white));
            }else {
                type.setBackgroundResource(R.drawable.bg_white_2);
                type.setTextColor(getResources().getColor(R.color.color_999999));
            }
            type.setMaxLines(1);
            ll_illegal_type.addView(type);
            type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles one child independently, so several children may be checked
                    // at once, and the confirm gate is recomputed.
                    if (courierIllegalTypeInfo.isChecked){
                        courierIllegalTypeInfo.isChecked = false;
                        type.setBackgroundResource(R.drawable.bg_white_2);
                        type.setTextColor(getResources().getColor(R.color.color_999999));
                    }else {
                        courierIllegalTypeInfo.isChecked = true;
                        type.setBackgroundResource(R.drawable.bg_4281e8_2);
                        type.setTextColor(getResources().getColor(R.color.white));
                    }
                    updateConfirmState();
                }
            });
        }
    }

    private void showCompanyPicker() {
        // Copies the companies into a raw list for the dialog and passes the current choice, which
        // may be null.
        ArrayList entries = new ArrayList<>();
        for (CompnyBean compnyBean : compnyBeans) {
            entries.add(compnyBean);
        }
        EntrySelectDialog<CompnyBean> dialog = new EntrySelectDialog<>(mContext, entries,
                getString(R.string.courier_current_send), compnyBean);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CompnyBean>() {
            @Override
            public void onSelect(CompnyBean entry) {
                // The chosen company updates the label and may enable confirm.
                compnyBean = (CompnyBean) entry;
                tv_company.setText(compnyBean.getCompanyName());
                updateConfirmState();
            }
        });
        dialog.show();
    }
}
