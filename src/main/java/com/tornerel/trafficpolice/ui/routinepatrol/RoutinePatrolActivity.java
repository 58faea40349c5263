/*
 * Shows one patrol route on an AMap 2D map and lets the officer switch location reporting on or
 * off and check in at sign points. The patrol is picked by the id and classId in the intent.
 * loadPatrolDetail fetches the route and sign points, draws them, and decides from the returned
 * status whether patrol time is running. While it is running and reporting is on, a 30-second
 * timer reloads the reported track points and redraws the orange track. A marker click finds the
 * sign point by its index in roadeMarkList, which lines up with patrolLocationList, and signIn
 * posts the check-in and then reloads the detail. The reporting switch is kept in shared
 * preferences under "upload_gps_patrol" and starts or stops PatrolLocationUploadService.
 */
package com.tornerel.trafficpolice.ui.routinepatrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.LocationHelper;
import app.api.PatrolApi;

import app.util.SharedPrefsUtil;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.PatrolPointsList;
import com.tornerel.trafficpolice.bean.RoutinePatrolDetail;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.service.PatrolLocationUploadService;
import com.tornerel.trafficpolice.ui.BanBreakCollectActivity;
import com.tornerel.trafficpolice.ui.VideoRecordActivity;
import com.tornerel.trafficpolice.ui.illegal.IllegalExposureActivity;
import com.tornerel.trafficpolice.widget.RoutinePatrolInfoWindow;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Action1;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@PageConfig(priority = R.layout.activity_routine_patrol)
public class RoutinePatrolActivity extends BaseToolbarActivity {
    /**
     * Created in initData; the detail, track-point and sign requests all go through it.
     */
    private PatrolApi routinePatrolService;
    /**
     * Each request keeps its own subscription, so starting a new request of a kind cancels the one
     * still running, and onDestroy can cancel them all.
     */
    private Subscription routinePatrolSubscription;
    private Subscription reportSubscription;
    private Subscription pointReportListSubscription;
    private Subscription reportPosSubscription;
    private Subscription signSubscription;
    private AMap aMap;
    @FieldOption
    private MapView mMapView;
    @FieldOption
    private TextView tv_left, tv_center, tv_right, tv_un_time, tv_title;
    @FieldOption
    private View v_cover_time;
    @FieldOption(required = true)
    private View iv_return, v_un_time;
    @FieldOption(required = true)
    private ImageView iv_illegal, iv_camera, iv_video, iv_chuang, iv_menu;
    /**
     * Read from preferences at start and flipped by the menu button; while false, the collection
     * buttons, marker check-in and track drawing are all refused.
     */
    boolean isReportPos = false;
    /**
     * Markers for the sign points, in the same order as patrolLocationList, so index i in one
     * matches index i in the other; drawPatrolLocations rebuilds both together.
     */
    private List<Marker> roadeMarkList = new ArrayList<>();
    /**
     * Blue planned route built from type 0 points; the orange reported track is drawn into
     * myRoadPolyline by loadPatrolPoints.
     */
    private Polyline roadPolyline;
    private Polyline myRoadPolyline;

    private static final int REQUSTCODE = 1;
    /**
     * Seconds between track reloads in startReporting; the first reload also comes only after this
     * delay.
     */
    private static final int INTERVAL_TIME = 30;
    /**
     * Milliseconds passed to the tracking location style, so the map reports a new position about
     * this often.
     */
    private static final long LOCATION_INTEVAL = 5000;
    /**
     * Check-in radius in metres; a marker farther than this from the last fix cannot be signed.
     */
    private static final double LOCATION_CIRCLE = 100;
    private static final int MIN_DISTANCE_LINE = 5;
    /**
     * Read from the intent (0 when missing) and sent as strings with every request.
     */
    long id;
    long classId;
    private String clsName;
    RoutinePatrolInfoWindow routinePatrolWin;
    /**
     * Only the type 1 (sign) points of the last detail response, in marker order.
     */
    List<RoutinePatrolDetail.PatrolLocationList> patrolLocationList = new ArrayList<>();
    List<PatrolPointsList> patrolPointsLists = new ArrayList<>();
    /**
     * Latest position from the map's location listener; null until the first fix, and marker
     * clicks are refused while it is null.
     */
    private LatLng currentLatLng;
    /**
     * Index of the last accepted marker click; signIn reads it to pick the point's sort value and
     * to hide the right marker's window.
     */
    private int currentSignPos;
    private LatLng preLatLng;
    /**
     * Set to true only when a detail response has status 1; while false, onClick ignores every
     * button except return.
     */
    private boolean isPatroltime = false;

