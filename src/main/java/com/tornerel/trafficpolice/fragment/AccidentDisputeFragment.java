/*
 * Runs the accident-dispute entry screen. On start it loads the cause, road and road-type option
 * lists from AccidentService and takes one device location fix, which fills in the road and
 * triggers a weather lookup. A ViewPager of AccidentEntryFragment tabs collects the parties
 * involved, and a photo grid collects up to MAX_PHOTOS pictures. On submit the form is checked
 * first. Then, on an io thread, photos are compressed and the request parameters, multipart files,
 * a LitePal AccidentDetail and each tab's party data are built. Back on the main thread the record
 * is either uploaded through MapUploadDialog or offered for local caching, depending on the
 * network type. accidentCause must be loaded before the option pickers or tabs can work.
 */
package com.tornerel.trafficpolice.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.FragmentListPagerAdapter2;

import app.api.AccidentService;
import app.api.AccidentSubmitService;
import app.api.LocationHelper;
import app.api.WeatherApi;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.FileUtils;
import app.util.Logger;

import binding.ViewClickSource;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.Accident;
import com.tornerel.trafficpolice.bean.AccidentCause;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.bean.AccidentParams;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.CommonBean2;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.PicList;
import com.tornerel.trafficpolice.bean.Responsible;
import com.tornerel.trafficpolice.bean.UserCert;
import com.tornerel.trafficpolice.bean.Weather;
import com.tornerel.trafficpolice.dialog.CacheDialog;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.AccidenResponsibleEntryActivity;
import com.tornerel.trafficpolice.ui.LocationSearchActivity;
import com.tornerel.trafficpolice.ui.PhotoPickerActivity;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ScaleImageView;
import com.tornerel.trafficpolice.widget.WrapContentHeightViewPager;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

import com.bumptech.glide.Glide;

/**
 * Screen state lives in instance fields, and these are shared between the dialog callbacks, the
 * location listener and the submit pipeline. The public getters expose the loaded options, the API
 * service and the tab adapter.
 */
public class AccidentDisputeFragment extends BaseFragment {
    /**
     * Caps the photo grid: the picker only opens while fewer than 30 photos are held, and the add
     * tile is hidden once 30 are reached.
     */
    private static final int MAX_PHOTOS = 30;
    /**
     * Request codes that onActivityResult switches on; REQUEST_RESPONSIBLE below is the code
     * handed to the party-entry activity.
     */
    public static final int REQUEST_PHOTO = 1;
    public static final int REQUEST_SEARCH = 3;

    @FieldOption
    public WrapContentHeightViewPager vp_list;
    @FieldOption
    private GridLayout gl_photos;
    @FieldOption(required = true)
    private View rl_photos, tv_add, tv_confirm, sv_root, iv_return;
    @FieldOption
    private View ll_cause, ll_more;
    @FieldOption
    private EditText et_address, et_weather;
    @FieldOption
    private TabLayout pager_tabs;
    @FieldOption(required = true)
    private TextView tv_cause, tv_person, tv_roadType, tv_location, tv_more;
    @FieldOption
    private TextView tv_refresh, tv_time;

    @FieldOption
    private LoadingView mLoadingView;

    /**
     * Stays null until loadCauses succeeds, so the cause, road-type and location clicks do nothing
     * before then. Its road list is changed in place: updateLocation inserts a synthetic entry and
     * removeNewRoad takes it out.
     */
    private AccidentCause accidentCause;

    /**
     * Created in setupPager; until causes load, adapter is null and submit returns without doing
     * anything.
     */
    private List<Fragment> fragments;
    public FragmentListPagerAdapter2 adapter;
    /**
     * Paths are kept in the same order as the gl_photos children, so index i in this list is child
     * i in the grid; the delete broadcast handler relies on this.
     */
    private ArrayList<String> photos = new ArrayList<>();
    private int mLastHeight;

    public static final int REQUEST_RESPONSIBLE = 4;//事故责任方

