/*
 * Runs the screen for entering a traffic accident record: it loads the selectable options, locates
 * the device, fills in the road and weather, collects photos and per-party pages, then uploads
 * everything as one multipart request. The options load and the location fix run in parallel. Both
 * feed matchRoadLocation, which waits until the option lists and a street name are both present.
 * Form state lives in fields shared by the click handler, onActivityResult and the submit
 * pipeline. submit builds the request off the main thread and hands it to uploadAccident, whose
 * endpoint and result broadcast depend on isQuickEntry.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.FragmentListPagerAdapter2;
import app.api.AccidentService;
import app.api.AccidentSubmitService;
import app.api.LocationHelper;
import app.api.WeatherApi;

import binding.EditTextChangeSource;
import binding.PlateTransformationMethod;
import binding.ViewClickSource;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PhoneUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.AccidentCause;
import com.tornerel.trafficpolice.bean.AccidentParams;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.CommonBean2;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.Responsible;
import com.tornerel.trafficpolice.bean.UserCert;
import com.tornerel.trafficpolice.bean.Weather;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.dialog.SecondRoadDialog;
import com.tornerel.trafficpolice.fragment.AccidentEntryFragment;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.home.accident.AccidentHistoryListAct;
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

import com.bumptech.glide.Glide;

/**
 * The two layout ids are handed to the base class through this annotation, and the annotated view
 * fields below are filled in before bindViews runs.
 */
@PageConfig(order = R.layout.base_actionbar, priority = R.layout.activity_accident_add)
public class AccidentEntryActivity extends BaseToolbarActivity {
    /**
     * Request codes for screens started from here; REQUEST_RESPONSIBLE also doubles as the default
     * value of the returned "state" extra, so a missing extra counts as an add.
     */
    public static final int REQUEST_PHOTO = 1;
    public static final int REQUEST_SEARCH = 3;
    public static final int REQUEST_RESPONSIBLE = 4;
    /**
     * Upper bound on attached photos; once the count reaches it, the add-photo tile is hidden and
     * the picker is no longer launched.
     */
    private static final int MAX_PHOTOS = 30;

    /**
     * Quick-entry mode hides the caller rows and the "more" toggle, and routes the list
     * permission, history query and upload to their quick-entry variants.
     */
    private boolean isQuickEntry;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private EditText et_alarm_name;
    @FieldOption
    private EditText et_alarm_phone;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_time;
    @FieldOption(required = true)
    private View sv_root;
    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption
    private View ll_more;
    @FieldOption
    private View ll_cause;
    @FieldOption
    public View rl_alarm1;
    @FieldOption
    public View rl_alarm2;
    @FieldOption
    public View rl_alarm3;
    @FieldOption
    public View rl_alarm5;
    @FieldOption(required = true)
    private TextView tv_cause;
    @FieldOption(required = true)
    private TextView tv_location;
    @FieldOption
    private EditText et_address;
    @FieldOption(required = true)
    private TextView tv_roadType;
    @FieldOption(required = true)
    private TextView tv_person;
    @FieldOption
    private EditText et_weather;
    @FieldOption(required = true)
    private TextView tv_more;
    @FieldOption
    private GridLayout gl_photos;
    @FieldOption(required = true)
    private View rl_photos;
    @FieldOption
    public WrapContentHeightViewPager vp_list;
    @FieldOption
    private TabLayout pager_tabs;
    @FieldOption(required = true)
    private View tv_add;
    @FieldOption(required = true)
    private TextView tv_alarm_history;
    @FieldOption
    private TextView tv_refresh;
    @FieldOption(required = true)
    private View tv_confirm;

    /**
     * Copied from the launching intent in initData and reused for the toolbar title and when
     * opening the accident list.
     */
    private String title;
    private String listCode;
    private String menuCode;
    private AccidentService service;
    private AccidentSubmitService entryUploadService;
    private boolean isInsuranceAccount;

    /**
     * Captured once in initAfterViews and sent as happenTimeStr, so the submitted time is when the
     * screen opened, not when it was submitted.
     */
    private String currentTime;
    /**
     * Newest photo first: onActivityResult inserts each path at index 0, matching the grid, which
     * adds each view at its start, so photos.get(i) is the image in grid child i.
     */
    private ArrayList<String> photos = new ArrayList<>();

    /**
     * Option lists from the server; dialogs for cause, location and road type do nothing until
     * this is non-null.
     */
    private AccidentCause accidentCause; // 事故原因
    private CommonBean cause; // 事故类型
    /**
     * The chosen road; an id of 0 marks a road typed from the location fix that is not in the
     * server list, and submit then also sends its name.
     */
    private CommonBean location; // 事故地址
    private CommonBean2 roadType; // 道路类型
    /**
     * Holds one of the strings from the PersonCount array resource, sent as injuredNum when not
     * empty.
     */
    private String personCount;

    private LocationHelper locationService;
    private WeatherApi weatherService;
    /**
     * Street name from the latest successful location fix, used by matchRoadLocation to pick or
     * create a road entry.
     */
    private String mapLocation;
    private Weather weather;

    private List<Fragment> fragments;
    public FragmentListPagerAdapter2 adapter;

    /**
     * Last seen bottom of the visible window frame, so the layout listener only resizes the root
     * when the keyboard actually changes it.
     */
    private int mLastHeight;
    /**
     * Square side in pixels for photo thumbnails, and the corner radius applied to them.
     */
    private int imageWidth;
    private int imgCornner;

