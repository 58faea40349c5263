/*
 * Drives the traffic-police home screen. It shows the account's department name as the title,
 * sends taps on the feature tiles to their screens, and shows or hides a warning-announcement
 * panel based on the server's reply. Most tiles first pass a permission code to
 * AccountManager.checkPermission. They then either launch an activity directly or hand the same
 * code to HomeMenuHelper through openMenu. initData creates the location helper and HTTP services
 * that onViewCreated, onResume and refresh later use, so it must run before them. A location
 * result fills mapLocation and currentDay, and refresh reads both to decide whether to ask for a
 * location again on a new day.
 */
package com.tornerel.trafficpolice.fragment.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.adapter.Refreshable;

import app.api.WeatherApi;
import app.api.HomeMenuService;
import app.api.LocationHelper;

import app.util.DateUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.MenuInfo;
import com.tornerel.trafficpolice.bean.PoliceAnnouncement;
import com.tornerel.trafficpolice.dialog.MenuDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.AnalysisActivity;
import com.tornerel.trafficpolice.ui.HomeNoticeActivity;
import com.tornerel.trafficpolice.ui.KeyVehicleActivity;
import com.tornerel.trafficpolice.ui.LawActivity;
import com.tornerel.trafficpolice.ui.ManagementActionActivity;
import com.tornerel.trafficpolice.ui.PoliceDistributionActivity;
import com.tornerel.trafficpolice.ui.SearchHistoryActivity;
import com.tornerel.trafficpolice.ui.SignInActivity;
import com.tornerel.trafficpolice.ui.SpecialVehicleManagementActivity;
import com.tornerel.trafficpolice.ui.carParking.CarListActivity;
import com.tornerel.trafficpolice.ui.dataSharing.FloderDataActivity;
import com.tornerel.trafficpolice.widget.GridLayout;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Action1;

import rx.schedulers.Schedulers;

