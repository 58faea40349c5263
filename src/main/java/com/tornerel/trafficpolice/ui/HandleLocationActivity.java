/*
 * Lets the user pick a road section and an address from a map, and returns them to the caller as
 * an activity result. A one-shot LocationHelper sends device fixes to the map's location layer
 * through the LocationSource methods, and the first good fix moves the camera there. Each time the
 * camera stops and then stays still for 1000 ms, the map center is stored and a road-name POI
 * search runs around it to fill the list. Tapping a list item records its title as the section and
 * reverse-geocodes the stored map center. On a result the activity finishes with RESULT_OK and the
 * filled LocationAddress.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.PoiSearchAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.LocationHelper;

import app.util.Logger;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.LocationAddress;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import java.util.concurrent.TimeUnit;

/**
 * The activity is its own LocationSource, so the map calls activate and deactivate here and draws
 * the fixes that are pushed to locationChangedListener.
 */
@PageConfig(priority = R.layout.activity_handle_location)
public class HandleLocationActivity extends RecyclerViewActivity<PoiItem> implements LocationSource {

    /**
     * Used in searchPoi as the radius, in metres, of the circular bound around the map center.
     */
    private static final int DEF_LOCATION = 2000; // poi查询距离
    private LocationHelper locationService;
    /**
     * Null before activate and after deactivate, which is why the fix listener checks it before
     * forwarding.
     */
    private OnLocationChangedListener locationChangedListener; // 实现LocationSource接口
    /**
     * Map center after the last debounced camera stop. It stays null until the first stop, and
     * until then tapping a list item only shows a toast.
     */
    private LatLng currentLatLng;
    /**
     * Last device fix, set from the cached location in activate or from the fix listener. The
     * iv_menu button recenters on it and does nothing while it is null.
     */
    private LatLng centerMapLatlong;
    private GeocodeSearch geocodeSearch;
    private PoiSearch poiSearch;
    /**
     * Filled in three steps: latLng on each camera stop, section from the tapped POI title, and
     * address from the reverse-geocode result. It is then returned under the extra key
     * "locationAddress".
     */
    private LocationAddress locationAddress;
    /**
     * Only the first successful fix animates the camera. Later fixes move the blue dot but leave
     * the user's panning alone.
     */
    private boolean isFirstLocation = true;
    private AMap aMap;
    /**
     * Holds the debounced camera stream so onDestroy can unsubscribe it.
     */
    private Subscription debounceSubscription;

    @FieldOption
    private MapView mMapView;

    @FieldOption(required = true)
    private View iv_return;

    @FieldOption
    private TextView tv_title;

    @FieldOption(required = true)
    private ImageView iv_menu;

