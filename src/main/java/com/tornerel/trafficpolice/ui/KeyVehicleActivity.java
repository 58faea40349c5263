/*
 * Shows a map centred on the device's position and, every 10 seconds, places a labelled marker for
 * each vehicle the server reports around the map's centre. A location listener set in bindViews
 * stores each successful fix. It feeds the fix to the map's location layer through
 * activate/deactivate, moves the camera once on the first fix and restarts the refresh timer.
 * Camera moves are debounced for one second, and the settled centre becomes currentLatLng, which
 * loadNearbyVehicles needs before it queries anything. Marker taps and scanned QR results lead to
 * vehicle lookups, buttons open other screens, and onDestroy cancels every subscription before
 * releasing the map.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.DataCallback;
import app.api.KeyCarRepository;
import app.api.LocationHelper;
import app.api.VehicleLocationService;

import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.bean.MapLatLong;
import com.tornerel.trafficpolice.bean.VehicleGps;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.keycar.KeyCarDetailActivity;
import com.tornerel.trafficpolice.ui.keycar.ReportTruckActivity;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements LocationSource so the map's location layer takes its fixes from locationService; the
 * map calls activate once setMyLocationEnabled(true) is set and deactivate when that layer stops.
 */
@PageConfig(priority = R.layout.activity_keyvehicle)
public class KeyVehicleActivity extends BaseToolbarActivity implements LocationSource {

    private static final String TAG = KeyVehicleActivity.class.getSimpleName();

    /**
     * Starts the screen with no extras; everything it shows comes from location fixes and the
     * server.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, KeyVehicleActivity.class);
        context.startActivity(intent);
    }

    @FieldOption
    private MapView mMapView;
    /**
     * The fields marked required are exactly the views whose ids onClick handles; the others are
     * only written to.
     */
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    public ImageView btn_location;
    @FieldOption(required = true)
    public LinearLayout btn_search;
    @FieldOption(required = true)
    public LinearLayout btn_report;
    @FieldOption(required = true)
    private View ll_qrScan;
    @FieldOption(required = true)
    private View ll_plateScan;

    /**
     * Set in initAfterViews and used to inflate one label view per vehicle marker.
     */
    private LayoutInflater mInflater;
    //车辆位置查询服务
    private VehicleLocationService service;

    private AMap aMap;
    private LatLng centerLatLong; //定位得到的位置（用于点击定位按钮的时候用的）
    private Circle circle; //圆心所在的圆
    private Marker circleMarker; //圆心覆盖物
    private LatLng currentLatLng; //当前的位置（地图移动后地图中心点的经纬度）
    private boolean isFirstLocation = true; //是否是第一次定位
    /**
     * Supplied by the map in activate and cleared in deactivate; while it is null, fixes still
     * update centerLatLong but the blue location dot does not move.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(VehicleLocationService.class);
        // locationService is dereferenced in bindViews without a null check, so it has to be
        // created before that runs.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
    }

    @Override
    protected void bindViews(View parent) {
        //定义了一个Activity级别的定位回调
        locationService.setLocationListener(new AMapLocationListener() {
            /**
             * 定位回调，首次定位成功时把地图移动到当前位置
             */
            @Override
            public void onLocationChanged(AMapLocation location) {
                Logger.log("onLocationChanged...");
                // Failed or null fixes are ignored entirely: the camera, the dot and the timer
                // stay as they were.
                if (location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    centerLatLong = new LatLng(location.getLatitude(), location.getLongitude());
                    if (locationChangedListener != null) {
                        locationChangedListener.onLocationChanged(location);
                    }
                    // isFirstLocation limits the automatic zoom-to-position to one time; later
                    // fixes only update centerLatLong, so a user who has panned away is not pulled
                    // back.
                    if (isFirstLocation && aMap != null) {
                        //第一次启动地图的时候移动到当前位置附近并调整缩放级别
                        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                                CameraPosition.fromLatLngZoom(centerLatLong, 16)));
                        isFirstLocation = false;
                    }