    /**
     * Launches this screen with the four extras that initData reads back by the same keys.
     */
    public static void start(Activity act, boolean quickEntry, String title, String listCode, String pathCode) {
        Intent intent = new Intent(act, AccidentEntryActivity.class);
        intent.putExtra("isQuickEntry", quickEntry);
        intent.putExtra("name", title);
        intent.putExtra("listCode", listCode);
        intent.putExtra("menuCode", pathCode);
        act.startActivity(intent);
    }

    /**
     * Runs before views are bound, so the mode flag and services are ready for bindViews and
     * initAfterViews.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        // The field's own value, false at this point, is the default when the extra is missing.
        isQuickEntry = getIntent().getBooleanExtra("isQuickEntry", isQuickEntry);
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        menuCode = getIntent().getStringExtra("menuCode");

        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        // An insurance account hides the cause row and skips both the cause check and the
        // causesType parameter in submit.
        isInsuranceAccount = AccountManager.getInstance().isInsurance();
        // The location client is built with a one-shot option, so each startLocation call is
        // expected to deliver a single fix to the listener set in bindViews.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        entryUploadService = HttpFactory.getInstance(app).createUpload(AccidentSubmitService.class);
        weatherService = HttpFactory.getInstance(app).create(WeatherApi.class);
    }

    /**
     * Wires view behaviour that does not depend on server data: the photo grid, the pager height,
     * keyboard resizing, the location callback and the debounced caller phone lookup.
     */
    @Override
    protected void bindViews(final View view) {
        // The menu icon is set but the view stays hidden, so the iv_menu branch in onClick only
        // fires if something makes it visible.
        iv_menu.setImageResource(R.mipmap.ic_list);
        iv_menu.setVisibility(View.GONE);
        // Quick entry does not collect caller details, so all four caller rows are removed from
        // the layout.
        if(isQuickEntry) {
            rl_alarm1.setVisibility(View.GONE);
            rl_alarm2.setVisibility(View.GONE);
            rl_alarm3.setVisibility(View.GONE);
            rl_alarm5.setVisibility(View.GONE);
        }
        // Underlines the "more" text; anti-aliasing keeps the underline smooth.
        tv_more.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_more.getPaint().setAntiAlias(true);
        // The clicked grid position indexes straight into photos because both are kept in the same
        // newest-first order.
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                PhotoPreviewActivity.launchFromContext(mContext, photos, position);
            }
        });

        // 解决android 嵌套滑动问题
        vp_list.getParent().requestDisallowInterceptTouchEvent(true);
        vp_list.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The pager takes the height of the selected page. updateHeight(0) below sizes it
                // for the first page before any swipe.
                vp_list.updateHeight(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        vp_list.updateHeight(0);
        //监听键盘弹出，改变根布局高度
        final View decorView = getWindow().getDecorView();
        // Each layout pass compares the visible frame with mLastHeight; when the keyboard opens or
        // closes, the root view's height becomes the frame bottom minus the view's top. For
        // example, a bottom of 1200 with a top of 80 gives a height of 1120.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        //get current root view visible area
                        Rect rect = new Rect();
                        decorView.getWindowVisibleDisplayFrame(rect);

                        //compare with last root view visible area
                        if (mLastHeight != rect.bottom) {
                            mLastHeight = rect.bottom;
                            // Replacing the layout params triggers a new layout, which calls this
                            // listener again; the mLastHeight check stops that from looping.
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            //set root view height equal to current root view visible area, current root view height will be changed
                            params.height = rect.bottom - view.getTop();
                            view.setLayoutParams(params);
                        }
                    }
                });
        // Handles the fix started by initAfterViews, the retry listener or refresh; on success it
        // sets mapLocation and then requests weather.
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Ignores fixes that arrive after the screen has started closing.
                if(isFinishing()) return;
                if (aMapLocation != null) {
                    // An error code of 0 marks a usable fix; any other code or a null fix takes
                    // the failure path.
                    if (aMapLocation.getErrorCode() == 0) {
                        mapLocation = LocationHelper.getStreet(aMapLocation);
                        matchRoadLocation();
                        loadWeather(formatLocation(aMapLocation));
                    } else {
                        // On failure nothing else will close the progress dialog shown by refresh,
                        // so it is dismissed here and the refresh button is enabled again.
                        dismissProgressDialog();
                        showShortToastRes(R.string.errorAndRefreshLocation);
                        tv_refresh.setEnabled(true);
                    }
                    return;
                }
                // Same failure handling for a null fix as for a non-zero error code.
                dismissProgressDialog();
                showShortToastRes(R.string.errorAndRefreshLocation);
                tv_refresh.setEnabled(true);
            }
        });
        // The phone field is shown through the same transformation used for plates, with true
        // passed to it.
        et_alarm_phone.setTransformationMethod(new PlateTransformationMethod(true));
        EditTextChangeSource phoneSource = new EditTextChangeSource();
        phoneSource.bind(et_alarm_phone);
        // Typing is debounced by one second on the main thread, so only the text present after a
        // one-second pause triggers a history count query.
        Observable.create(phoneSource).debounce(1000, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onNext(String phone) {
                // The alarm history count is queried only for text that PhoneUtils.isPhoneNumber
                // accepts.
                if(PhoneUtils.isPhoneNumber(phone)) {
                    queryAlarmHistory();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Builds the location string for the weather request as "longitude,latitude"; for example,
     * latitude 30.5 and longitude 120.2 give "120.2,30.5".
     */
    private String formatLocation(AMapLocation aMapLocation) {
        LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
        if(latLng != null) {
            String latLngString = latLng.longitude + "," + latLng.latitude;
            return latLngString;
        }
        return "";
    }

    /**
     * Sets mode-dependent visibility, stamps the entry time, and starts the two parallel loads
     * (options and location) when a network is available; otherwise it shows the error view, whose
     * retry repeats both.
     */
    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The extra fields behind "more" are not offered in quick entry.
        tv_more.setVisibility(isQuickEntry ? View.GONE : View.VISIBLE);
        ll_cause.setVisibility(isInsuranceAccount ? View.GONE : View.VISIBLE);
        tv_title.setText(title);
        // Taken once here; this value is the happenTimeStr that submit sends.
        currentTime = DateUtils.getCurrentDateTime();
        tv_time.setText(currentTime);
        ViewClickSource source = new ViewClickSource();
        source.bind(tv_refresh);
        // throttleFirst lets only the first refresh click within each one-second window through,
        // so rapid taps do not restart location several times.
        clickSubscription = Observable.create(source).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(new rx.functions.Action1<View>() {
            @Override
            public void call(View view) {
                if(view.getId() == R.id.tv_refresh)
                    refresh();
            }
        });
        // init load
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            // Retry repeats both loads, because matchRoadLocation needs the option lists and the
            // street name together.
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadAccidentCause();
                    locationService.startLocation();
                }
            }
        });
        // Without a network neither request is made, and the user must use the error view's retry.
        if (checkNetworkAvailable()) {
            loadAccidentCause();
            locationService.startLocation();
        } else {
            mLoadingView.showError();
        }
    }

    /**
     * Leaves at once only when there are no photos, no cause and no input on any party page;
     * otherwise asks for confirmation first.
     */
    @Override
    public void onBackPressed() {
        // Location, road type and the text fields are not checked here, so values in those alone
        // do not trigger the confirmation dialog.
        if (photos.isEmpty() && cause == null && !hasUnsavedInput()) {
            super.onBackPressed();
        } else {
            showBackDialog();
        }
    }

    /**
     * Dispatches every clickable view of the form; the selectors that need server options are
     * ignored until accidentCause has loaded.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_menu:
                // The list opens in mode 1 for quick entry and 0 otherwise, each behind its own
                // permission code.
                if(isQuickEntry) {
                    if(AccountManager.getInstance().checkPermission(mContext, "FASTACC_LIST"))
                        AccidentListActivity.start2(mContext, 1, title, listCode, menuCode);
                } else {
                    if(AccountManager.getInstance().checkPermission(mContext, "ACCIDENT_LIST"))
                        AccidentListActivity.start2(mContext, 0, title, listCode, menuCode);
                }
                break;
            // Same leave-or-confirm rule as onBackPressed.
            case R.id.iv_return:
                if (photos.isEmpty() && cause == null && !hasUnsavedInput()) {
                    finish();
                    return;
                } else {
                    showBackDialog();
                }
                break;
            case R.id.tv_more:
                // Toggles the optional extra-fields section.
                ll_more.setVisibility(ll_more.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            // The picker receives the current paths so it can show them as already selected; its
            // result replaces the whole set in onActivityResult.
            case R.id.rl_photos:
                // 启动相册选择功能
                if(photos.size() < MAX_PHOTOS)
                    PhotoPickerActivity.launchWithSelect(mContext, 1, MAX_PHOTOS, true, photos);
                break;
            // A history search needs a phone number; its result comes back as REQUEST_SEARCH, the
            // same code used for picking a road.
            case R.id.tv_alarm_history:
                if (TextUtils.isEmpty(et_alarm_phone.getText())) {
                    showShortToastRes(R.string.inputPhoneNo);
                    return;
                } else {
                    AccidentHistoryListAct.launch(mContext, isQuickEntry ? 1 : 0, REQUEST_SEARCH, et_alarm_phone.getText().toString());
                }
                break;
            case R.id.tv_cause:
                // 选择事故原因
                if (accidentCause != null) {
                    // Guarded above because the dialog reads accidentCause.cause.
                    showCauseDialog();
                }
                break;
            case R.id.tv_location:
                // 选择事故地点
                if (accidentCause != null) {
                    showLocationSearch();
                }
                break;
            case R.id.tv_person:
                // 选择事故人数
                showPersonCountDialog();
                break;
            case R.id.tv_roadType:
                // 选择道路类型
                if (accidentCause != null) {
                    showRoadTypeDialog();
                }
                break;
            case R.id.tv_confirm:
                // 上传表单
                submit();
                break;
            // Opens the party form with the loaded options; the result is handled under
            // REQUEST_RESPONSIBLE, which may add a pager page.
            case R.id.tv_add:
                // 添加当事人信息
                AccidenResponsibleEntryActivity.start(AccidentEntryActivity.this, isQuickEntry, accidentCause, REQUEST_RESPONSIBLE);
                break;
        }
    }

    /**
     * Listens for photos deleted from the preview screen.
     */
    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // Removes the deleted path and its thumbnail, and shows the add tile again because the
        // count is now below the maximum.
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String photoPath = intent.getStringExtra("photoPath");
            if (photoPath == null) {
                return;
            }
            // Scans from the end and stops at the first match, so only one entry is removed even
            // if a path appears twice.
            for (int i = photos.size() - 1; i >= 0; i--) {
                if (photoPath.equals(photos.get(i))) {
                    photos.remove(i);
                    // The grid's last child is never removed here; only indices before it are
                    // treated as photo thumbnails.
                    if (i < gl_photos.getChildCount() - 1) {
                        gl_photos.removeViewAt(i);
                    }
                    if(photos.size() < MAX_PHOTOS)
                        rl_photos.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
    }

    /**
     * Handles three results: picked photos, a chosen road, and a party form; it ignores anything
     * that is not RESULT_OK with data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_PHOTO:
                    // An empty or missing selection keeps the current photos instead of clearing
                    // them.
                    ArrayList<String> paths = data.getStringArrayListExtra("photoPaths");
                    if (paths == null || paths.isEmpty()) {
                        return;
                    }
                    // The picker returns the full selection, so existing photos and their
                    // thumbnails are discarded before rebuilding; recycleAllButLast keeps the
                    // trailing child.
                    photos.clear();
                    gl_photos.recycleAllButLast();
                    for (String path : paths) {
                        // Inserting at 0 while the grid adds each view at its start keeps both in
                        // the same order: picks [a, b, c] become photos [c, b, a] and thumbnails
                        // c, b, a.
                        photos.add(0, path);
                        // Reuses a recycled view when the cache has a ScaleImageView; otherwise a
                        // new center-cropped one is created.
                        View view = gl_photos.getCacheView();
                        ScaleImageView imageView;
                        if (view instanceof ScaleImageView) {
                            imageView = (ScaleImageView) view;
                        } else {
                            imageView = new ScaleImageView(mContext);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        Logger.log(rl_photos.getWidth() + " " + imageWidth);
                        // Loads a square imageWidth thumbnail, center-cropped and then given
                        // rounded corners of imgCornner pixels.
                        Glide.with(mContext)
                                .load(path)
                                .fitCenter()
                                .override(imageWidth, imageWidth)
                                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] {
                                        new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                                        new RoundedCornersTransformation(mContext, imgCornner)
                                })
                                .into(imageView);
                        gl_photos.addViewAtStart(imageView);
                    }
                    // Hides the add tile once MAX_PHOTOS paths are attached.
                    rl_photos.setVisibility(photos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);
                    break;
                case REQUEST_SEARCH:
                    // A road picked from the search screen replaces the current location; a
                    // missing bean leaves it unchanged.
                    CommonBean bean = (CommonBean) data.getSerializableExtra("commonBean");
                    if(bean == null)
                        return;
                    location = bean;
                    tv_location.setText(bean.name);
                    break;
                case REQUEST_RESPONSIBLE:
                    // A missing state extra defaults to REQUEST_RESPONSIBLE, which adds a new page
                    // for the returned party and selects it.
                    int state = data.getIntExtra("state", REQUEST_RESPONSIBLE);
                    Responsible responsible = (Responsible) data.getSerializableExtra("responsible");
                    // The new page index is the current count, so with pages 0 and 1 the new
                    // fragment gets 2 and its tab becomes selected.
                    if(state == REQUEST_RESPONSIBLE) {
                        adapter.addFragment(AccidentEntryFragment.newInstance(isQuickEntry, accidentCause, responsible, adapter.getCount()));
                        pager_tabs.getTabAt(adapter.getCount() - 1).select();
                        vp_list.setCurrentItem(adapter.getCount() - 1);
                    }
                    // Adding is capped at five pages: with four pages plus this one the count is 5
                    // and the add button is hidden.
                    tv_add.setVisibility(adapter.getCount() >= 5 ? View.GONE : View.VISIBLE);
                    break;
            }
        }
    }


    /**
     * Confirmation for leaving with entered data; confirming closes the dialog and finishes
     * without saving.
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


    /**
     * Validates the form on the main thread, then builds the request on an io thread in three
     * steps: compress photos, build the text fields and files, and append the per-party JSON,
     * certificate remarks and files. The finished parameters go to uploadAccident on the main
     * thread.
     */
    private void submit() {
        // menuCode from the launching intent is the permission checked before any upload.
        if(!AccountManager.getInstance().checkPermission(this, menuCode)) {
            return;
        }

        // Checks run in order (cause, road, detailed address, party pages, network), and the first
        // failure shows its message and stops.
        if (cause == null && !isInsuranceAccount) {
            showShortToastRes(R.string.addicentSelect);
            return;
        }
        if (location == null) {
            showShortToastRes(R.string.addressSelect);
            return;
        }
        // Read here on the main thread and captured as final, so the io-thread steps do not touch
        // these fields.
        final String address = et_address.getText().toString().trim(); // 详细地址
        final String weatherText = et_weather.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            showShortToastRes(R.string.addressInput);
            return;
        }

        // The adapter exists only after the option lists have loaded, so submitting before that
        // does nothing.
        if(adapter == null) return;

        // Type 0 blocks submission; any type other than 3 or 4 shows a warning toast, but
        // submission still goes ahead.
        int networkType = AppUtils.getNetworkType(mContext);
        // 0: no network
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

        // Works on the photos list as it is when the chain runs.
        Observable.<ArrayList<String>>just(photos) // 压缩图片
                .map(new rx.functions.Func1<ArrayList<String>, ArrayList<String>>() {
                    @Override
                    public ArrayList<String> call(ArrayList<String> original) {
                        // Each path is replaced by whatever FileUtils.compressImageIfNeeded
                        // returns, keeping the original order.
                        ArrayList<String> list = new ArrayList<>();
                        for (String path : original) {
                            list.add(FileUtils.compressImageIfNeeded(app, path));
                        }
                        return list;
                    }
                })
                .map(new rx.functions.Func1<ArrayList<String>, AccidentParams>() {
                    @Override
                    public AccidentParams call(ArrayList<String> paths) {
                        // Paths that do not resolve to a regular file are dropped rather than
                        // failing the whole request; every kept file is sent under the "files"
                        // part name.
                        List<MultipartBean> multipartBeanList = new ArrayList<>();
                        for (String tmp : paths) {
                            File file = new File(tmp);
                            if (file != null && file.isFile()) {
                                multipartBeanList.add(new MultipartBean("files", file));
                            }
                        }
                        // Required fields are always present; optional ones are added only when
                        // they have a value, so the server sees a missing key rather than an empty
                        // string.
                        Map<String, String> params = new HashMap<>();
                        params.put("happenTimeStr", currentTime);
                        params.put("roadId", String.valueOf(location.id));
                        // A road created from the location fix has id 0 and no server record, so
                        // its name goes along with the id.
                        if(location.id == 0) { // 新增road
                            params.put("roadName", location.name);
                        }
                        params.put("address", address);

                        // The cause is required for every other account, so cause is non-null here
                        // by the check in submit.
                        if (!isInsuranceAccount) {
                            params.put("causesType", String.valueOf(cause.id));
                        }
                        if (!TextUtils.isEmpty(weatherText)) {
                            params.put("weather", weatherText);
                        }

                        if (!TextUtils.isEmpty(personCount)) {
                            params.put("injuredNum", personCount);
                        }

                        if (roadType != null) {
                            params.put("roadType", String.valueOf(roadType.type));
                        }
                        if(!TextUtils.isEmpty(et_alarm_name.getText())) {
                            params.put("callpoliceMan", et_alarm_name.getText().toString());
                        }
                        if(!TextUtils.isEmpty(et_alarm_phone.getText())) {
                            params.put("callpoliceManPhone", et_alarm_phone.getText().toString());
                        }

                        return new AccidentParams(params, multipartBeanList);
                    }
                })
                .map(new rx.functions.Func1<AccidentParams, AccidentParams>() {
                    @Override
                    public AccidentParams call(AccidentParams accidentParams) {
                        // Walks every pager page; pages that are not AccidentEntryFragment, are
                        // detached, or have no party yet are skipped.
                        List<String> certRemarks = new ArrayList<String>();
                        JSONArray array = new JSONArray();
                        for(int i = 0; i < adapter.getCount(); i++) {
                            Fragment currentFragment = adapter.getFragment(vp_list, i);
                            // adapter.getFragment is given the pager so it can return the fragment
                            // instance for that page.
                            if(!(currentFragment instanceof AccidentEntryFragment) || currentFragment.isDetached()) continue;
                            AccidentEntryFragment entryFragment = (AccidentEntryFragment) currentFragment;
                            // Only a page with a party adds a JSON object, certificate remarks and
                            // certificate files.
                            Responsible resp = entryFragment.getResponsible();
                            if(resp != null) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("name", resp.name);                                                      // 姓名
                                    jsonObject.put("idNo", resp.idNo);                                                      // 证件编码
                                    if(resp.carType != null)
                                        jsonObject.put("vehicleId", resp.carType.id);                                       // 车辆类型id
                                    jsonObject.put("carNo", resp.carNo);                                                    // 车牌号
                                    jsonObject.put("phone", resp.phone);                                                    // 手机号码
                                    if(resp.driverDirect != null)
                                        jsonObject.put("direct", resp.driverDirect.type);                                   // 方向：空值：无此项
                                    if(resp.illegalAction != null)
                                        jsonObject.put("behaviourId", resp.illegalAction.id);                               // 行为违法id
                                    if(resp.insurance != null)
                                        jsonObject.put("insuranceCompanyId", resp.insurance.id);                            // 保险公司id
                                    jsonObject.put("policyNo", resp.policyNo);                                              // 保单编号
                                    if(resp.responsib != null)
                                        jsonObject.put("responsibilityId", resp.responsib.id);                              // 责任情况id
                                    jsonObject.put("isZkCl", resp.isZkCl);                                                  // 是否扣证
                                    jsonObject.put("isZkJsz", resp.isZkJsz);
                                    jsonObject.put("isZkSfz", resp.isZkSfz);
                                    jsonObject.put("isZkXsz", resp.isZkXsz);
                                    jsonObject.put("resume", resp.resume);                                                  // 备注
                                    // sorting is the page position plus one, not a running count,
                                    // so filled pages 0 and 2 produce sorting values 1 and 3.
                                    jsonObject.put("sorting", i + 1);
                                    array.put(jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Certificate remarks from all parties are merged into one list,
                                // and their files join the photo parts in the same request.
                                UserCert userCert = entryFragment.buildUserCert();
                                certRemarks.addAll(userCert.certRemarks);
                                accidentParams.multipartBeanList.addAll(userCert.multipartBeanList);
                            }
                        }
                        // The join is done only for a non-empty list, which joinPhotoPaths
                        // requires.
                        if(!certRemarks.isEmpty()){
                            accidentParams.params.put("certRemarks", joinPhotoPaths(certRemarks));
                        }
                        // Always sent, as "[]" when no page has a party.
                        accidentParams.params.put("accidentInfoStr", array.toString());
                        return accidentParams;
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AccidentParams>() {
                    // onStart runs on the subscribing thread before work begins, putting up the
                    // progress dialog while images are compressed.
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onNext(AccidentParams accidentParams) {
                        // The progress dialog is closed before the upload dialog opens, and
                        // onCompleted and onError close it again.
                        dismissProgressDialog();
                        if (accidentParams != null) {
                            Logger.log(accidentParams.toString());
                            uploadAccident(accidentParams);
                        }
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                    }
                });
     }

    /**
     * Hands the fields and files to MapUploadDialog, whose onUpload receives them as request
     * bodies and parts. Quick entry posts to saveFastAccident and broadcasts ACCIDENT_ENTRY_FAST;
     * otherwise it posts to saveAccident and broadcasts ACCIDENT_ENTRY. Only code 0 counts as
     * success.
     */
    private void uploadAccident(AccidentParams params) {
        // The anonymous subclass keeps the endpoint choice here while the dialog owns the upload
        // UI.
        new MapUploadDialog(mContext, params.params, params.multipartBeanList) {
            @Override
            protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> params, List<MultipartBody.Part> parts) {
                // Both branches match except for the service method and the broadcast action, so a
                // change to one usually belongs in the other.
                if(isQuickEntry) {
                    entryUploadService.saveFastAccident(params, parts).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<HttpResult<String>>() {
                                @Override
                                public void onNext(HttpResult<String> stringHttpResult) {
                                    if (stringHttpResult != null) {
                                        // On success the screen finishes after broadcasting; any
                                        // other code shows the server message and leaves the form
                                        // open to try again.
                                        if (stringHttpResult.code == 0) {
                                            showShortToastRes(R.string.addSuccess);
                                            sendBroadcast(new Intent("ACCIDENT_ENTRY_FAST"));
                                            finish();
                                        } else
                                            showShortToast(stringHttpResult.msg);
                                    }
                                }

                                // Errors are only logged; the dialog is cancelled so the user can
                                // submit again.
                                @Override
                                public void onError(Throwable e) {
                                    dialog.cancel();
                                    Logger.error(e);
                                }

                                @Override
                                public void onCompleted() {
                                    dialog.cancel();
                                }
                            });
                } else {
                    // Regular-entry counterpart of the quick-entry upload above.
                    entryUploadService.saveAccident(params, parts).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<HttpResult<String>>() {
                                @Override
                                public void onNext(HttpResult<String> stringHttpResult) {
                                    if (stringHttpResult != null) {
                                        if (stringHttpResult.code == 0) {
                                            showShortToastRes(R.string.addSuccess);
                                            sendBroadcast(new Intent("ACCIDENT_ENTRY"));
                                            finish();
                                        } else
                                            showShortToast(stringHttpResult.msg);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    dialog.cancel();
                                    Logger.error(e);
                                }

                                @Override
                                public void onCompleted() {
                                    dialog.cancel();
                                }
                            });
                }

            }
        }.show();
    }

    /**
     * Kept so a retry cancels a still-running options request before starting another, and so
     * onDestroy can cancel it.
     */
    private Subscription causeSubscription;
    /**
     * Fetches the option lists; success reveals the form, stores the lists, tries to match the
     * road, and builds the first two party pages.
     */
    private void loadAccidentCause() {
        if (causeSubscription != null)
            causeSubscription.unsubscribe();
        causeSubscription = service.getAccidentCauses().subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<AccidentCause>>() {
                    @Override
                    public void onNext(HttpResult<AccidentCause> result) {
                        // A null result, a non-zero code and a thrown error all leave the loading
                        // view in its error state, so retry stays reachable.
                        if (result != null) {
                            if (result.code == 0) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                accidentCause = result.data;
                                // If the location fix arrived first, this call does the matching
                                // that its own call skipped while the options were missing.
                                matchRoadLocation();
                                // Pages are created only after the options exist, because every
                                // page is built with accidentCause.
                                setupFragments();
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
                        mLoadingView.showError();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Starts with two empty party pages, indices 0 and 1; more come from REQUEST_RESPONSIBLE
     * results, up to five.
     */
    private void setupFragments() {
        fragments = new ArrayList<>();
        fragments.add(AccidentEntryFragment.newInstance(isQuickEntry, accidentCause, null, 0));
        fragments.add(AccidentEntryFragment.newInstance(isQuickEntry, accidentCause, null, 1));
        // The tabs follow the pager, so one tab per page is created from the adapter.
        adapter = new FragmentListPagerAdapter2(getSupportFragmentManager(), fragments);
        vp_list.setAdapter(adapter);
        pager_tabs.setupWithViewPager(vp_list);
    }

    /**
     * Selects the server road whose name equals the street from the location fix; otherwise
     * inserts a new road with id 0 at the front of the list and selects it. Either way it then
     * offers the second-road dialog.
     */
    private void matchRoadLocation() {
        // Called from both the options load and the location fix; whichever finishes first returns
        // here or below, and the second one does the match.
        if(accidentCause == null || accidentCause.road == null) return;
        // An empty or missing street name leaves the current road selection alone.
        if(!TextUtils.isEmpty(mapLocation)) {
            for(CommonBean common : accidentCause.road) {
                if(mapLocation.equals(common.name)) {
                    location = common;
                    tv_location.setText(common.name);
                    showSecondRoadDialog();
                    return;
                }
            }
            // Because the new entry goes in at index 0 with id 0, removeNewRoad can find and drop
            // it on refresh.
            CommonBean common = new CommonBean();
            common.id = 0;
            common.name = mapLocation;
            accidentCause.road.add(0, common);
            location = common;
            tv_location.setText(common.name);
            showSecondRoadDialog();
        }
    }

    /**
     * Kept so a new weather request cancels the previous one, and so onDestroy can cancel it.
     */
    private Subscription weatherSubscription;
    /**
     * Requests weather for a "longitude,latitude" string and writes its text into the weather
     * field with the cursor at the end; the field stays editable and is what submit sends.
     */
    private void loadWeather(String location) {
        if (weatherSubscription != null)
            weatherSubscription.unsubscribe();
        weatherSubscription = weatherService.getWeather(location).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<Weather>>() {
                    @Override
                    public void onNext(HttpResult<Weather> result) {
                        if (result != null) {
                            // Non-zero codes show the server message; a null result is ignored.
                            if (result.code == 0) {
                                weather = result.data;
                                // The caret is moved to the end so further typing appends to the
                                // filled weather text.
                                if(result.data != null) {
                                    et_weather.setText(result.data.weather);
                                    et_weather.setSelection(et_weather.getText().length());
                                }
                            } else {
                                showShortToast(result.msg);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Weather is the last step of a refresh, so both outcomes close the
                        // progress dialog and enable the refresh button again.
                        dismissProgressDialog();
                        tv_refresh.setEnabled(true);
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                        tv_refresh.setEnabled(true);
                    }
                });
    }

    /**
     * Releases the location client, cancels every outstanding request, clears the grid's view
     * cache and deletes temporary files before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        locationService.destroy();
        if(weatherSubscription != null)
            weatherSubscription.unsubscribe();
        if(causeSubscription != null)
            causeSubscription.unsubscribe();
        if(gl_photos != null)
            gl_photos.clearCache();
        if(clickSubscription != null)
            clickSubscription.unsubscribe();
        // The debounced phone stream itself is not unsubscribed here; only its latest count query
        // is cancelled.
        cancelPhoneQuery();
        // Clears temporary files, such as the compressed images produced by submit.
        app.clearTempFiles();
        super.onDestroy();
    }

    /**
     * Single-choice dialog over the cause list with the current cause preselected; a pick updates
     * both the field and the label.
     */
    private void showCauseDialog() {
        // The click handler ensures accidentCause is loaded, but its cause list can still be null.
        if(accidentCause.cause == null) return;
        ArrayList<CommonBean> list = (ArrayList)accidentCause.cause;
        // The raw cast lets the list be passed as an ArrayList of CommonBean.
        EntrySelectDialog dialog = new EntrySelectDialog<CommonBean>(mContext, list, getString(R.string.accidentCause2), this.cause);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean o) {
                cause = o;
                tv_cause.setText(o.name);
            }
        });
        dialog.show();
    }

    /**
     * Opens the road search with the full list and the current label; the pick returns as
     * REQUEST_SEARCH.
     */
    private void showLocationSearch() {
        if(accidentCause.road == null) return;
        ArrayList<CommonBean> list = (ArrayList)accidentCause.road;
        // The label text, not the location object, tells the search screen which road is selected.
        String select = tv_location.getText().toString();
        LocationSearchActivity.launch(mContext, list, select, REQUEST_SEARCH);
    }

    /**
     * Shown only for accounts with orgCode "SSJJ" and secRoadStatus "1"; a road chosen there
     * replaces location only if the road list contains it.
     */
    private void showSecondRoadDialog() {
        Account account = AccountManager.getInstance().getAccount();
        if(account == null) return;
        // The string constant is compared first, so a null orgCode fails the check without an
        // exception; secRoadStatus is dereferenced directly.
        if("SSJJ".equals(account.orgCode) && account.secRoadStatus.equals("1")) {
            // An empty road list offers nothing to choose, so no dialog is shown.
            if(accidentCause.road == null || accidentCause.road.isEmpty()) return;
            ArrayList<CommonBean> list = (ArrayList)accidentCause.road;
            String select = tv_location.getText().toString();
            SecondRoadDialog dialog = new SecondRoadDialog(mContext, list, select);
            dialog.setListener(new SecondRoadDialog.RoadSelectListener() {
                @Override
                public void onRoadSelected(CommonBean o) {
                    // The stored location is the list's own element found through equals, not the
                    // object the dialog returned.
                    if(accidentCause.road.contains(o)) {
                        location = accidentCause.road.get(accidentCause.road.indexOf(o));
                        tv_location.setText(o.name);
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
     * Same pattern as the cause dialog, for road types; the chosen type value is later sent as
     * roadType.
     */
    private void showRoadTypeDialog() {
        if (accidentCause.roadType == null) return;
        ArrayList<CommonBean2> list = (ArrayList) accidentCause.roadType;
        EntrySelectDialog dialog = new EntrySelectDialog<CommonBean2>(mContext, list, getString(R.string.accidentRoadType2), this.roadType);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean2>() {
            @Override
            public void onSelect(CommonBean2 o) {
                roadType = o;
                tv_roadType.setText(o.name);
            }
        });
        dialog.show();
    }

    /**
     * The person count choices come from a string array resource rather than the server options.
     */
    private void showPersonCountDialog() {
        // Wrapped in a new ArrayList because the dialog takes an ArrayList and Arrays.asList
        // returns a fixed-size list.
        ArrayList<String> personCountArray = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.PersonCount)));
        EntrySelectDialog dialog = new EntrySelectDialog<String>(mContext, personCountArray, getString(R.string.accidentPerson2), personCount);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<String>() {
            @Override
            public void onSelect(String o) {
                personCount = o;
                tv_person.setText(o);
            }
        });
        dialog.show();
    }

    /**
     * Re-runs location from scratch: drops any road created from the previous fix, clears the road
     * and weather, and starts a new fix. The progress dialog stays up until the weather request
     * ends or the fix fails.
     */
    private void refresh() {
        if (checkNetworkAvailable()) {
            // Must run before the new fix, otherwise a second unknown street would add another
            // id-0 road and leave the stale one behind.
            removeNewRoad();
            showProgressDialog();
            // Clearing location makes submit reject the form until the new fix, or the user, picks
            // a road.
            location = null;
            tv_location.setText("");
            et_weather.setText("");
            weather = null;
            locationService.startLocation();
        }
    }

    /**
     * Removes the front road entry only when its id is 0, the marker matchRoadLocation puts on a
     * road created from the location fix.
     */
    private void removeNewRoad()  {
        if(accidentCause == null || accidentCause.road == null || accidentCause.road.isEmpty()) return;
        // Only index 0 is checked because matchRoadLocation always inserts at the front.
        if(accidentCause.road.get(0).id == 0) {
            Logger.log("remove new...");
            accidentCause.road.remove(0);
        }
    }

    /**
     * Accessors for the pages and dialogs that need the shared options, HTTP service or pager
     * adapter.
     */
    public AccidentCause getAccidentCause(){
        return accidentCause;
    }

    public AccidentService getService(){
        return service;
    }

    public FragmentListPagerAdapter2 getAdapter() {
        return adapter;
    }

    /**
     * 检测是否有未保存的内容
     */
    private boolean hasUnsavedInput() {
        // Before the options load there is no adapter, so this reports no input.
        if(adapter != null) {
            // Any attached entry page with input is enough; the loop stops at the first one.
            for(int i = 0; i < adapter.getCount(); i++) {
                Fragment currentFragment = adapter.getFragment(vp_list, i);
                // Uses the same page lookup and detach filter as the submit pipeline, so the pages
                // that count here are the ones that would be sent.
                if(currentFragment instanceof AccidentEntryFragment && !currentFragment.isDetached()) {
                    AccidentEntryFragment entryFragment = (AccidentEntryFragment) currentFragment;
                    if(entryFragment.hasAnyInput())
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Joins values with commas by appending one after each and then deleting the last character;
     * for example, ["a", "b"] gives "a,b," and then "a,b".
     */
    private String joinPhotoPaths(List<String> paths) {
        StringBuilder builder = new StringBuilder();
        for(String path : paths) {
            builder.append(path).append(",");
        }
        // An empty list leaves the builder empty, and deleteCharAt(-1) then throws, so callers
        // must pass at least one item as submit does.
        return builder.deleteCharAt(builder.length() - 1).toString();
    }

    /**
     * phoneSubscription holds the latest history count query, and clickSubscription the throttled
     * refresh clicks; onDestroy releases both.
     */
    private Subscription phoneSubscription;
    private Subscription clickSubscription;

    /**
     * Asks the server how many earlier accidents list this caller and shows the count on the
     * history button; each call cancels the previous query first.
     */
    private void queryAlarmHistory() {
        // The number is trimmed and upper-cased before it is sent as callpoliceMan.
        final String certNo = et_alarm_phone.getText().toString().trim().toUpperCase();
        cancelPhoneQuery();
        Map<String, Object> params = new HashMap<>();
        params.clear();
        params.put("callpoliceMan", certNo);
        // The accident type is 2 for quick entry and 1 otherwise, matching the mode in which this
        // screen was opened.
        params.put("queryType", 3);
        params.put("accidentType", isQuickEntry ? 2 : 1);
        // Errors are ignored, so a failed query leaves the history button's previous text
        // unchanged.
        phoneSubscription = service.countAccidents(params).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    @Override
                    public void onNext(HttpResult<String> stringHttpResult) {
                        if (stringHttpResult != null) {
                            // Only code 0 with a non-empty count updates the label.
                            if (stringHttpResult.code == 0 && !TextUtils.isEmpty(stringHttpResult.data)) {
                                showAlarmHistory(stringHttpResult.data);
                            }
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onStart() {

                    }
                });
    }

    /**
     * Cancels only a query still in flight; an ended or absent subscription is left alone.
     */
    private void cancelPhoneQuery() {
        if (phoneSubscription != null && !phoneSubscription.isUnsubscribed())
            phoneSubscription.unsubscribe();
    }

    /**
     * The server's count text is appended directly after the fixed prefix, with no separator.
     */
    private void showAlarmHistory(String count) {
        tv_alarm_history.setText("历史"+count);
    }
}