import home.HomeMenuHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HomePageFragment extends BaseFragment implements Refreshable {


    public static HomePageFragment newInstance() {
        return new HomePageFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_homepage;
    }


    /**
     * Holds the announcement text; onClick reads it back and passes it to the notice screen.
     */
    @FieldOption
    private TextView tv_notice_info;


    @FieldOption(required = true)
    private View tv_action;   // 事件处置

    @FieldOption(required = true)
    private View tv_vehicle;  // 车辆信息录入


    @FieldOption(required = true)
    private View tv_video;   // 视频采集


    @FieldOption(required = true)
    private View tv_motorbick;   // 摩托车信息录入


    @FieldOption(required = true)
    private View tv_accident;   // 普通交通事故录入


    @FieldOption(required = true)
    private View tv_fast;   // 快速事故录入


    @FieldOption(required = true)
    private View tv_command;   // 警力调配指挥


    @FieldOption(required = true)
    private View tv_law;    // 联合执法


    @FieldOption(required = true)
    private View tv_lock;//    锁车

    @FieldOption(required = true)
    private View tv_line_ball; //   违法压线

    @FieldOption(required = true)
    private View tv_keypoint; //   重点车辆

    @FieldOption(required = true)
    private View tv_special_vehicle; //   特殊车辆管理

    @FieldOption(required = true)
    private View tv_direction;   //  逆向停车

    @FieldOption(required = true)
    private View tv_illegal;  //  违法停车

    @FieldOption(required = true)
    private View tv_ban;  //  禁止通行

    @FieldOption(required = true)
    private View tv_car_parking_management;//  车辆停车管理

    @FieldOption(required = true)
    private View tv_data_sharing;  //   数据共享

    @FieldOption(required = true)
    private View tv_service_analysis;   // 服务分析

    @FieldOption(required = true)
    private View iv_signin;    // 签到

    @FieldOption
    private TextView tv_title;

    /**
     * Tapping this grid opens a MenuDialog rather than a single screen.
     */
    @FieldOption(required = true)
    private GridLayout gl_collection;
    /**
     * The whole announcement panel; only its visibility changes, never its position.
     */
    @FieldOption(required = true)
    private View ll_announcement;       // 警示公告模块

    @Override
    protected void initView(View view) {
        // Assumes AccountManager already holds a signed-in account; a null account would throw
        // here when the view is built.
        Account account = AccountManager.getInstance().getAccount();
        tv_title.setText(account.departmentName);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // Every service is created here, so onViewCreated, onResume and onDestroy depend on this
        // method having run first.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
        weatherService = HttpFactory.getInstance(app).create(WeatherApi.class);
        homeService = HttpFactory.getInstance(app).create(HomeMenuService.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listener is attached before the delayed startLocation below, so the first result
        // cannot arrive with no listener set.
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Drops results that arrive after the fragment is detached, so fields of a
                // departed fragment are not written.
                if (isDetached() || aMapLocation == null) {
                    return;
                }
                // Only a successful result with a city is kept; any failure leaves mapLocation
                // null, so the next refresh on a new day asks for a location again.
                if (aMapLocation.getErrorCode() == 0 && aMapLocation.getCity() != null) {
                    mapLocation = formatLocation(aMapLocation);
                    // Stamping the day on success makes a later refresh on the same day return at
                    // once.
                    currentDay = DateUtils.formatCurrentTime("yyyy-MM-dd");
                }
            }

            // Builds "longitude,latitude", longitude first; for latitude 30.5 and longitude 114.3
            // the result is "114.3,30.5".
            private String formatLocation(AMapLocation location) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                if (latLng != null) {
                    return latLng.longitude + "," + latLng.latitude;
                }
                return "";

            }
        });
        // 延迟 100 毫秒后开始定位
        Observable.timer(100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        // The timer runs on the main thread, so the location request starts there
                        // 100 ms after the view is created.
                        locationService.startLocation();
                    }
                });
    }


    /**
     * Dispatches on the tapped view's id. The sign-in, search, collection-grid and announcement
     * cases open their screens without any permission check; every other case opens only when
     * checkPermission returns true.
     */
    @Override
    public void onClick(View v) {

        // The screen opens only when checkPermission is true.
        switch (v.getId()) {
            case R.id.iv_signin:
                SignInActivity.start(mContext);
                break;
            case R.id.tv_vehicle:  // 车辆信息录入
                // Tiles sent to openMenu reuse their permission code as the menu code, so the two
                // strings must stay equal.
                if (AccountManager.getInstance().checkPermission(mContext, "CAR_INFO_ADD")) {
                    openMenu("CAR_INFO_ADD");
                }
                break;
            case R.id.tv_action:   // 事件处置

                if (AccountManager.getInstance().checkPermission(mContext, "ACTION_MANAGE")) {
                    ManagementActionActivity.launch(mContext);
                }
                break;
            case R.id.tv_accident:
                if (AccountManager.getInstance().checkPermission(mContext, "NORMAL_ACCIDENT_ADD")) {
                    openMenu("NORMAL_ACCIDENT_ADD");
                }
                break;
            case R.id.tv_fast:
                if (AccountManager.getInstance().checkPermission(mContext, "FAST_ACCIDENT_ADD")) {
                    openMenu("FAST_ACCIDENT_ADD");
                }
                break;
            case R.id.tv_video:

                if (AccountManager.getInstance().checkPermission(mContext, "VIDEO_COLLECT")) {

                    openMenu("VIDEO_COLLECT");

                }


                break;
            case R.id.tv_motorbick:
                // 摩托车信息录入
                if (AccountManager.getInstance().checkPermission(mContext, "MOTOR_INFO_ADD")) {
                    openMenu("MOTOR_INFO_ADD");
                }
                break;
            case R.id.tv_law:
                // 联合执法


                if (AccountManager.getInstance().checkPermission(mContext, "JOINT_LAW_ENFORCEMENT")) {
                    LawActivity.start(mContext);
                }

                break;
            case R.id.tv_command:
                // 警力调配指挥

                if (AccountManager.getInstance().checkPermission(mContext, "POLICE_COMMAND")) {
                    PoliceDistributionActivity.start(mContext);
                }

                break;

            case R.id.tv_lock:
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_LOCK_PARKING")) {
                    openMenu("ILLEGAL_LOCK_PARKING");
                }
                break;

            case R.id.tv_service_analysis:

                if (AccountManager.getInstance().checkPermission(mContext, "POLICE_MANAGE")) {
                    AnalysisActivity.start(mContext);
                }

                break;


            case R.id.tv_line_ball:
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_INHIBIT_LINE")) {
                    openMenu("ILLEGAL_INHIBIT_LINE");
                }

                break;

            case R.id.tv_keypoint:

                if (AccountManager.getInstance().checkPermission(mContext, "IMPORTANT_CAR")) {
                    KeyVehicleActivity.launch(mContext);
                }

                break;

            case R.id.tv_direction:

                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_REVERSE_PARKING")) {

                    openMenu("ILLEGAL_REVERSE_PARKING");

                }

                break;

            case R.id.tv_illegal:
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_PARKING")) {
                    openMenu("ILLEGAL_PARKING");
                }

                break;

            case R.id.tv_ban:
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_THROUGH")) {
                    openMenu("ILLEGAL_THROUGH");
                }

                break;

            case R.id.tv_car_parking_management:

                if (AccountManager.getInstance().checkPermission(mContext, "CAR_YARD_COLLECT")) {
                    CarListActivity.launch(mContext);
                }

                break;


            case R.id.tv_special_vehicle:

                // Same permission gate as the other tiles, with the result held in a local before
                // the test.
                boolean SPECAIL_CAR_MANAGE = AccountManager.getInstance().checkPermission(mContext, "SPECAIL_CAR_MANAGE");
                if (SPECAIL_CAR_MANAGE) {
                    SpecialVehicleManagementActivity.launch(mContext);

                }
                break;
            case R.id.tv_search:
                // The search screen receives the type value 200 as it stands.
                SearchHistoryActivity.launchWithType(this.mContext, 200);
                break;

            case R.id.gl_collection:
                // The dialog gets the six entries from buildMenuItems each time the grid is
                // tapped.
                MenuDialog menuDialog = new MenuDialog(mContext, buildMenuItems());
                menuDialog.show();

                break;


            case R.id.tv_data_sharing:
                if (AccountManager.getInstance().checkPermission(mContext, "DATA_SHARE")) {
                    FloderDataActivity.start(mContext);
                }
                break;
            case R.id.ll_announcement:
                // Passes the text currently on screen, trimmed, so the notice screen shows
                // whatever the last successful load put there.
                HomeNoticeActivity.start(mContext, tv_notice_info.getText().toString().trim());
                break;


        }
    }

    /**
     * Opens the screen that HomeMenuHelper names for the officer's own menu of a menu code.
     */
    private void openMenu(String menuCode) {
        HomeMenuHelper.openMenu(mContext, homeService, menuCode);
    }

    /**
     * Returns six MenuInfo objects made with the default constructor, with no fields set here.
     */
    private List<MenuInfo> buildMenuItems() {
        List<MenuInfo> items = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            items.add(new MenuInfo());
        }
        return items;
    }


    @Override
    public void onDestroy() {
        // The null check covers destruction before initData has assigned the helper; the helper is
        // released before the base class tears down.
        if (locationService != null) {
            locationService.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Reloads the announcement on every resume, so a change on the server appears when the
        // user comes back to this screen.
        super.onResume();
        // 加载警示公告数据
        loadAnnouncement();
    }

    /**
     * Serves both the announcement request and the menu lookups done through HomeMenuHelper.
     */
    private HomeMenuService homeService;     // 警示公告

    public void loadAnnouncement() {

        // The request runs on the IO scheduler and results arrive on the main thread, so the view
        // calls below run on the UI thread.
        homeService.getPoliceAnnouncement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<PoliceAnnouncement>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any network or parsing error hides the panel rather than showing stale
                        // or empty text.
                        ll_announcement.setVisibility(View.GONE);

                    }

                    @Override
                    public void onNext(HttpResult<PoliceAnnouncement> announcementHttpResult) {
                        showAnnouncement(announcementHttpResult);
                    }
                });
    }

    private void showAnnouncement(HttpResult<PoliceAnnouncement> announcement) {
        // The panel shows only when data exists, swicth equals 1 and content is non-empty. For
        // example, swicth 1 with content "Road closed" shows it, while swicth 0, or swicth 1 with
        // empty content, hides it.
        if ((announcement.data != null) && (announcement.data.swicth == 1) && (!TextUtils.isEmpty(announcement.data.content))) {
            ll_announcement.setVisibility(View.VISIBLE);
            tv_notice_info.setText(announcement.data.content);
        } else {
            ll_announcement.setVisibility(View.GONE);
        }
    }

    /**
     * The "yyyy-MM-dd" day of the last successful location result or refresh; refresh compares it
     * with today's date.
     */
    private String currentDay;
    /**
     * Set only by a successful location result; null means no location has been kept yet.
     */
    private String mapLocation;   //经纬度

    @Override
    public void refresh() {
        // Same format as the day stored by the location listener, so a string comparison tells
        // whether the day has changed.
        String day = DateUtils.formatCurrentTime("yyyy-MM-dd");
        // The first call before any location result finds currentDay null, so equals returns false
        // and the method goes on.
        if (day.equals(currentDay)) {
            return;
        }
        // The new day is stored before locating, so a second refresh on the same day returns early
        // even if the location request fails.
        currentDay = day;
        if (mapLocation == null) {

            // Locating again only when no location has been kept yet; once mapLocation is set, a
            // new day only updates currentDay.
            locationService.startLocation();
            return;
        }

    }

    /**
     * Created in initData and released in onDestroy; also used by onViewCreated and refresh.
     */
    private LocationHelper locationService;        // 高德地图定位


    /**
     * Created in initData from the same HttpFactory instance as homeService.
     */
    private WeatherApi weatherService;
    private Subscription weatherSubscription;
    private boolean isRequestingWeather;
}
