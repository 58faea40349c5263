/*
 * Shows one fixed-post patrol on an AMap map and lets the officer sign in and out at its posts.
 * initData reads the patrol id, class name and class id from the launch intent, and initAfterViews
 * sets up the map and location tracking. bindViews calls loadPatrolDetail; its reply draws the
 * post markers, fills in the arrival and departure times, and uses status to decide whether the
 * page is active. A marker click checks the latest device fix against that post, and the info
 * window's sign callback then calls reportSign, which sends the sign and reloads the detail on
 * success. Marker order in roadeMarkList matches post order in patrolLocationList, and reportSign
 * relies on that through currentSignPos.
 */
package com.tornerel.trafficpolice.ui.routinepatrol;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.LocationHelper;
import app.api.PatrolApi;
import app.util.DateUtils;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.PatrolPointsList;
import com.tornerel.trafficpolice.bean.RoutinePatrolDetail;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.BanBreakCollectActivity;
import com.tornerel.trafficpolice.ui.VideoRecordActivity;
import com.tornerel.trafficpolice.ui.illegal.IllegalExposureActivity;
import com.tornerel.trafficpolice.widget.RoutinePatrolInfoWindow;

import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

@PageConfig(priority = R.layout.activity_routine_patrol)
public class RoutineStandActivity extends BaseToolbarActivity {
    /**
     * Location update interval in milliseconds (5 × 1000 = 5000, five seconds), passed to
     * LocationHelper.createTrackingStyle in initMap.
     */
    private static final long LOCATION_INTEVAL = 5 * 1000;
    private static final int INTERVAL_TIME = 30;
    private static final int MIN_DISTANCE_LINE = 5;
    /**
     * Signing radius in metres: a marker click is refused when the straight-line distance from the
     * current fix to the post is greater than this value.
     */
    private static final double LOCATION_CIRCLE = 100;

    @FieldOption
    private TextView tv_center;
    @FieldOption
    private TextView tv_right;
    @FieldOption
    private TextView tv_left;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private ImageView iv_illegal;
    @FieldOption(required = true)
    private ImageView iv_camera;
    @FieldOption(required = true)
    private ImageView iv_chuang;
    @FieldOption(required = true)
    private ImageView iv_video;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private MapView mMapView;
    /**
     * Taken from mMapView in initMap; the null check there means later calls keep this same
     * instance.
     */
    private AMap aMap;

    @FieldOption
    private View v_cover_time;
    @FieldOption(required = true)
    private View v_un_time;
    @FieldOption
    private TextView tv_un_time;
    @FieldOption
    private ImageView iv_menu;

    /**
     * Each Subscription field holds the latest request of its kind; the matching cancel method
     * unsubscribes it, and onDestroy cancels all five.
     */
    private Subscription routinePatrolSubscription;
    private Subscription pointReportListSubscription;
    private Subscription reportSubscription;
    private Subscription reportPosSubscription;
    private Subscription signSubscription;

    boolean isReportPos = false;

    private String clsName;
    long id;
    long classId;

    private Polyline myRoadPolyline;
    private LatLng preLatLng;
    /**
     * Last fix delivered by the map's location listener; it stays null until the first fix
     * arrives, and the marker click stops while it is null.
     */
    private LatLng currentLatLng;
    /**
     * Markers currently on the map, index-aligned with patrolLocationList, so a marker's position
     * in this list selects the post that reportSign sends.
     */
    private List<Marker> roadeMarkList = new ArrayList<>();

    /**
     * drawPatrolPoints copies only posts with type 1 into this list; this list and patrolSignList
     * are both cleared and refilled on each draw.
     */
    List<RoutinePatrolDetail.PatrolLocationList> patrolLocationList = new ArrayList<>();
    List<RoutinePatrolDetail.PatrolSignList> patrolSignList = new ArrayList<>();
    List<PatrolPointsList> patrolPointsLists = new ArrayList<>();

    private PatrolApi routinePatrolService;
    private static final int REQUSTCODE = 1;
    RoutinePatrolInfoWindow routinePatrolWin;
    /**
     * Index of the last clicked marker, set in the marker click listener; reportSign reads it to
     * pick the post's sort value and to hide that marker's info window.
     */
    private int currentSignPos;
    /**
     * Becomes true only when the loaded detail has status 1; until then onClick ignores every
     * button except iv_return.
     */
    private boolean isPatroltime = false;