    /**
     * The caller receives requestCode with RESULT_OK and the "locationAddress" extra only after a
     * reverse-geocode result arrives. Closing the screen any other way sends no result data.
     */
    public static void start(Activity context, int requestCode) {
        Intent intent = new Intent(context, HandleLocationActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    public static void start(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), HandleLocationActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // 初始化一次性定位参数
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
        locationAddress = new LocationAddress();
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                Logger.log("Command onReceiveLocation...");
                // A null location or a non-zero error code is ignored, so centerMapLatlong keeps
                // its earlier value and the camera is not moved.
                if (aMapLocation != null && 0 == aMapLocation.getErrorCode()) {
                    centerMapLatlong = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    if (locationChangedListener != null) {
                        locationChangedListener.onLocationChanged(aMapLocation); // 显示系统定位小蓝点
                    }
                    // aMap is set in findLastVisiblePosition. Until then a fix is stored but the
                    // camera move waits for a later fix, because isFirstLocation stays true.
                    if (isFirstLocation && aMap != null) {
                        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                                CameraPosition.fromLatLngZoom(centerMapLatlong, 16))); // 定位到最近的地
                        isFirstLocation = false;
                    }
                }
            }
        });
        // 设置分割线属性
        int dividerHeight = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        // dividerHeight is half a dp converted to whole pixels, used as the gap between list rows.
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(dividerHeight));
        // Hidden at start, because the list stays empty until the first camera stop triggers a POI
        // search.
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    protected RecyclerBaseAdapter<PoiItem> createAdapter() {
        PoiSearchAdapter recyclerBaseAdapter = new PoiSearchAdapter(mContext);
        recyclerBaseAdapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                PoiItem poiItem = mAdapter.getItem(position);
                // The section is written before the null check below, so a failed tap still leaves
                // the last tapped title in locationAddress.
                locationAddress.section = poiItem.getTitle(); // 设置路段
                // currentLatLng is set only by a debounced camera stop, so a tap before the map
                // has settled ends here.
                if (currentLatLng == null) {
                    showShortToast("定位失败");
                    return;
                }
                // The point sent for reverse geocoding is the map center, not the tapped POI's own
                // coordinates.
                LatLonPoint latLonPoint = new LatLonPoint(currentLatLng.latitude, currentLatLng.longitude);
                RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                        GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火星坐标系还是GPS原生坐标系
                // Dismissed in onRegeocodeSearched.
                showProgressDialog();
                geocodeSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
            }
        });
        return recyclerBaseAdapter;
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        iv_menu.setImageResource(R.drawable.command_back);
        tv_title.setText(R.string.handleAddress);
        // MapView needs the activity lifecycle forwarded to it. onCreate is called here, before
        // getMap in findLastVisiblePosition, and the other calls are made in onResume, onPause,
        // onSaveInstanceState and onDestroy.
        mMapView.onCreate(savedInstanceState);

        // Empty keyword and city, with the category set to "道路名". No search runs here; searchPoi
        // sets a new bound and starts each search.
        PoiSearch.Query query = new PoiSearch.Query("", "道路名", "");
        poiSearch = new PoiSearch(mContext, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {
                // 1806、1102、1103、1802 按错误处理，1000 为成功
                if (i == 1806
                        || i == 1102
                        || i == 1103
                        || i == 1802) {
                    // On an error code the old list is cleared, so stale roads from an earlier
                    // center are not left on screen.
                    mAdapter.clear();
                    mLoadingView.showError();
                } else if (i == 1000 && poiResult != null && poiResult.getPois() != null
                        && !poiResult.getPois().isEmpty()) {
                    mAdapter.setData(poiResult.getPois());
                    mLoadingView.setVisibility(View.INVISIBLE);
                } else {
                    mAdapter.clear();
                    mLoadingView.showEmpty();
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        });

        geocodeSearch = new GeocodeSearch(mContext);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // The dialog is dismissed whatever the outcome. When result is null the screen
                // stays open with no message, and rCode is not consulted.
                dismissProgressDialog();
                if (result != null) {
                    String address = result.getRegeocodeAddress().getFormatAddress();
                    locationAddress.address = address;
                    // The whole locationAddress is put into the Intent as one extra.
                    Intent result_data = new Intent();
                    result_data.putExtra("locationAddress", locationAddress);
                    setResult(Activity.RESULT_OK, result_data);
                    finish();
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });

        // Sets up the map once, then wires up camera-stop handling.
        findLastVisiblePosition();
    }

    /**
     * Guarded by aMap being null, so the map settings and the camera stream are created only once
     * per activity instance.
     */
    private void findLastVisiblePosition() {
        if (aMap == null) {
            aMap = mMapView.getMap();
            aMap.getUiSettings().setScaleControlsEnabled(false);
            aMap.getUiSettings().setZoomControlsEnabled(false);
            // Starting zoom 16 matches the zoom used when later recentering on a fix.
            aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
            aMap.getUiSettings().setMyLocationButtonEnabled(false); //设置默认定位按钮是否显示
            aMap.setMyLocationStyle(LocationHelper.createLocationStyle());// 设置定位的类型为定位模式
            // 设置定位监听
            aMap.setLocationSource(this);
            aMap.setMyLocationEnabled(true); // 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
            // Each subscription installs a camera listener that emits only when a camera move
            // finishes. The single subscription below means there is one such listener.
            Observable<CameraPosition> observable = Observable.create(new Observable.OnSubscribe<CameraPosition>() {
                @Override
                public void call(Subscriber<? super CameraPosition> subscriber) {
                    aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {

                        }

                        @Override
                        public void onCameraChangeFinish(CameraPosition cameraPosition) {
                            // After onDestroy unsubscribes, the listener is still attached but its
                            // emissions are dropped.
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(cameraPosition);
                            }
                        }
                    });
                }
            });
            // 地图滑动后防抖动操作
            debounceSubscription = observable
                    .debounce(1000, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<CameraPosition>() {

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(CameraPosition cameraPosition) {
                            handleCameraPosition(cameraPosition);
                        }

                        public void handleCameraPosition(CameraPosition cameraPosition) {
                            if (cameraPosition != null && cameraPosition.target != null) {
                                // currentLatLng and locationAddress.latLng are updated together,
                                // so the returned latLng matches the point that is
                                // reverse-geocoded.
                                currentLatLng = cameraPosition.target;
                                locationAddress.latLng = new LocationAddress.LatLng(currentLatLng.latitude, currentLatLng.longitude);
                                searchPoi(cameraPosition.target);
                            }
                        }
                    });
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // The listener is kept for later fixes. The cached last-known location is pushed at once
        // so the blue dot shows before a fresh fix arrives.
        locationChangedListener = listener;
        if (locationService != null) {
            // 首次进到地图立即先定位一次
            AMapLocation aMapLocation = locationService.getLastKnownLocation();
            if (aMapLocation != null) {
                centerMapLatlong = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                listener.onLocationChanged(aMapLocation);// 显示系统定位小蓝点
            }
            Logger.log("location Start...");
            locationService.startLocation();
        }
    }

    @Override
    public void deactivate() {
        Logger.log("location stop...");
        locationChangedListener = null;
        // Releases the location client. onDestroy calls destroy again on the same helper.
        locationService.destroy();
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
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (mMapView != null) {
            mMapView.onSaveInstanceState(bundle);
        }
    }

    @Override
    protected void onDestroy() {
        // The location helper, the map view and the camera subscription are released before the
        // base class tears down the activity.
        locationService.destroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (debounceSubscription != null) {
            debounceSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;

            case R.id.iv_menu: // 定位
                // Recenters at zoom 16 on the last device fix. Before any fix it does nothing.
                if (centerMapLatlong != null) {
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                            CameraPosition.fromLatLngZoom(centerMapLatlong, 16))); //定位到最近的地点
                }
                break;
        }
    }

    /**
     * 开始查询poi信息
     */
    private void searchPoi(LatLng latLng) {
        // poiSearch is created in initAfterViews, so a camera stop before then is ignored.
        if (latLng == null || poiSearch == null) {
            return;
        }
        LatLonPoint lp = new LatLonPoint(latLng.latitude, latLng.longitude);
        // setBound replaces the previous bound on the shared query, so each search covers only the
        // current center.
        PoiSearch.SearchBound searchBound = new PoiSearch.SearchBound(lp, DEF_LOCATION);
        poiSearch.setBound(searchBound);
        // Asynchronous; results arrive in onPoiSearched, which updates the list and the loading
        // view.
        poiSearch.searchPOIAsyn();
    }

}