    /**
     * A parkedType of 4002 turns on quick-entry mode in initData; any other value gives the
     * standard mode.
     */
    public static AccidentDisputeFragment newInstance(int parkedType) {
        Bundle args = new Bundle();
        args.putInt("parkedType", parkedType);
        AccidentDisputeFragment fragment = new AccidentDisputeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * currentTime is captured once when the view is created and is sent as the happen time; the
     * other fields are filled by the selection dialogs, the location search or the location fix.
     */
    private String currentTime;
    private String personCount;
    private CommonBean location;
    private CommonBean2 roadType;
    private CommonBean cause;
    private boolean isQuickEntry;
    private boolean isInsuranceAccount;//是否是保险公司账号

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Quick-entry mode hides the "more" toggle, sets the detail type to 4002 instead of 4001,
        // and routes the upload to saveFastAccident.
        isQuickEntry = getArguments().getInt("parkedType") == 4002;//判断是否是速录
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        isInsuranceAccount = AccountManager.getInstance().isInsurance();
        // The location helper is built here, gets its listener in initView and is started in
        // onViewCreated, so all three steps must have run before a fix can be handled.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        entryUploadService = HttpFactory.getInstance(app).createUpload(AccidentSubmitService.class);
        weatherService = HttpFactory.getInstance(app).create(WeatherApi.class);
    }