    /**
     * The extra keys here must match the ones initData reads.
     */
    public static void start(Context context, long id, String cls, long classId) {
        Intent starter = new Intent(context, RoutinePatrolActivity.class);
        starter.putExtra("id", id);
        starter.putExtra("clsName", cls);
        starter.putExtra("classId", classId);
        context.startActivity(starter);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        routinePatrolService = HttpFactory.getInstance(app).create(PatrolApi.class);
        // getLongExtra gives 0 when the extra is missing, so a bad launch sends "0" as id or
        // classId.
        id = getIntent().getLongExtra("id", 0);
        clsName = getIntent().getStringExtra("clsName");
        classId = getIntent().getLongExtra("classId", 0);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The MapView gets its lifecycle calls from this activity, and onCreate has to come before
        // initMap asks it for the map.
        mMapView.onCreate(savedInstanceState);
        tv_title.setText(clsName);
        // The stored flag carries over between launches, so reporting may already be on when the
        // page opens.
        isReportPos = (Boolean) SharedPrefsUtil.getValue(mContext, "upload_gps_patrol", false);
        initMap();
        updateMenuIcon();

    }

    @Override
    protected void onResume() {
        // The null checks let the forwarded lifecycle calls run even if view binding never set the
        // map view.
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // The first detail load shows the progress dialog and passes isLoadLine false, so a status
        // of 1 also loads the track and starts the timer.
        loadPatrolDetail(false, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        // Subscriptions are cancelled first so that no late response can touch the map or views
        // while they are being torn down below.
        cancelPatrolSubscription();
        cancelReportSubscription();
        cancelPointReportSubscription();
        cancelReportPosSubscription();
        cancelSignSubscription();
        super.onDestroy();
        roadeMarkList.clear();
        if (roadPolyline != null) {
            roadPolyline.remove();
            roadPolyline = null;
        }
        if (myRoadPolyline != null) {
            myRoadPolyline.remove();
            myRoadPolyline = null;
        }
        if (routinePatrolWin != null) {
            routinePatrolWin.release();
        }
        if (null != mMapView) {
            // Overlays are cleared from the map before the MapView itself is destroyed.
            aMap.clear();
            mMapView.onDestroy();
        }
    }

    @Override
    public void onClick(View v) {
        // Outside patrol time every tap except return is dropped silently; for example, with
        // status 0 a tap on the camera does nothing.
        if (!isPatroltime && v.getId() != R.id.iv_return) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_camera:
            // Camera and illegal buttons share one path: reporting must be on and the account must
            // hold the ILLEGAL_EXPOSURE permission.
            case R.id.iv_illegal:
                //现场违法取证
                if (!isReportPos) {
                    showShortToast("请开启巡逻");
                    return;
                }
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_EXPOSURE")) {
                    IllegalExposureActivity.launchExposure(mContext, 5008);
                }
                break;
            case R.id.iv_chuang:
                //闯禁令采集
                if (!isReportPos) {
                    showShortToast("请开启巡逻");
                    return;
                }
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_THROUGH")) {
                    BanBreakCollectActivity.start(mContext, "违反禁令采集", "THROUGH_LIST", "ILLEGAL_THROUGH");
                }
                break;
            // The current track is removed first, so switching off leaves no orange line and
            // switching on redraws it from a fresh load.
            case R.id.iv_menu:
                if (myRoadPolyline != null) {
                    myRoadPolyline.remove();
                }
                isReportPos = !isReportPos;
                // Saved at once, so the next launch of this page starts in the same state.
                SharedPrefsUtil.putValue(mContext, "upload_gps_patrol", isReportPos);
                updateMenuIcon();
                if (isReportPos) {
                    //开启上报服务
                    PatrolLocationUploadService.start(mContext);
                    loadPatrolPoints();
                } else {
                    //停止上报服务
                    PatrolLocationUploadService.stop(mContext);
                }
                // Runs in both cases: on starts a new 30-second timer, off only cancels the old
                // one.
                this.startReporting(isReportPos);
                break;
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_video:
                if (!isReportPos) {
                    showShortToast("请开启巡逻");
                    return;
                }
                if (AccountManager.getInstance().checkPermission(mContext, "VIDEO_COLLECT")) {
                    VideoRecordActivity.launch(mContext);
                }
                break;
        }

    }

    /**
     * Runs once, guarded by aMap being null: it hides the stock controls, zooms to level 18, turns
     * on position tracking and hooks up the listeners.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mMapView.getMap();
            aMap.getUiSettings().setScaleControlsEnabled(false);
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            aMap.getUiSettings().setLogoPosition(2);
            aMap.setMyLocationStyle(LocationHelper.createTrackingStyle(LOCATION_INTEVAL));
            aMap.setMyLocationEnabled(true);
            aMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    // Null fixes are skipped, so currentLatLng keeps the last good position.
                    if (location == null) {
                        return;
                    }
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                }
            });
            // The sign button in the info window calls signIn, which relies on currentSignPos
            // having been set by the marker click that opened the window.
            routinePatrolWin = new RoutinePatrolInfoWindow(this);
            routinePatrolWin.setListener(new RoutinePatrolInfoWindow.InfoWindowListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    marker.hideInfoWindow();
                }

                @Override
                public void onSignClick(Marker marker) {
                    signIn();
                }
            });
            aMap.setInfoWindowAdapter(routinePatrolWin);
            // Returning true consumes the click so no info window opens; only a click that passes
            // every check returns false and lets the map show the window.
            aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (isReportPos) {
                        if (currentLatLng != null) {
                            // The checks run in order: reporting on, position known, marker is a
                            // sign point, not signed yet, within range. For example, a marker 120
                            // m away fails the last check because 120 > 100.
                            currentSignPos = roadeMarkList.indexOf(marker);
                            if (currentSignPos < 0) return true;
                            // patrolLocationList is read at the same index because the two lists
                            // are built in the same order.
                            if (patrolLocationList.get(currentSignPos).status == 1) {
                                showShortToastRes(R.string.signed);
                                return true;
                            }
                            double distance = AMapUtils.calculateLineDistance(currentLatLng, marker.getPosition());
                            if (distance > LOCATION_CIRCLE) {
                                showShortToastRes(R.string.un_sign);
                                return true;
                            }
                            // The window for this marker is put into its sign state first;
                            // returning false then lets the map display it.
                            routinePatrolWin.showSignState(marker, routinePatrolWin.getInfoWindow(marker), false);
                            return false;
                        } else {
                            showShortToast("当前没有您的位置");
                        }
                    } else {
                        showShortToast("请开启巡逻");
                    }
                    return true;
                }
            });
        }
    }


    private void updateMenuIcon() {
        if (isReportPos) {
            iv_menu.setImageResource(R.mipmap.ic_routine_patrol_on);
        } else {
            iv_menu.setImageResource(R.mipmap.ic_routine_patrol_off);
        }
    }

    /**
     * Any old timer is cancelled first, so repeated toggles never leave two timers running at
     * once.
     */
    private void startReporting(boolean isOpen) {
        cancelReportSubscription();
        if (!isOpen) {
            return;
        }
        // The interval ticks on the main thread, so the callback can touch the map directly.
        // Enabled at t=0, it reloads at 30 s, 60 s and so on until cancelled.
        reportSubscription = Observable.interval(INTERVAL_TIME, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        if (!isReportPos) {
                            if (myRoadPolyline != null) {
                                myRoadPolyline.remove();
                            }
                        } else {
                            loadPatrolPoints();
                        }
                    }
                });

    }

    /**
     * isLoadLine true, as used after a sign-in, redraws the markers and info but leaves the track
     * load and the timer alone; isShowDialog controls only the progress dialog.
     */
    private void loadPatrolDetail(final boolean isLoadLine, final boolean isShowDialog) {
        cancelPatrolSubscription();
        routinePatrolSubscription = routinePatrolService.getPatrolLocationDetail(String.valueOf(id), String.valueOf(classId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<RoutinePatrolDetail>>() {
                    @Override
                    public void onNext(HttpResult<RoutinePatrolDetail> result) {
                        handleResult(result);
                    }

                    @Override
                    public void onStart() {
                        // onStart runs before the request is sent, so the dialog appears at once.
                        if (isShowDialog) {
                            showProgressDialog();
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

                    public void handleResult(HttpResult<RoutinePatrolDetail> result) {
                        if (result != null) {
                            if (result.code == 0) {
                                // The dialog is closed here and again in onCompleted; a non-zero
                                // code shows the server message instead.
                                dismissProgressDialog();
                                RoutinePatrolDetail resultData = result.data;
                                if (resultData == null) {
                                    return;
                                }
                                // An empty or null point list leaves the markers and route from
                                // the previous load on the map.
                                if (!isEmptyList(resultData.patrolLocationList)) {//打卡点
                                    drawPatrolLocations(resultData.patrolLocationList);
                                }
                                if (resultData.patrolInfo != null) {
                                    showPatrolInfo(resultData.patrolInfo);
                                }
                                // Status 1 opens patrol time and hides the cover views. Any other
                                // status disables tracking, centres on the first point at zoom 13
                                // and shows the cover text: 0 means not yet started, and any other
                                // value means past the end time.
                                if (resultData.status == 1) {//巡逻开始
                                    isPatroltime = true;
                                    if (!isLoadLine) {
                                        // Skipped when isLoadLine is true, so a reload after
                                        // sign-in does not restart the timer.
                                        loadPatrolPoints();
                                        startReporting(isReportPos);
                                    }

                                    tv_un_time.setVisibility(View.GONE);
                                    v_un_time.setVisibility(View.GONE);
                                    v_cover_time.setVisibility(View.GONE);

                                } else {

                                    if (resultData.patrolLocationList !=null&&resultData.patrolLocationList.size()>0) {
                                        aMap.setMyLocationEnabled(false);
                                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(resultData.patrolLocationList.get(0).latitude), Double.valueOf(resultData.patrolLocationList.get(0).longitude)), 13));

                                    }
                                    tv_un_time.setVisibility(View.VISIBLE);
                                    v_un_time.setVisibility(View.VISIBLE);
                                    v_cover_time.setVisibility(View.VISIBLE);
                                    if (resultData.status == 0) {
                                        tv_un_time.setText("未到开始时间");
                                    } else {
                                        tv_un_time.setText("已过结束时间");
                                    }
                                }
                            } else {
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }

    /**
     * Every callback except onNext is empty, so errors and non-zero codes change nothing on the
     * map.
     */
    private void loadPatrolPoints() {
        cancelPointReportSubscription();
        pointReportListSubscription = routinePatrolService.getPointReportList(String.valueOf(id), String.valueOf(classId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<PatrolPointsList>>>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(HttpResult<List<PatrolPointsList>> result) {
                        handleResult(result);
                    }

                    public void handleResult(HttpResult<List<PatrolPointsList>> result) {
                        if (result != null) {
                            if (result.code == 0) {
                                List<PatrolPointsList> resultData = result.data;
                                // An empty result returns early, so the previous track and
                                // patrolPointsLists stay as they were.
                                if (isEmptyList(resultData)) {
                                    return;
                                }
                                patrolPointsLists.clear();
                                patrolPointsLists.addAll(resultData);
                                //加载
                                List<LatLng> latLngs = new ArrayList<>();
                                // The points are joined in the order the server returns them.
                                for (int i = 0; i < resultData.size(); i++) {
                                    PatrolPointsList point = resultData.get(i);
                                    LatLng latLng = new LatLng(Double.valueOf(point.latitude), Double.valueOf(point.longitude));
                                    latLngs.add(latLng);
                                }
                                if (latLngs.size() > 0) {
                                    // The old track is removed even when reporting is now off, so
                                    // a late response after switching off clears the line and
                                    // draws nothing.
                                    if (myRoadPolyline != null) myRoadPolyline.remove();
                                    if (isReportPos) {
                                        myRoadPolyline = addRoadPolyline(latLngs, Color.parseColor("#FC7E2C"), 6, false);//绘制轨迹
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Uses currentLatLng and currentSignPos as they were when the marker click was accepted, and
     * sends the selected point's sort value with the position.
     */
    private void signIn() {
        cancelSignSubscription();
        signSubscription = routinePatrolService.sendPatrolSign(String.valueOf(currentLatLng.latitude), String.valueOf(currentLatLng.longitude), String.valueOf(patrolLocationList.get(currentSignPos).sort),
                String.valueOf(id), String.valueOf(classId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<Object>>() {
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
                        showShortToastRes(R.string.sign_error);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<Object> result) {
                        handleResult(result);
                    }

                    public void handleResult(HttpResult<Object> result) {
                        if (result != null) {
                            if (result.code == 0) {
                                // On success the window is closed and the detail is reloaded with
                                // isLoadLine true, so the marker is redrawn with its signed icon
                                // and sign-time title.
                                roadeMarkList.get(currentSignPos).hideInfoWindow();
                                loadPatrolDetail(true, true);
                                showShortToastRes(R.string.sign_success);
                            } else {
                                showShortToastRes(R.string.sign_error);
                            }
                        } else {
                            showShortToastRes(R.string.sign_error);
                        }
                    }
                });
    }

    /**
     * Type 0 points form the blue route, 10 wide; type 1 points become markers and fill
     * patrolLocationList; other types are skipped. Old markers and the old route are removed
     * first.
     */
    private void drawPatrolLocations(List<RoutinePatrolDetail.PatrolLocationList> resultData) {
        for (Marker marker : roadeMarkList) {
            marker.remove();
        }
        roadeMarkList.clear();
        if (roadPolyline != null) {
            roadPolyline.remove();
        }
        patrolLocationList.clear();
        List<LatLng> latLngs = new ArrayList<>();
        List<LatLng> latLngsVehicle = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<Boolean> statuses = new ArrayList<>();
        // titles, anchor and statuses are filled in parallel, one entry per sign point; icons is
        // filled in the next loop.
        List<Boolean> anchor = new ArrayList<>();
        for (RoutinePatrolDetail.PatrolLocationList point : resultData) {
            LatLng latLng = new LatLng(Double.valueOf(point.latitude), Double.valueOf(point.longitude));
            if (point.type == 0) {//路线点
                latLngs.add(latLng);
            }
            if (point.type == 1) {
                latLngsVehicle.add(latLng);
                titles.add(TextUtils.isEmpty(point.signTime) ? "" : point.signTime);
                anchor.add(false);
                statuses.add(point.status == 1);
                patrolLocationList.add(point);
            }
        }
        // Every anchor entry added as false is set to true here. For example, statuses [true,
        // false, false] give icons [signed, unsigned, unsigned] with all three anchored.
        for (int i = 0; i < latLngsVehicle.size(); i++) {
            anchor.set(i, true);
            if (statuses.get(i)) {
                icons.add(R.mipmap.ic_routine_patrol_signed);
            } else {
                icons.add(R.mipmap.ic_routine_patrol_un_sign);
            }
        }
        List<Marker> markers = addMarkers(latLngsVehicle, icons, titles, anchor);
        roadeMarkList.addAll(markers);
        roadPolyline = addRoadPolyline(latLngs, Color.BLUE, 10, false);//绘制路线
    }


    /**
     * Fills the three summary labels; Html.fromHtml renders the sign-point count in red.
     */
    private void showPatrolInfo(RoutinePatrolDetail.PatrolInfo patrolInfo) {
        tv_left.setText("路线长度" + patrolInfo.distance + "m");
        tv_center.setText("约" + patrolInfo.expTime + "分钟");
        String point = "打卡点<font color=\"#Fa3e3e\">" + patrolInfo.points + "</font>个";
        tv_right.setText(Html.fromHtml(point));
    }

    /**
     * The four lists are read by the same index, so they must be the same length. If any list is
     * empty the result is empty. It is also empty when all four are the same list object.
     */
    private List<Marker> addMarkers(List<LatLng> latLngs, List<Integer> icons, List<String> titles, List<Boolean> anchor) {
        if (isEmptyList(latLngs) || isEmptyList(icons) || isEmptyList(titles) || isEmptyList(anchor)) {
            return new ArrayList<>();
        }
        if (areAllSame(latLngs, icons, titles, anchor)) {
            return new ArrayList<>();
        }
        List<Marker> marks = new ArrayList<>();
        int i = 0;
        for (LatLng latLng : latLngs) {
            MarkerOptions options = new MarkerOptions();
            options.position(latLng);
            options.title(titles.get(i));
            // A non-empty title gets an inflated view with text and icon, anchored at 0.5, 0.8; an
            // empty title gets the plain icon resource, anchored at its centre.
            if (!TextUtils.isEmpty(titles.get(i))) {
                options.icon(BitmapDescriptorFactory.fromView(createMarkerView(mContext, titles.get(i), icons.get(i))));
                if (anchor.get(i))
                    options.anchor(0.5F, 0.8F);
            } else {
                if (anchor.get(i))
                    options.anchor(0.5F, 0.5F);
                options.icon(BitmapDescriptorFactory.fromResource(icons.get(i)));
            }
            // Markers are added in list order, which keeps them aligned with patrolLocationList.
            marks.add(aMap.addMarker(options));


            i++;
        }
        return marks;
    }

    /**
     * Inflated with no parent so the view stands alone for BitmapDescriptorFactory.fromView to
     * turn into a bitmap.
     */
    public static View createMarkerView(Context mContext, String title, int drawableId) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_patrol_marker_title, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
        tv_title.setText(title);
        iv_icon.setImageResource(drawableId);
        return view;
    }

    /**
     * The points are joined in the given order; the calls shown here always pass isDotted as
     * false.
     */
    protected Polyline addRoadPolyline(List<LatLng> latLngs, int color, int width, boolean isDotted) {
        return aMap.addPolyline(new PolylineOptions().addAll(latLngs).setDottedLine(isDotted).width(width).color(color));
    }

    private boolean isEmptyList(List list) {
        // A null list counts as empty.
        return list == null || list.isEmpty();
    }

    // true when at least two lists are given and all are the same instance
    private boolean areAllSame(List... lists) {
        // With fewer than two lists the result is false and the loop does not run. The loop
        // compares neighbours by reference and stops at the first mismatch, so (a, a, b) gives
        // false.
        boolean isAllSame = lists.length >= 2;
        for (int i = 0; i < lists.length - 1; i++) {
            isAllSame = lists[i] == lists[i + 1];
            if (!isAllSame) break;
        }
        return isAllSame;
    }

    /**
     * Each cancel helper checks for null and for an already cancelled subscription, so it can be
     * called any number of times, as onDestroy and the request methods do.
     */
    private void cancelPatrolSubscription() {
        if (routinePatrolSubscription != null && !routinePatrolSubscription.isUnsubscribed()) {
            routinePatrolSubscription.unsubscribe();
        }
    }

    private void cancelReportSubscription() {
        if (reportSubscription != null && !reportSubscription.isUnsubscribed()) {
            reportSubscription.unsubscribe();
        }
    }

    private void cancelPointReportSubscription() {
        if (pointReportListSubscription != null && !pointReportListSubscription.isUnsubscribed()) {
            pointReportListSubscription.unsubscribe();
        }
    }

    private void cancelReportPosSubscription() {
        if (reportPosSubscription != null && !reportPosSubscription.isUnsubscribed()) {
            reportPosSubscription.unsubscribe();
        }
    }

    private void cancelSignSubscription() {
        if (signSubscription != null && !signSubscription.isUnsubscribed()) {
            signSubscription.unsubscribe();
        }
    }
}