                    //开启定时器，周期性更新车辆位置
                    if (locationSubscription != null) {
                        locationSubscription.unsubscribe();
                    }
                    startLocationTimer();
                }
            }
        });
        // Only a toast is shown; loading is not blocked here, and loadNearbyVehicles checks the
        // network again on each call.
        if (!AppUtils.isNetworkAvailable(mContext)) {
            showShortToastRes(R.string.loadNetworkError);
        }
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        mInflater = LayoutInflater.from(this);

        iv_menu.setImageResource(R.drawable.command_back);
        // The menu icon is hidden, so recentring is reached through btn_location.
        iv_menu.setVisibility(View.GONE);
        tv_title.setText(R.string.keypoingCar);

        // MapView needs onCreate with the saved state before initMap calls getMap.
        mMapView.onCreate(savedInstanceState);
        initMap();
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        // Guarded so the map settings, the listeners and the debounce subscription are registered
        // only once per activity.
        if (aMap == null) {
            aMap = mMapView.getMap();
            aMap.getUiSettings().setScaleControlsEnabled(false);
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
            aMap.getUiSettings().setMyLocationButtonEnabled(false); //设置默认定位按钮是否显示，非必需设置

            // 设置地图 logo 的显示位置
            aMap.getUiSettings().setLogoPosition(2);

            // 设置系统定位蓝点
            aMap.setMyLocationStyle(LocationHelper.createLocationStyle());

            // 设置定位的监听
            aMap.setLocationSource(this);
            // 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
            aMap.setMyLocationEnabled(true);

            //设置Marker点击事件的监听
            aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Only vehicle markers carry a MapLatLong; the centre marker has no object, so
                    // tapping it does nothing.
                    if (marker.getObject() instanceof MapLatLong) {
                        MapLatLong mapLatLong = (MapLatLong) marker.getObject();
                        searchByPlateNo(mapLatLong.plateNo);
                    }
                    // Returning true consumes every tap, so the map's default marker handling is
                    // skipped for all markers.
                    return true;
                }
            });

            //地图移动防抖动，移动结束后再更新位置信息
            debounceSubscription = Observable.create(new Observable.OnSubscribe<CameraPosition>() {
                @Override
                public void call(Subscriber subscriber) {
                    subscribeCameraChanges(subscriber);
                }

                // The camera listener is installed only when the debounce chain subscribes;
                // onCameraChange during a drag is ignored and only finished moves matter.
                public void subscribeCameraChanges(final Subscriber<? super CameraPosition> subscriber) {
                    aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {

                        }

                        @Override
                        public void onCameraChangeFinish(CameraPosition cameraPosition) {
                            //移动结束后调用
                            if (!subscriber.isUnsubscribed()) {
                                // Each finished move is pushed into the stream, and debounce
                                // passes it on only if no further move finishes within 1000 ms:
                                // moves ending at 0 ms and 600 ms yield one emission at 1600 ms,
                                // carrying the second position.
                                subscriber.onNext(cameraPosition);
                            }
                            if (cameraPosition != null && cameraPosition.target != null) {
                                // The circle and centre marker follow every finished move at once,
                                // outside the debounce, so the drawing updates before the vehicle
                                // query does.
                                updateCircle(cameraPosition); //更新Circle的位置
                            }
                        }
                    });
                }
            }).debounce(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(new Subscriber<CameraPosition>() {
                // The emitter above only ever calls onNext, so these two callbacks have nothing to
                // handle.
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(CameraPosition cameraPosition) {
                    if (cameraPosition != null && cameraPosition.target != null) {
                        // currentLatLng is set only here, so vehicle loading starts after the
                        // first settled camera move, such as the one the first-fix animation
                        // produces.
                        currentLatLng = cameraPosition.target;
                        startLocationTimer(); //移动结束后开启定时器，刚开始调用一次，为了在用户不移动地图的时候也能刷新车辆信息
                    }
                }
            });
        }
    }

    /**
     * 更新Circle的位置
     */
    private void updateCircle(CameraPosition cameraPosition) {
        // The first call creates the circle with a 5 * 1000 = 5000 metre radius, matching the 5 km
        // DEF_RADIUS query, plus its centre marker; later calls only move both, so one pair exists
        // at a time.
        if (circle == null) {
            CircleOptions circleOptions = new CircleOptions()
                    .center(cameraPosition.target) //圆心位置
                    .fillColor(getResources().getColor(R.color.color_4281e8_4c)) //圆填充颜色
                    .strokeColor(getResources().getColor(R.color.color_4281e8)) //边框颜色
                    .strokeWidth(getResources().getDimension(R.dimen.size_0_5dp)) //边框宽度
                    .radius(5 * 1000); //半径
            circle = aMap.addCircle(circleOptions);

            //添加一个可以表示圆心的覆盖物
            BitmapDescriptor circleDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.key_vehicle_center);
            MarkerOptions circleOption = new MarkerOptions().position(cameraPosition.target).icon(circleDescriptor).draggable(true);
            circleMarker = aMap.addMarker(circleOption);
        } else {
            circle.setCenter(cameraPosition.target); //设置Circle的中心点
            circleMarker.setPosition(cameraPosition.target);
        }
    }

    /**
     * 必须重载的地图2D的相关定位方法（LocationSource）
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // Stored so later fixes from the activity's listener reach the location layer.
        this.locationChangedListener = onLocationChangedListener;
        if (locationService != null) {
            // Pushing the cached fix at once shows the blue dot and enables recentring before the
            // new request returns; it neither moves the camera nor starts the timer.
            AMapLocation curLocation = locationService.getLastKnownLocation();
            if (curLocation != null) {
                centerLatLong = new LatLng(curLocation.getLatitude(), curLocation.getLongitude());
                onLocationChangedListener.onLocationChanged(curLocation);
            }
            Logger.log("location Start...");
            locationService.startLocation();
        }
    }

    /**
     * 必须重载的地图2D的相关定位方法（LocationSource）
     */
    @Override
    public void deactivate() {
        Logger.log("location stop...");
        // Clearing the listener stops fixes from reaching a location layer that is no longer
        // active.
        locationChangedListener = null;
        locationService.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle step is forwarded to MapView, which relies on these calls to pause,
        // resume and save its rendering state.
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
    protected void onDestroy() {
        // Subscriptions are cancelled before the map is destroyed, so no debounce emission, timer
        // tick or server response touches a released MapView or its markers.
        if (debounceSubscription != null) {
            debounceSubscription.unsubscribe();
        }
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }
        locationService.destroy();

        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    //-----------------------------------------更新车辆位置信息-----------------------------------------------
    private static final int INTERVAL_TIME = 10 * 1000; //每隔10s刷新一次地图上的车辆信息
    /**
     * Sent as the range with every query; the circle drawn in updateCircle covers the same 5 km.
     */
    private static final int DEF_RADIUS = 5; //以当前位置为中心，5公里内的车辆

    private LocationHelper locationService; //定位服务
    private Subscription debounceSubscription; //移动地图后自动获取其中心点坐标后停留一段时间后执行，防止频繁刷新地图带来卡顿
    private List<Marker> markerList = new ArrayList<>(); //用于存放在地图上的Marker
    /**
     * subscription holds the in-flight range request and locationSubscription the repeating timer;
     * each is cancelled before being replaced, so at most one of each runs.
     */
    private Subscription subscription, locationSubscription;

    /**
     * 每隔10s刷新一次地图上的车辆信息，并立即刷新一次
     */
    private void startLocationTimer() {
        // Cancelling the old timer first keeps a single interval ticking no matter how often fixes
        // and camera moves call this.
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }

        // interval first fires after a full period, at 10 s, 20 s, 30 s and so on after the call,
        // and ticks on the main thread; the direct call below covers time zero.
        locationSubscription = Observable.interval(INTERVAL_TIME, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        onTimerTick(aLong);
                    }
                    public void onTimerTick(Long aLong) {
                        loadNearbyVehicles();
                    }
                });

        loadNearbyVehicles(); //地图移动后立即调用一次，获取当前位置5公里内的车辆位置信息
    }

    /**
     * 获取某经纬度，某范围内的车辆信息
     */
    private void loadNearbyVehicles() {
        // Offline, or before the first settled camera move, the call silently does nothing and the
        // next tick tries again.
        if (!AppUtils.isNetworkAvailable(mContext)) {
            return;
        }
        if (currentLatLng == null) {
            return;
        }
        // Cancelling the previous request means only the newest response can redraw markers, so a
        // slow older reply cannot overwrite newer data.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // Longitude is passed before latitude; the request runs on the io scheduler and its result
        // is handled on the main thread, where the map may be changed.
        subscription = service.getRangeLocation(currentLatLng.longitude, currentLatLng.latitude, DEF_RADIUS, 2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<VehicleGps>>() {
                    @Override
                    public void onCompleted() {

                    }

                    // A failed request leaves the current markers in place until a later tick
                    // succeeds.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(HttpResult<VehicleGps> result) {
                        // Only code 0 counts as success; any other code also leaves the existing
                        // markers untouched.
                        if (result != null && result.code == 0) {
                            showVehicleMarkers(result.data.vehicleGpsList);
                        }
                    }
                });
    }

    /**
     * Replaces rather than merges: old markers are removed first, so a null or empty list clears
     * all vehicles from the map.
     */
    private void showVehicleMarkers(List<MapLatLong> list) {
        clearMarkers();
        if (list == null || list.isEmpty()) {
            return;
        }
        for (MapLatLong item : list) {
            LatLng latLng = new LatLng(item.latitude, item.longitude);

            //获取Marker的View
            View view = mInflater.inflate(R.layout.item_marker_truck, null);
            TextView txTitle = (TextView) view.findViewById(R.id.tv_name);
            // With selfNo present the label is memFormNo followed by selfNo; otherwise it is the
            // plate number, or hidden when both are empty.
            if (TextUtils.isEmpty(item.selfNo)) {
                if (!TextUtils.isEmpty(item.plateNo)) {
                    txTitle.setVisibility(View.VISIBLE);
                    txTitle.setText(item.plateNo);
                } else {
                    txTitle.setVisibility(View.GONE);
                }
            } else {
                txTitle.setText(StringUtils.concat(item.memFormNo, item.selfNo));
            }

            //将View转换为Bitmap后生成BitmapDescriptor
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(view);
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(descriptor);
            Marker marker = aMap.addMarker(markerOptions);
            // The attached item is what onMarkerClick reads to get the plate number.
            marker.setObject(item); //在Marker设置数据，点击事件中获取并处理
            marker.showInfoWindow();
            // Tracked so clearMarkers removes exactly these markers and leaves the circle's centre
            // marker on the map.
            markerList.add(marker);
        }
    }

    private void clearMarkers() {
        Iterator<Marker> iterator = markerList.iterator();
        while (iterator.hasNext()) {
            // Removing through the iterator keeps the list in step with the map and avoids a
            // ConcurrentModificationException.
            iterator.next().remove();
            iterator.remove();
        }
    }

    /**
     * An empty plate number is only logged; otherwise the progress dialog stays up until one of
     * the callbacks dismisses it.
     */
    private void searchByPlateNo(final String plateNo) {
        if (TextUtils.isEmpty(plateNo)) {
            Logger.log("车牌号为空！");
            return;
        }
        showProgressDialog();
        KeyCarRepository.getInstance(app).loadByPlateNo(plateNo, new DataCallback<KeyCarInfo>() {
            @Override
            public void onData(KeyCarInfo data) {
                // Opens the detail screen with the plate number and 1 as the third argument; the
                // QR path passes its code and 0 instead.
                KeyCarDetailActivity.start(mContext, plateNo, 1, data, StringUtils.getCarOnlineStatus(data));
                dismissProgressDialog();
            }

            @Override
            public void onError(String errorMsg) {
                dismissProgressDialog();
                showShortToast(errorMsg);
            }
        });
    }

    /**
     * Same flow as searchByPlateNo, keyed by the scanned code instead of a plate number.
     */
    private void searchByQrCode(final String qrCode) {
        if (TextUtils.isEmpty(qrCode)) {
            Logger.log("二维码为空！");
            return;
        }
        showProgressDialog();
        KeyCarRepository.getInstance(app).loadByQrCode(qrCode, new DataCallback<KeyCarInfo>() {
            @Override
            public void onData(KeyCarInfo data) {
                KeyCarDetailActivity.start(mContext, qrCode, 0, data, StringUtils.getCarOnlineStatus(data));
                dismissProgressDialog();
            }

            @Override
            public void onError(String errorMsg) {
                dismissProgressDialog();
                showShortToast(errorMsg);
            }
        });
    }

    //-----------------------------------------事件点击监听-----------------------------------------------
    @Override
    public void onClick(View v) {
        // iv_menu and btn_location do the same recentring, though iv_menu is hidden in
        // initAfterViews.
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_menu: //返回中心点
                // Recentres on the last GPS fix at zoom 16, not on currentLatLng, and does nothing
                // before any fix; the settled move then refreshes vehicles through the debounce
                // stream.
                if (centerLatLong != null) {
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                            CameraPosition.fromLatLngZoom(centerLatLong, 16)));
                }
                break;
            case R.id.btn_location: //返回中心点
                if (centerLatLong != null) {
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                            CameraPosition.fromLatLngZoom(centerLatLong, 16)));
                }
                break;
            case R.id.btn_search: //查询
                KeycarInfoSearchActivity.start(mContext);
                break;
            case R.id.btn_report: //上报
                ReportTruckActivity.start(KeyVehicleActivity.this, null, null);
                break;
            case R.id.ll_qrScan: //扫二维码查询
                // Started for a result with REQUEST_QR_CODER so onActivityResult can recognise the
                // reply.
                QRScanActivity.startForResult(mContext, REQUEST_QR_CODER);
                break;
            case R.id.ll_plateScan: //扫车牌查询
                CarScanActivity.start(mContext);
                break;
        }
    }

    public static final int REQUEST_QR_CODER = 100; //二维码扫描的requestCode

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and replies without data are ignored; the code is read from the "QRcode"
        // extra, and searchByQrCode drops empty values.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_QR_CODER) {
                String qrCoder = data.getStringExtra("QRcode");
                searchByQrCode(qrCoder);
            }
        }
    }

}