    @Override
    protected void initView(View view) {
        // Underlines the "more" label and smooths it, so it reads as a link.
        tv_more.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_more.getPaint().setAntiAlias(true);
        // 单击图片查看大图
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The preview receives the whole list and the tapped index; deletions made there
                // come back through the PHOTO_PREVIEW_DELETE broadcast.
                PhotoPreviewActivity.launchFromContext(mContext, photos, position);
            }
        });

        // Stops the enclosing container from intercepting touches, so horizontal swipes reach the
        // pager.
        vp_list.getParent().requestDisallowInterceptTouchEvent(true);
        vp_list.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Tab pages differ in height, so the wrap-content pager resizes to the selected
                // page; the call below sizes it for page 0 at start.
                vp_list.updateHeight(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        vp_list.updateHeight(0);
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Ignores fixes that arrive after the hosting activity has started finishing.
                if (mContext.isFinishing()) return;
                // A null fix or a non-zero error code is treated as a failure: the progress dialog
                // is dismissed, the user is told, and refresh is re-enabled so they can try again.
                if (aMapLocation == null) {
                    dismissProgressDialog();
                    showToastResId(R.string.errorAndRefreshLocation);
                    tv_refresh.setEnabled(true);
                    return;
                }
                if (aMapLocation.getErrorCode() != 0) {
                    dismissProgressDialog();
                    showToastResId(R.string.errorAndRefreshLocation);
                    tv_refresh.setEnabled(true);
                    return;
                }
                // The street name feeds updateLocation and the coordinates feed the weather
                // lookup. If causes have not loaded yet, updateLocation returns early; loadCauses
                // calls it again on success, so the road fills in whichever request finishes last.
                mapLocation = LocationHelper.getStreet(aMapLocation);
                updateLocation();
                loadWeather(formatLocation(aMapLocation));
            }
        });
    }

    /**
     * Builds the weather query as "longitude,latitude"; for example, latitude 30.5 and longitude
     * 114.3 give "114.3,30.5".
     */
    private String formatLocation(AMapLocation aMapLocation) {
        LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
        if (latLng != null) {
            return latLng.longitude + "," + latLng.latitude;
        }
        return "";
    }

    private int imageWidth, imgCornner;

    private WeatherApi weatherService;//天气
    private Subscription weatherSubscription;
    private Weather weather;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tv_more.setVisibility(isQuickEntry ? View.GONE : View.VISIBLE);
        ll_cause.setVisibility(isInsuranceAccount ? View.GONE : View.VISIBLE);
        // The happen time is fixed here and is not updated again, even if the form stays open for
        // a long time.
        currentTime = DateUtils.getCurrentDateTime();
        tv_time.setText(currentTime);
        ViewClickSource clickSource = new ViewClickSource();
        clickSource.bind(tv_refresh);
        // throttleFirst passes the first refresh click and drops any further clicks within the
        // next 1000 ms, so one tap cannot start several relocations.
        clickSubscription = Observable.create(clickSource).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object o) {
                handleClick((View) o);
            }

            public void handleClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_refresh:
                        reload();
                        break;
                }
            }
        });

        // Retry restarts both startup requests, and only when the network check passes.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetwork()) {
                    mLoadingView.showLoading();
                    loadCauses();
                    locationService.startLocation();
                }
            }
        });
        // Causes and location load in parallel; without a network the error view is shown and the
        // user must retry.
        if (checkNetwork()) {
            loadCauses();
            locationService.startLocation();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cause://事故成因
                // These pickers read lists from accidentCause, so clicks before it has loaded are
                // ignored.
                if (accidentCause != null) {
                    showCauseDialog();
                }
                break;
            case R.id.tv_person://伤亡人数
                showPersonDialog();
                break;
            case R.id.tv_roadType:
                if (accidentCause != null) {
                    showRoadTypeDialog();
                }
                break;
            case R.id.tv_location:
                if (accidentCause != null) {
                    showLocationDialog();
                }
                break;
            case R.id.rl_photos:
                if (photos.size() < MAX_PHOTOS) {
                    // The current photos are passed as the preselection; the picker returns the
                    // full new selection, which replaces the list in onActivityResult.
                    PhotoPickerActivity.launchFromFragmentWithSelect(AccidentDisputeFragment.this, REQUEST_PHOTO, MAX_PHOTOS, true, photos);
                }
                break;
            case R.id.tv_add:
                // The new party screen receives the loaded options; its result comes back under
                // REQUEST_RESPONSIBLE.
                AccidenResponsibleEntryActivity.start(mContext, isQuickEntry, accidentCause, REQUEST_RESPONSIBLE);
                break;
            case R.id.tv_confirm://提交
                submit();
                break;
            case R.id.tv_more:
                ll_more.setVisibility(ll_more.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.iv_return:
                // A confirmation dialog appears when photos, a chosen cause or any tab input would
                // be lost; otherwise the activity closes at once.
                if (!photos.isEmpty() || cause != null || hasEntryContent()) {
                    showBackDialog();
                } else {
                    mContext.finish();
                }
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // Subscribes to the preview screen's delete notice so that the grid stays in step with the
        // photo list.
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String photoPath = intent.getStringExtra("photoPath");
            if (photoPath == null) return;
            // The search runs from the end and returns after the first match, so if a path appears
            // twice, only its last copy is removed.
            for (int i = photos.size() - 1; i >= 0; i--) {
                String compare = photos.get(i);
                if (photoPath.equals(compare)) {
                    photos.remove(i);
                    // The grid's final child is left in place by recycleAllButLast and is never a
                    // photo view, so the guard keeps that child from ever being removed.
                    if (i < gl_photos.getChildCount() - 1) {
                        gl_photos.removeViewAt(i);
                    }
                    // After a deletion the count is below the cap again, so the add tile is shown.
                    if (photos.size() < MAX_PHOTOS) {
                        rl_photos.setVisibility(View.VISIBLE);
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_SEARCH:
                    CommonBean searchRoad = (CommonBean) data.getSerializableExtra("commonBean");
                    // A search result with no bean leaves the current road unchanged.
                    if (searchRoad == null) return;
                    this.location = searchRoad;
                    tv_location.setText(searchRoad.name);
                    break;

                case REQUEST_PHOTO:
                    ArrayList<String> returnPhotos = data.getStringArrayListExtra("photoPaths");
                    // An empty or missing selection keeps the current photos; otherwise the list
                    // and grid are rebuilt from scratch.
                    if (returnPhotos == null || returnPhotos.isEmpty()) return;
                    photos.clear();
                    gl_photos.recycleAllButLast();
                    for (String photo : returnPhotos) {
                        //为第一行添加照片
                        photos.add(0, photo);
                        // A recycled ScaleImageView is reused when the grid has one cached;
                        // otherwise a new centre-cropped view is created.
                        View cacheView = gl_photos.getCacheView();
                        ScaleImageView imageView;
                        if (cacheView instanceof ScaleImageView) {
                            imageView = (ScaleImageView) cacheView;
                        } else {
                            imageView = new ScaleImageView(mContext);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        Logger.log(rl_photos.getWidth() + " " + imageWidth);
                        // Each image is decoded at imageWidth square, centre-cropped, then given
                        // imgCornner rounded corners.
                        Glide.with(mContext).load(photo).fitCenter().override(imageWidth, imageWidth).transform(
                                new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{
                                        new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                                        new RoundedCornersTransformation(mContext, imgCornner)}).into(imageView);
                        gl_photos.addViewAtStart(imageView);
                    }
                    // The add tile stays visible only while the count is below MAX_PHOTOS.
                    rl_photos.setVisibility(photos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);
                    break;
                case REQUEST_RESPONSIBLE:
                    // A missing state defaults to 4, and only state 4 appends a new tab; the new
                    // tab is selected in both the tab strip and the pager.
                    int state = data.getIntExtra("state", 4);
                    Responsible responsible = (Responsible) data.getSerializableExtra("responsible");
                    if (state == 4) {
                        // The new fragment's index is the count before adding, so the tabs keep
                        // numbering 0, 1, 2 and so on.
                        adapter.addFragment(AccidentEntryFragment.newInstance(isQuickEntry, accidentCause, responsible, adapter.getCount()));
                        pager_tabs.getTabAt(adapter.getCount() - 1).select();
                        vp_list.setCurrentItem(adapter.getCount() - 1);
                    }
                    // Tabs are capped at five. Starting from the two default tabs, three additions
                    // reach five and hide the add button.
                    tv_add.setVisibility(adapter.getCount() < 5 ? View.VISIBLE : View.GONE);
                    break;
            }
        }
    }


    /**
     * Confirming discards the unsaved input and finishes the activity; dismissing the dialog stays
     * on the form.
     */
    private void showBackDialog() {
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

    private Subscription clickSubscription;
    private AccidentSubmitService entryUploadService;
    private AccidentService service;
    private LocationHelper locationService;
    private Subscription causeSubscription;
    private String mapLocation;

    /**
     * Checks run in a fixed order: cause (skipped for insurance accounts), then road, then address
     * text. Each failure shows its own message and stops. A null adapter means causes never
     * loaded.
     */
    private void submit() {
        //暂无事故成因
        if (cause == null && !isInsuranceAccount) {
            showToastResId(R.string.addicentSelect);
            return;
        }
        if (location == null) {
            showToastResId(R.string.addressSelect);
            return;
        }
        final String address = et_address.getText().toString().trim();
        final String weatherText = et_weather.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            showToastResId(R.string.addressInput);
            return;
        }
        if (adapter == null) {
            return;
        }
        // Photo compression, request building and tab collection run on an io thread; the result
        // comes back on the main thread and is passed to upload.
        Observable.just(photos).map(new rx.functions.Func1<ArrayList<String>, ArrayList<String>>() {
            @Override
            public ArrayList<String> call(ArrayList<String> picPaths) {
                ArrayList<String> compressedList = new ArrayList<>();
                for (String picPath : picPaths) {
                    // The returned path may differ from the input when the image was compressed,
                    // and this compressed path is what gets attached and cached.
                    String compressedPicPath = FileUtils.compressImageIfNeeded(app, picPath);
                    compressedList.add(compressedPicPath);
                }
                return compressedList;
            }
        }).map(new rx.functions.Func1<ArrayList<String>, AccidentParams>() {
            @Override
            public AccidentParams call(ArrayList<String> paths) {
                AccidentDetail accidentDetail = new AccidentDetail();
                accidentDetail.setUserId(AccountManager.getInstance().getUserIdString());
                accidentDetail.setCreatTime(DateUtils.formatDateMinute(System.currentTimeMillis() + ""));
                accidentDetail.setType(isQuickEntry ? 4002 : 4001);
                List<PicList> picLists = new ArrayList<>();
                List<MultipartBean> fileApiList = new ArrayList<>();
                for (String path : paths) {
                    File file = new File(path);
                    // Paths that are no longer regular files are dropped, so the multipart file
                    // list and picLists stay the same length and in the same order.
                    if (file != null && file.isFile()) {
                        fileApiList.add(new MultipartBean("files", file));
                        PicList picList = new PicList();
                        picList.setAccident(accidentDetail);
                        picList.setImgUrl(path);
                        picLists.add(picList);
                    }
                }
                accidentDetail.setPicList(picLists);
                Accident accident = new Accident();
                accident.setAccident(accidentDetail);
                Map<String, String> params = new HashMap<>();
                // Every value goes both into the form map for upload and onto the Accident bean
                // for local caching.
                params.put("happenTimeStr", currentTime);
                accident.setHappenTime(currentTime);
                params.put("roadId", String.valueOf(location.id));
                accident.setRoadId(location.id);
                accident.setRoadName(location.name);
                // A road id of 0 marks a road created from the location fix rather than chosen
                // from the server list, so its name is sent as well.
                if (location.id == 0) {
                    params.put("roadName", location.name);
                    accident.setRoadName(location.name);
                }
                params.put("address", address);
                accident.setAddress(address);
                // For non-insurance accounts the validation above guarantees that cause is set
                // here.
                if (!isInsuranceAccount) {
                    params.put("causesType", String.valueOf(cause.id));
                    accident.setCausesType(cause.id);
                    accident.setCausesName(cause.name);
                }
                if (!TextUtils.isEmpty(weatherText)) {
                    params.put("weather", weatherText);
                    accident.setWeather(weatherText);
                }
                if (!TextUtils.isEmpty(personCount)) {
                    params.put("injuredNum", personCount);
                    accident.setInjuredNum(personCount);
                }
                if (roadType != null) {
                    params.put("roadType", String.valueOf(roadType.type));
                    accident.setRoadType(roadType.type);
                    accident.setRoadTypeName(roadType.name);
                }
                accidentDetail.setAccident(accident);
                return new AccidentParams(params, fileApiList, accidentDetail);
            }
        }).map(new rx.functions.Func1<AccidentParams, AccidentParams>() {
            @Override
            public AccidentParams call(AccidentParams params) {
                List<String> certRemarkList = new ArrayList<>();
                List<Responsible> listDataList = new ArrayList<Responsible>();
                JSONArray accidentInfoArray = new JSONArray();
                // Walks every tab, skipping pages that are not entry fragments, detached
                // fragments, and tabs whose getResponsible returns null. Each remaining party is
                // linked to the detail for local saving and serialised to JSON.
                for (int i = 0; i < adapter.getCount(); i++) {
                    Fragment fragment = adapter.getFragment(vp_list, i);
                    if (!(fragment instanceof AccidentEntryFragment) || fragment.isDetached()) {
                        continue;
                    }
                    AccidentEntryFragment accidentEntryFragment = (AccidentEntryFragment) fragment;
                    Responsible responsible = accidentEntryFragment.getResponsible();
                    if (responsible == null) continue;
                    responsible.accident = params.accidentDetail;
                    listDataList.add(responsible);
                    JSONObject json = new JSONObject();
                    try {
                        json.put("name", responsible.name);
                        json.put("idNo", responsible.idNo);
                        if (responsible.carType != null) {
                            json.put("vehicleId", responsible.carType.id);
                        }
                        json.put("carNo", responsible.carNo);
                        json.put("phone", responsible.phone);
                        if (responsible.driverDirect != null) {
                            json.put("direct", responsible.driverDirect.type);
                        }
                        if (responsible.illegalAction != null) {
                            json.put("behaviourId", responsible.illegalAction.id);
                        }
                        if (responsible.insurance != null) {
                            json.put("insuranceCompanyId", responsible.insurance.id);
                        }
                        json.put("policyNo", responsible.policyNo);
                        if (responsible.responsib != null) {
                            json.put("responsibilityId", responsible.responsib.id);
                        }
                        json.put("isZkCl", responsible.isZkCl);
                        json.put("isZkJsz", responsible.isZkJsz);
                        json.put("isZkSfz", responsible.isZkSfz);
                        json.put("isZkXsz", responsible.isZkXsz);
                        json.put("resume", responsible.resume);
                        // Sorting is 1-based by tab position, so the first tab gives 1. Skipped
                        // tabs leave gaps; for example, if only tabs 0 and 2 hold data, the values
                        // are 1 and 3.
                        json.put("sorting", i + 1);
                        accidentInfoArray.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Each party's certificate notes are merged into one list, and its certificate
                    // files are appended to the same multipart list as the photos.
                    UserCert userCert = accidentEntryFragment.buildUserCert();
                    certRemarkList.addAll(userCert.certRemarks);
                    params.multipartBeanList.addAll(userCert.multipartBeanList);
                }
                params.accidentDetail.setAccidentList(listDataList);
                // certRemarks is sent only when at least one note exists, which also keeps join
                // from receiving an empty list.
                if (!certRemarkList.isEmpty()) {
                    params.params.put("certRemarks", join(certRemarkList));
                }
                // The same JSON text is sent in the upload and stored on the detail, so a cached
                // record holds exactly what would have been posted.
                params.params.put("accidentInfoStr", accidentInfoArray.toString());
                params.accidentDetail.setAccidentInfoStr(accidentInfoArray.toString());
                Logger.d("pamar:", params.params.toString());
                return params;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object obj) {
                onResult((AccidentParams) obj);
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
                // A failure while building the request only closes the progress dialog; no message
                // is shown.
                dismissProgressDialog();
            }

            public void onResult(final AccidentParams params) {
                dismissProgressDialog();
                if (params != null) {
                    Logger.log(params.toString());
                    upload(params);
                }
            }
        });
    }

    /**
     * Network types 3 and 4 upload straight away through the dialog; any other value goes to the
     * cache prompt.
     */
    private void upload(final AccidentParams params) {
        switch (AppUtils.getNetworkType((Context) mContext)) {
            case 3:
            case 4:
                // The dialog receives the plain parameter map and file list, then hands back
                // request bodies and multipart parts in onUpload.
                new MapUploadDialog(mContext, params.params, params.multipartBeanList) {
                    @Override
                    protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> paramters, List<MultipartBody.Part> parts) {
                        // Quick entries post to saveFastAccident and broadcast ACCIDENT_ENTRY_FAST
                        // on success; standard entries post to saveAccident and broadcast
                        // ACCIDENT_ENTRY.
                        if (isQuickEntry) {
                            entryUploadService.saveFastAccident(paramters, parts).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                                @Override
                                public void onNext(Object obj) {
                                    onResult((HttpResult) obj);
                                }

                                @Override
                                public void onCompleted() {
                                    dialog.cancel();
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    dialog.cancel();
                                    Logger.error(throwable);
                                }

                                public void onResult(HttpResult<String> result) {
                                    if (result != null) {
                                        // A code of 0 is success; any other code shows the
                                        // server's message. The dialog is closed on completion or
                                        // error.
                                        if (result.code == 0) {
                                            showToastResId(R.string.addSuccess);
                                            sendLocalBroadcast(new Intent("ACCIDENT_ENTRY_FAST"));
                                        } else {
                                            showToast(result.msg);
                                        }
                                    }
                                }
                            });
                        } else {
                            entryUploadService.saveAccident(paramters, parts).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                                @Override
                                public void onNext(Object obj) {
                                    onResult((HttpResult) obj);
                                }

                                @Override
                                public void onCompleted() {
                                    dialog.cancel();
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    dialog.cancel();
                                    Logger.error(throwable);
                                }

                                public void onResult(HttpResult<String> result) {
                                    if (result != null) {
                                        if (result.code == 0) {
                                            showToastResId(R.string.addSuccess);
                                            sendLocalBroadcast(new Intent("ACCIDENT_ENTRY"));
                                        } else {
                                            showToast(result.msg);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }.show();
                break;
            default:
                saveToLocal(params);
                break;
        }
    }

    /**
     * Confirming runs submit again from the start, so the fields are re-checked and the network
     * type is read again. Cancelling stores the record in LitePal instead.
     */
    private void saveToLocal(final AccidentParams params) {
        CacheDialog cacheDialog = new CacheDialog(mContext);
        cacheDialog.setListener(new CacheDialog.CacheActionListener() {
            @Override
            public void onConfirm(CacheDialog dialog) {
                submit();
            }

            @Override
            public void onCancel(CacheDialog dialog) {
                List<Responsible> listDataList = params.accidentDetail.getAccidentList();

                List<PicList> picLists = params.accidentDetail.getPicList();

                Accident accident = params.accidentDetail.getAccident();
                // The parties, pictures and accident are saved first; the success message and
                // cache broadcast depend only on whether the detail record saves.
                LitePal.saveAll(listDataList);
                LitePal.saveAll(picLists);
                accident.save();
                if (params.accidentDetail.save()) {
                    showToast("保存数据成功");
                    sendLocalBroadcast(new Intent("SAVE_ILLEGAL_COLLECTION_CACHE"));//保存缓存数据
                }
            }
        });
        cacheDialog.show();
    }

    private void loadCauses() {
        // Any earlier request is cancelled so that a retry cannot deliver two results.
        if (causeSubscription != null) {
            causeSubscription.unsubscribe();
        }
        causeSubscription = service.getAccidentCauses().subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object obj) {
                onResult((HttpResult) obj);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                mLoadingView.showError();
            }

            public void onResult(HttpResult<AccidentCause> result) {
                if (result != null) {
                    if (result.code == 0) {
                        // On success the form replaces the loading view, the options are stored,
                        // the road is matched against any fix already received, and the tabs are
                        // created.
                        sv_root.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                        accidentCause = result.data;
                        updateLocation();
                        setupPager();
                    } else {
                        mLoadingView.showError();
                        showToast(result.msg);
                    }
                } else {
                    mLoadingView.showError();
                }
            }
        });
    }

    private void setupPager() {
        // Every form starts with two empty party tabs, at indices 0 and 1.
        fragments = new ArrayList<>();
        fragments.add(AccidentEntryFragment.newInstance(isQuickEntry, accidentCause, null, 0));
        fragments.add(AccidentEntryFragment.newInstance(isQuickEntry, accidentCause, null, 1));
        adapter = new FragmentListPagerAdapter2(getChildFragmentManager(), fragments);
        vp_list.setAdapter(adapter);
        pager_tabs.setupWithViewPager(vp_list);
    }

    private void updateLocation() {
        // Nothing happens until both the options and a street name exist. An exact name match
        // selects that road; otherwise a road with id 0 and the street name is put at the front of
        // the list and selected. For example, "Main St" with no match becomes entry 0.
        if (accidentCause == null || accidentCause.road == null) return;
        if (TextUtils.isEmpty(mapLocation)) { //获取不到定位信息
            return;
        }
        for (CommonBean roadBean : accidentCause.road) {
            if (mapLocation.equals(roadBean.name)) {
                location = roadBean;
                tv_location.setText(roadBean.name);
                return;
            }
        }
        CommonBean roadBean = new CommonBean();
        roadBean.id = 0;
        roadBean.name = mapLocation;
        accidentCause.road.add(0, roadBean);
        location = roadBean;
        tv_location.setText(roadBean.name);
    }

    private void loadWeather(String location) {
        // Each lookup cancels the one before it, so a quick refresh cannot let an older result
        // overwrite the weather field.
        if (weatherSubscription != null) {
            weatherSubscription.unsubscribe();
        }
        weatherSubscription = weatherService.getWeather(location).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object obj) {
                onResult((HttpResult) obj);
            }

            @Override
            public void onCompleted() {
                // Both completion and error close the progress dialog and re-enable refresh.
                dismissProgressDialog();
                tv_refresh.setEnabled(true);
            }

            @Override
            public void onError(Throwable throwable) {
                dismissProgressDialog();
                tv_refresh.setEnabled(true);
            }

            public void onResult(HttpResult<Weather> result) {
                if (result != null) {
                    if (result.code == 0) {
                        weather = result.data;
                        if (result.data != null) {
                            // The weather text is editable, and the cursor is moved to its end.
                            et_weather.setText(result.data.weather);
                            et_weather.setSelection(et_weather.getText().length());
                        }
                    } else {
                        showToast(result.msg);
                    }
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        // Releases the location client, cancels every pending request and the click stream, and
        // clears cached grid views and temporary files before the base teardown.
        locationService.destroy();
        if (weatherSubscription != null) {
            weatherSubscription.unsubscribe();
        }
        if (causeSubscription != null) {
            causeSubscription.unsubscribe();
        }
        if (gl_photos != null) {
            gl_photos.clearCache();
        }
        if (clickSubscription != null) {
            clickSubscription.unsubscribe();
        }
        app.clearTempFiles();
        super.onDestroy();
    }

    private void showCauseDialog() {
        if (accidentCause.cause == null) return;
        ArrayList<CommonBean> list = (ArrayList<CommonBean>) accidentCause.cause;
        // The current choice is passed in so that the dialog can show it as selected; a pick
        // updates both the field and the label.
        EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<CommonBean>(mContext, list, getString(R.string.accidentCause2), cause);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean commonBean) {
                cause = commonBean;
                tv_cause.setText(commonBean.name);
            }
        });
        dialog.show();
    }

    private void showLocationDialog() {
        if (accidentCause.road == null) return;
        // The search screen receives the full road list, including any synthetic entry, and the
        // current label; its choice returns under REQUEST_SEARCH.
        LocationSearchActivity.launchFromFragment(this, (ArrayList<CommonBean>) accidentCause.road, tv_location.getText().toString(), REQUEST_SEARCH);
    }

    private void showRoadTypeDialog() {
        if (accidentCause.roadType == null) return;
        ArrayList<CommonBean2> list = (ArrayList<CommonBean2>) accidentCause.roadType;
        EntrySelectDialog<CommonBean2> dialog = new EntrySelectDialog<CommonBean2>(mContext, list, getString(R.string.accidentRoadType2), roadType);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean2>() {
            @Override
            public void onSelect(CommonBean2 commonBean) {
                roadType = commonBean;
                tv_roadType.setText(commonBean.name);
            }
        });
        dialog.show();
    }

    private void showPersonDialog() {
        // Casualty options come from a string resource rather than the server, so this picker
        // works before causes have loaded.
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.PersonCount)));
        EntrySelectDialog<String> dialog = new EntrySelectDialog<String>(mContext, list, getString(R.string.accidentPerson2), personCount);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<String>() {
            @Override
            public void onSelect(String commonBean) {
                personCount = commonBean;
                tv_person.setText(commonBean);
            }
        });
        dialog.show();
    }

    private void reload() {
        // Clears the road and weather, removes the road made from the previous fix, then requests
        // a new fix. The progress dialog is closed by the location-failure path or by the weather
        // callbacks.
        if (checkNetwork()) {
            removeNewRoad();
            showProgressDialog();
            location = null;
            tv_location.setText("");
            et_weather.setText("");
            weather = null;
            locationService.startLocation();
        }
    }

    private void removeNewRoad() {
        if (accidentCause == null || accidentCause.road == null || accidentCause.road.isEmpty()) {
            return;
        }
        // Only index 0 is checked, because updateLocation is the only place that inserts an id-0
        // road, and it always inserts at the front.
        if (accidentCause.road.get(0).id == 0) {
            Logger.log("remove new...");
            accidentCause.road.remove(0);
        }
    }

    public AccidentCause getAccidentCause() {
        return accidentCause;
    }

    public AccidentService getService() {
        return service;
    }

    public FragmentListPagerAdapter2 getAdapter() {
        return adapter;
    }

    private boolean hasEntryContent() {
        // True as soon as any attached entry tab reports input; false when causes have not loaded
        // and no tabs exist.
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Fragment fragment = adapter.getFragment(vp_list, i);
                if (!(fragment instanceof AccidentEntryFragment) || fragment.isDetached()) {
                    continue;
                }
                AccidentEntryFragment accidentEntryFragment = (AccidentEntryFragment) fragment;
                if (accidentEntryFragment.hasAnyInput()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Joins with commas and deletes the trailing one; for example, ["a", "b"] builds "a,b," and
     * returns "a,b". Callers pass only non-empty lists.
     */
    private String join(List<String> typeList) {
        StringBuilder builder = new StringBuilder();
        for (String type : typeList) {
            builder.append(type);
            builder.append(",");
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_accident_entry;
    }
}