    /**
     * initData reads the three extras back under the same keys, with 0 as the default for both
     * ids.
     */
    public static void start(Context context, long id, String clsName, long classId) {
        Intent intent = new Intent(context, RoutineStandActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("clsName", clsName);
        intent.putExtra("classId", classId);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        routinePatrolService = HttpFactory.getInstance(app).create(PatrolApi.class);
        // A missing extra leaves id at 0, which loadPatrolDetail and reportSign still send, as the
        // string "0".
        id = getIntent().getLongExtra("id", 0);
        clsName = getIntent().getStringExtra("clsName");
        classId = getIntent().getLongExtra("classId", 0);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // AMap's MapView must receive the host's lifecycle calls; this forwards onCreate, and
        // onResume, onPause, onSaveInstanceState and onDestroy below forward the rest.
        mMapView.onCreate(savedInstanceState);
        tv_title.setText(clsName);
        initMap();
        iv_menu.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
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
    protected void bindViews(View rootView) {
        super.bindViews(rootView);
        // Loads with a progress dialog; reportSign makes the same call with true after each
        // successful sign.
        loadPatrolDetail(true);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy stops pending replies from reaching callbacks that
        // update views and the map.
        cancelRoutineSubscription();
        cancelReportSubscription();
        cancelPointReportSubscription();
        cancelReportPosSubscription();
        cancelSignSubscription();
        super.onDestroy();
        roadeMarkList.clear();
        if (myRoadPolyline != null) {
            myRoadPolyline.remove();
            myRoadPolyline = null;
        }
        if (routinePatrolWin != null) {
            routinePatrolWin.release();
        }
        if (mMapView != null) {
            // Clears all markers and overlays from the map before the view itself is destroyed.
            aMap.clear();
            mMapView.onDestroy();
        }
    }

    @Override
    public void onClick(View view) {
        // Outside the patrol period only the return button works; every other click is dropped
        // here before the switch.
        if (!isPatroltime && view.getId() != R.id.iv_return) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_illegal:
            case R.id.iv_camera:
                if (canOperate()) {
                    // Each action first checks the account's permission under its own key; when
                    // the check fails, nothing is launched.
                    if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_EXPOSURE")) {
                        // 违法曝光
                        IllegalExposureActivity.launchExposure(mContext, 5008);
                    }
                }
                break;
            // 闯禁停
            case R.id.iv_chuang:
                if (canOperate()) {
                    if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_THROUGH")) {
                        BanBreakCollectActivity.start(mContext, "违反禁令采集", "THROUGH_LIST", "ILLEGAL_THROUGH");
                    }
                }
                break;
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_video:
                if (canOperate()) {
                    if (AccountManager.getInstance().checkPermission(mContext, "VIDEO_COLLECT")) {
                        VideoRecordActivity.launch(mContext);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mMapView.getMap();
            // 隐藏比例尺
            aMap.getUiSettings().setScaleControlsEnabled(false);
            // 隐藏缩放按钮
            aMap.getUiSettings().setZoomControlsEnabled(false);
            // 设置缩放级别
            aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            // 设置logo显示位置
            aMap.getUiSettings().setLogoPosition(2);
            // 定位
            aMap.setMyLocationStyle(LocationHelper.createTrackingStyle(LOCATION_INTEVAL));
            // Turns on location display, so the listener below receives fixes at the tracking
            // interval.
            aMap.setMyLocationEnabled(true);

            aMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    // A null location keeps the previous fix instead of clearing it.
                    if (location != null) {
                        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                }
            });

            routinePatrolWin = new RoutinePatrolInfoWindow(this);
            routinePatrolWin.setOnSignClickListener(new RoutinePatrolInfoWindow.OnSignClickListener() {
                @Override
                public void onCloseClick(Marker marker) {
                    marker.hideInfoWindow();
                }

                @Override
                public void onSignClick(Marker marker, boolean isStand) {

                    // Maps the window's flag to the sign type: true sends "1" and false sends "0".
                    // In its messages, reportSign treats "0" as sign-in and any other value as
                    // sign-out.
                    reportSign(String.valueOf(isStand ? 1 : 0));

                }
            });

            aMap.setInfoWindowAdapter(routinePatrolWin);

            aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (currentLatLng != null) {

                        // indexOf searches only the markers this class added, so a click on any
                        // other marker is consumed with no effect.
                        int markerPos = roadeMarkList.indexOf(marker);
                        if (markerPos < 0) {
                            return true;
                        }
                        currentSignPos = markerPos;

                        // The sign state comes from the whole sign list, not from the clicked
                        // post, so one departure entry blocks signing at every post.
                        int pointType = getSignPointType(patrolSignList);
                        if (pointType == -1 || pointType == 0) {

                            // calculateLineDistance gives metres; for example, a fix 120 m from
                            // the post exceeds 100 and shows un_stand, while a fix 80 m away opens
                            // the sign window.
                            double distance = AMapUtils.calculateLineDistance(currentLatLng, marker.getPosition());
                            if (distance > LOCATION_CIRCLE) {
                                showShortToastRes(R.string.un_stand);
                                return true;
                            }
                            else {
                                View view = routinePatrolWin.getInfoWindow(marker);
                                // -1 (no arrival or departure entry) shows the window with false;
                                // 0 (arrived, not yet left) shows it with true.
                                if (pointType == -1) {
                                    routinePatrolWin.showSignState(marker, view, false);
                                }
                                else {
                                    routinePatrolWin.showSignState(marker, view, true);
                                }
                            }

                        }
                        else {
                            showShortToast("已离岗");
                            return true;
                        }
                    }
                    else {
                        showShortToast("当前没有您的位置信息");
                        return true;
                    }
                    // Returning false leaves the click to the map's default handling; every
                    // refusal above returns true to consume it.
                    return false;
                }
            });
        }
    }

    private void cancelReport(boolean isStart) {
        cancelReportSubscription();
        if (isStart) {


        }
        else {

        }
    }

    /**
     * Cancels any earlier detail request first, so only the latest reply updates the page.
     */
    private void loadPatrolDetail(final boolean showProgress) {
        cancelRoutineSubscription();

        routinePatrolSubscription = routinePatrolService.getPatrolLocationDetail(String.valueOf(id), String.valueOf(classId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<RoutinePatrolDetail>>() {
                    @Override
                    public void onNext(HttpResult<RoutinePatrolDetail> routinePatrolHttpResult) {
                        if (routinePatrolHttpResult != null) {
                            // 00 is the int literal zero, so only a code of 0 counts as success
                            // here.
                            if (routinePatrolHttpResult.code == 00) {
                                dismissProgressDialog();

                                RoutinePatrolDetail data = routinePatrolHttpResult.data;
                                if (data != null) {

                                    // When the location list is null or empty, the existing
                                    // markers and stored lists stay as they were.
                                    if (!isNullOrEmpty(data.patrolLocationList)) {// 绘制巡逻点

                                        drawPatrolPoints(data.patrolLocationList, data.patrolSignList);
                                    }

                                    // patrolInfo only decides whether the times are refreshed; the
                                    // times themselves are read from patrolSignList.
                                    if (data.patrolInfo != null) {// 更新到岗离岗时间

                                        updateSignTimes(data.patrolSignList);

                                    }

                                    // Status 1 activates the page and hides the cover views. Any
                                    // other value shows the cover, with a not-yet-started text for
                                    // 0 and a past-end text otherwise.
                                    if (data.status == 1) {
                                        isPatroltime = true;
                                        tv_un_time.setVisibility(View.GONE);
                                        v_un_time.setVisibility(View.GONE);
                                        v_cover_time.setVisibility(View.GONE);
                                    }
                                    else {

                                        if (data.patrolLocationList != null && data.patrolLocationList.size() > 0) {
                                            // Outside the period, tracking is turned off and the
                                            // camera moves to the first server location, whatever
                                            // its type, at zoom 13 instead of the 18 set in
                                            // initMap.
                                            aMap.setMyLocationEnabled(false);
                                            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(data.patrolLocationList.get(0).latitude), Double.valueOf(data.patrolLocationList.get(0).longitude)), 13));
                                        }
                                        tv_un_time.setVisibility(View.VISIBLE);
                                        v_un_time.setVisibility(View.VISIBLE);
                                        v_cover_time.setVisibility(View.VISIBLE);
                                        if (data.status == 0) {
                                            tv_un_time.setText("未到开始时间");
                                        }
                                        else {
                                            tv_un_time.setText("已过结束时间");
                                        }
                                    }


                                }

                            }
                            else {
                                // A non-zero code shows the server's message; onCompleted then
                                // dismisses the progress dialog.
                                showShortToast(routinePatrolHttpResult.msg);
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (showProgress)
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
                });
    }

    /**
     * Needs a prior marker click to have set currentLatLng and currentSignPos. It sends that fix,
     * the post's sort value from patrolLocationList, the patrol id, the class id and the type.
     */
    private void reportSign(final String type) {
        cancelSignSubscription();
        signSubscription = routinePatrolService.sendPointSign(String.valueOf(currentLatLng.latitude), String.valueOf(currentLatLng.longitude),
                String.valueOf(patrolLocationList.get(currentSignPos).sort), String.valueOf(id), String.valueOf(classId), type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<Object>>() {
                    @Override
                    public void onNext(HttpResult<Object> objectHttpResult) {
                        if (objectHttpResult != null) {
                            if (objectHttpResult.code == 00) {
                                // Hides the window on the clicked marker, then reloads so the
                                // icons and times show the new sign.
                                roadeMarkList.get(currentSignPos).hideInfoWindow();
                                // 刷新签到的点
                                loadPatrolDetail(true);

                                if (type.equals("0")) {
                                    showShortToast("签到成功");
                                }
                                else {
                                    showShortToast("签退成功");
                                }
                            }
                            else if (objectHttpResult.code == 100) {
                                showShortToast("还未到离岗时间");
                            }
                            else {
                                if (type.equals("0")) {
                                    showShortToast("签到失败");
                                }
                                else {
                                    showShortToast("签退失败");
                                }
                            }
                        }
                        else {
                            // A null result is reported as a failure, in the same way as an
                            // unknown code.
                            if (type.equals("0")) {
                                showShortToast("签到失败");
                            }
                            else {
                                showShortToast("签退失败");
                            }
                        }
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
                        // Network or parsing errors also show the failure message; onCompleted is
                        // not called after onError, so the dialog is dismissed here too.
                        if (type.equals("0")) {
                            showShortToast("签到失败");
                        }
                        else {
                            showShortToast("签退失败");
                        }
                        dismissProgressDialog();
                    }
                });
    }

    private void drawPatrolPoints(List<RoutinePatrolDetail.PatrolLocationList> patrolLocationLists, List<RoutinePatrolDetail.PatrolSignList> patrolSignLists) {
        // Removes the previous markers from the map before building new ones, so a reload redraws
        // the markers instead of stacking them.
        for (Marker marker : roadeMarkList) {
            marker.remove();
        }
        roadeMarkList.clear();
        patrolLocationList.clear();
        patrolSignList.clear();
        patrolSignList.addAll(patrolSignLists);
        List<LatLng> positions = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (RoutinePatrolDetail.PatrolLocationList pointDetail : patrolLocationLists) {

            LatLng latLng = new LatLng(Double.valueOf(pointDetail.latitude), Double.valueOf(pointDetail.longitude));

            // Only type 1 points become markers; other types are skipped and not stored, so they
            // can never be signed.
            if (pointDetail.type == 1) {
                positions.add(latLng);
                titles.add("");
                patrolLocationList.add(pointDetail);
            }


        }

        // Every marker gets the same icon, chosen from the whole sign list. For example, signs [0]
        // give all posts the signed icon, while [] or [0, 1] give all of them the unsigned icon.
        for (int i = 0; i < positions.size(); i++) {
            if (isNullOrEmpty(patrolSignLists)) {
                icons.add(R.mipmap.ic_routine_patrol_un_sign);
            }
            else {
                if (isSigned(patrolSignLists)) {
                    icons.add(R.mipmap.ic_routine_patrol_signed);
                }
                else {
                    icons.add(R.mipmap.ic_routine_patrol_un_sign);
                }
            }
        }
        // The three lists are built in step, one entry per kept post, so createMarkers pairs them
        // by index.
        List<Marker> markers = createMarkers(positions, icons, titles);
        roadeMarkList.addAll(markers);
    }

    private boolean isSigned(List<RoutinePatrolDetail.PatrolSignList> signLists) {
        // True only when an arrival entry exists and no departure entry does.
        return getSignPointType(signLists) == 0;
    }

    /**
     * 0 到站
     * 1 离站
     * -1 未到站
     */
    private int getSignPointType(List<RoutinePatrolDetail.PatrolSignList> signLists) {
        // Returns 1 as soon as any entry has type 1, otherwise 0 if any entry has type 0,
        // otherwise -1. For example, [0, 0] gives 0, [0, 1] gives 1, [1, 0] gives 1 through the
        // break, and an empty list gives -1.
        int pointType = -1;
        for (RoutinePatrolDetail.PatrolSignList patrolSignList : signLists) {
            if (patrolSignList.pointType == 0) {
                pointType = 0;
            }
            if (patrolSignList.pointType == 1) {
                pointType = 1;
                break;
            }
        }
        return pointType;
    }

    private void updateSignTimes(List<RoutinePatrolDetail.PatrolSignList> signLists) {
        String leftTime = "到岗时间:";
        String rightTime = "离岗时间:";
        // Appends the time of every matching entry, so two arrival entries give both times back to
        // back with no separator, and a type with no entry leaves only the label.
        for (RoutinePatrolDetail.PatrolSignList patrolSignList : signLists) {
            if (patrolSignList.pointType == 0) {
                // createTime is treated as milliseconds and formatted as month-day hour:minute.
                leftTime += DateUtils.formatMillis("MM-dd HH:mm", patrolSignList.createTime);
            }
            if (patrolSignList.pointType == 1) {
                rightTime += DateUtils.formatMillis("MM-dd HH:mm", patrolSignList.createTime);
            }
        }
        tv_left.setText(leftTime);
        tv_right.setText(rightTime);
    }

    /**
     * 创建AMap标记物
     *
     * @return 所有标记物
     */
    private List<Marker> createMarkers(List<LatLng> latLngList, List<Integer> markerIconList, List<String> markerTitleList) {
        // Any null or empty input list yields no markers, so a detail with no type 1 posts leaves
        // roadeMarkList empty.
        if (isNullOrEmpty(latLngList) || isNullOrEmpty(markerIconList) || isNullOrEmpty(markerTitleList)) {
            return new ArrayList<>();
        }
        // allEqual compares list references, so this returns an empty list only when the same list
        // object is passed for all three arguments.
        if (allEqual(latLngList, markerIconList, markerTitleList)) {
            return new ArrayList<>();
        }
        ArrayList<Marker> mMarkerList = new ArrayList<>();
        int markerIndex = 0;
        for (LatLng latLng : latLngList) {
            MarkerOptions options = new MarkerOptions();
            options.position(latLng);
            // Titles and icons are read with the running index, so both lists must be at least as
            // long as latLngList.
            options.title(markerTitleList.get(markerIndex));

            // An anchor of 0.5, 0.5 centres the icon on the post's coordinates.
            options.anchor(0.5f, 0.5f);
            options.icon(BitmapDescriptorFactory.fromResource(markerIconList.get(markerIndex)));
            // addMarker puts the marker on the map at once; drawPatrolPoints later removes it
            // through the returned handle.
            mMarkerList.add(aMap.addMarker(options));
            markerIndex++;
        }
        return mMarkerList;
    }

    private <T> boolean isNullOrEmpty(List<T> array) {
        return array == null || array.isEmpty();
    }

    private boolean allEqual(List... array) {
        // With fewer than two lists nothing is compared, and the result is false.
        if (array.length < 2)
            return false;
        for (int i = 0; i < array.length - 1; i++) {
            // != compares object identity, not contents, so two different lists with equal
            // elements count as unequal.
            if (array[i] != array[i + 1]) {
                return false;
            }
        }
        return true;
    }

    private boolean canOperate() {
        return true;
    }

    private void cancelRoutineSubscription() {
        // Acts only on a non-null subscription whose isUnsubscribed() is false, so calling this
        // before any request is a no-op. Each load starts with this call, so the field holds only
        // the latest request.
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

    /**
     * reportSign calls this first, so a second sign tap replaces the pending sign request instead
     * of running alongside it.
     */
    private void cancelSignSubscription() {
        if (signSubscription != null && !signSubscription.isUnsubscribed()) {
            signSubscription.unsubscribe();
        }
    }
}
