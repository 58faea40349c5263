/*
 * Shows traffic camera positions on an AMap 2D map, with a drop-down that filters them by device
 * type and a toolbar toggle between the satellite and normal layers. Device types and camera lists
 * are fetched from ElectronicPoliceService on an IO thread and handled on the main thread, and
 * each reload first cancels the previous request through its Subscription. Camera results become
 * rotated, color-tinted markers that roadeMarkList tracks until the next load replaces them.
 * Tapping a marker fills an EPoliceInfoWindow, whose look-up action opens EPoliceLookUpPhotos with
 * the device id. The MapView must receive every lifecycle call, and the layer choice is kept in
 * shared preferences.
 */
package com.tornerel.trafficpolice.ui.epolice;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.TypeListAdapter;

import app.api.ElectronicPoliceService;
import app.api.LocationHelper;

import map.EPoliceInfoWindow;

import app.util.BitmapUtils;
import app.util.Logger;
import app.util.SharedPrefsUtil;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.EPoliceList;
import com.tornerel.trafficpolice.bean.EPoliceType;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

@PageConfig(priority = R.layout.activity_epolice)
public class EPoliceActivity extends BaseToolbarActivity implements TypeListAdapter.OnTypeSelectedListener {

    /**
     * Sentinel id for the added all-devices entry; choosing it sends an empty type filter to the
     * server.
     */
    private static final int TYPE_ALL = -1;

    @FieldOption
    MapView mMapView;

    @FieldOption
    TextView tv_type;

    @FieldOption(required = true)
    RelativeLayout rl_type;

    @FieldOption
    private TextView tv_title;

    @FieldOption(required = true)
    private View iv_return;

    @FieldOption(required = true)
    private TextView tv_menu;

    private TypeSelectPopup popupWindow;
    /**
     * Current layer, loaded from and written back to the epolice_is_satellite preference.
     */
    private boolean isSatellite;
    private AMap aMap;
    /**
     * Last reported device location, updated on every location change.
     */
    private LatLng centerLatLong;
    private LatLng currentLatLng;
    private List<TypeBean> mTypeList = new ArrayList<>();
    /**
     * True until the first location fix has centered the camera; later fixes leave the camera
     * where the user put it.
     */
    private boolean isFirstLocation = true;
    /**
     * Kept so an in-flight request can be unsubscribed before a new one starts or on destroy,
     * which keeps stale results off the map.
     */
    private Subscription typeSubscription, cameraSubscription;
    private ElectronicPoliceService ePoliceService;

    EPoliceInfoWindow ePoliceWin;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        ePoliceService = HttpFactory.getInstance(app)
                .create(ElectronicPoliceService.class);
    }

    /**
     * 绑定view
     */
    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        //类型选择弹窗
        popupWindow = new TypeSelectPopup(this, mTypeList, this);
        //地图
        initMap();
    }

    /**
     * view与数据绑定
     *
     */
    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The MapView needs onCreate with the saved state before it can render; the lifecycle
        // overrides below pass on the remaining calls.
        mMapView.onCreate(savedInstanceState);

        tv_title.setText(R.string.epolice_position);
        tv_menu.setText(R.string.satellite);
        tv_menu.setTextColor(ContextCompat.getColor(this, R.color.white));
        tv_menu.setTextSize(13);

        // Restores the last chosen layer, falling back to the normal layer when nothing has been
        // saved.
        isSatellite = (boolean) SharedPrefsUtil
                .getValue(mContext, "epolice_is_satellite", false);

        loadTypes();
        // type starts as an empty string, so the first load asks for cameras of all types.
        loadPositions(type);
        setSatelliteMode(isSatellite);
        refreshSatelliteIcon();
    }

    /**
     * 销毁当前页面
     *
     */
    @Override
    protected void onDestroy() {
        // Requests are cancelled before teardown so that no callback adds markers or touches views
        // after destroy.
        cancelTypeRequest();
        cancelPositionRequest();
        super.onDestroy();
        if (ePoliceWin != null) {
            ePoliceWin.clearContext();
        }
        roadeMarkList.clear();
        if (mMapView == null)
            return;
        // Removes markers and overlays from the map before the map view itself is destroyed.
        aMap.clear();
        mMapView.onDestroy();
    }

    /**
     * 重写onResume,调用mMapView.onResume();
     */
    @Override
    protected void onResume() {
        super.onResume();

        // mMapView is not marked required, so the lifecycle call is only passed on when the view
        // is bound.
        if (mMapView == null)
            return;
        mMapView.onResume();
    }

    /**
     * 重写onPause(),调用mMapView.onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mMapView == null)
            return;
        mMapView.onPause();
    }

    /**
     * 在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState(outState)，保存地图当前的状态
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMapView == null)
            return;
        mMapView.onSaveInstanceState(outState);
    }

    private void showTypePopup() {
        // bindViews normally creates the popup; it is built here only if it is missing. It shares
        // mTypeList, so types loaded later appear without rebuilding it.
        if (popupWindow == null) {
            popupWindow = new TypeSelectPopup(this, mTypeList, this);
        }
        popupWindow.showAsDropDown(rl_type);
    }

    @Override
    public void onTypeSelected(int position) {
        for (TypeBean bean : mTypeList) {
            bean.isShow = false;
        }
        mTypeList.get(position).isShow = true;
        tv_type.setText(mTypeList.get(position).type);
        popupWindow.dismiss();
        if (mTypeList.get(position) instanceof EPoliceType) {
            EPoliceType eType = (EPoliceType) mTypeList.get(position);
            String typeParam = String.valueOf(eType.id);
            if (eType.id == EPoliceActivity.TYPE_ALL) {
                typeParam = "";
            }
            type = typeParam;
            loadPositions(typeParam);
        }
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // The null check configures the map only once, even if this is called again.
        if (this.aMap == null) {
            this.aMap = mMapView.getMap();
            setUpMap();
        }
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        aMap.getUiSettings().setScaleControlsEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        // Initial zoom; the first location fix later animates to zoom 16 at the user's position.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setLogoPosition(2);
        aMap.setMyLocationStyle(LocationHelper.createLocationStyle());
        aMap.setMyLocationEnabled(true);
        aMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (location != null) {
                    centerLatLong = new LatLng(location.getLatitude(), location.getLongitude());
                    if (isFirstLocation && aMap != null) {
                        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                                CameraPosition.fromLatLngZoom(centerLatLong,16)));
                        isFirstLocation  = false;
                    }
                }
            }
        });
        // One info window instance serves all markers. Its look-up button opens the photo page for
        // the id the window passes back.
        ePoliceWin = new EPoliceInfoWindow(this);
        ePoliceWin.setListener(new EPoliceInfoWindow.InfoWindowListener() {
            @Override
            public void onLookUpClicked(Marker marker, long id) {
                EPoliceLookUpPhotos.start(EPoliceActivity.this, id);
            }

            @Override
            public void onCloseClicked(Marker marker) {
                marker.hideInfoWindow();
            }
        });
        aMap.setInfoWindowAdapter(ePoliceWin);
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Fills the window content from this marker before it shows. Returning false keeps
                // the map's default click handling, which displays the info window.
                ePoliceWin.fillInfoWindow(marker, ePoliceWin.getInfoWindow(marker));
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.rl_type:
                showTypePopup();
                break;
            case R.id.tv_menu:
                //点击卫星、常规
                isSatellite = !isSatellite;
                SharedPrefsUtil.putValue(mContext, "epolice_is_satellite", isSatellite);
                setSatelliteMode(isSatellite);
                refreshSatelliteIcon();
                break;
        }
    }

    /**
     * 加载设备类型列表
     */
    private void loadTypes() {
        cancelTypeRequest();
        // Errors are only logged, so the popup keeps whatever type list it already had.
        typeSubscription = ePoliceService.listElectronicPoliceTypes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onError(Throwable error) {
                        Logger.error(error);
                    }

                    public void handleResult(HttpResult<List<EPoliceType>> result) {
                        if (result == null || result.data == null || result.data == null) {
                            return;
                        }
                        // fillTypeList rebuilds mTypeList in place, and the popup shares that
                        // list.
                        fillTypeList(result.data);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Current device-type filter; an empty value means all types.
     */
    String type = "";

    /**
     * 电子摄像位置信息
     */
    private void loadPositions(String type) {
        // Shows a progress dialog when the request starts. It is dismissed on error, on a missing
        // result and after the markers are drawn.
        cancelPositionRequest();
        cameraSubscription = ePoliceService.listCameraPolice(type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    public void onError(Throwable error) {
                        Logger.error(error);
                        dismissProgressDialog();
                    }

                    public void handleResult(HttpResult<List<EPoliceList>> result) {
                        List<Marker> camerMakers;
                        if (result == null || result.data == null) {
                            dismissProgressDialog();
                            return;
                        }
                        // addCameraMarkers has already removed the old markers and cleared
                        // roadeMarkList, so only the new set stays tracked.
                        camerMakers = addCameraMarkers(result.data);
                        roadeMarkList.addAll(camerMakers);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    private void cancelPositionRequest() {
        // Does nothing when no request exists or the request has already ended.
        if (cameraSubscription != null && !cameraSubscription.isUnsubscribed()) {
            cameraSubscription.unsubscribe();
        }
    }

    private void cancelTypeRequest() {
        if (typeSubscription != null && !typeSubscription.isUnsubscribed()) {
            typeSubscription.unsubscribe();
        }
    }
    /**
     * 根据卫星图层状态，设置卫星、常规图标的样式
     */
    private void refreshSatelliteIcon() {
        Drawable drawable;
        if (isSatellite) {
            drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_on);
        } else {
            drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_off);
        }
        // Compound drawables set this way need explicit bounds; the drawable's own minimum size is
        // used.
        drawable.setBounds(
                0,
                0,
                drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        tv_menu.setCompoundDrawables(null, null, drawable, null);
        tv_menu.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.size_05dp));
        tv_menu.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * 填充类型列表
     */
    private void fillTypeList(List<EPoliceType> data) {
        mTypeList.clear();
        EPoliceType totalType = new EPoliceType();
        totalType.id = TYPE_ALL;
        totalType.type = "全部设备";
        totalType.isShow = true;
        mTypeList.add(totalType);
        for (EPoliceType type : data) {
            EPoliceType eType = new EPoliceType();
            eType.type = type.typeName;
            eType.isShow = false;
            eType.id = type.id;
            mTypeList.add(eType);
        }
        tv_type.setText(totalType.type);
    }
    /**
     * 设置卫星图层
     */
    private void setSatelliteMode(boolean isSatellite) {
        // Has no effect until initMap has obtained the map.
        if (aMap != null) {
            if (isSatellite) {
                //设置为卫星图层
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
            } else {
                //设置为常规图层
                aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            }
        }
    }

    /**
     * Markers currently on the map, kept so the next load can remove them.
     */
    private List<Marker> roadeMarkList = new ArrayList<Marker>();

    /**
     * 添加摄像marker图标
     * @param data 摄像信息
     */
    private List<Marker> addCameraMarkers(List<EPoliceList> data) {
        for (Marker marker : roadeMarkList) {
            marker.remove();
        }
        roadeMarkList.clear();
        List<Marker> markerList = new ArrayList<Marker>();
        LatLng ll;
        MarkerOptions options;
        Drawable selfDrawable = ContextCompat.getDrawable(this, R.mipmap.ic_epolice_camera);
        Marker camerMarker;
        for (EPoliceList device : data) {
            //摄像
            try {
                // lat and lng are strings; a missing or malformed value throws, and this device is
                // skipped.
                ll = new LatLng(Double.valueOf(device.lat), Double.valueOf(device.lng));
                options = new MarkerOptions();
                options.position(ll);
                options.title("111");
                Bitmap bitmapResource = BitmapUtils.drawableToSizedBitmap(
                        tintDrawable(selfDrawable, ColorStateList.valueOf((Color.parseColor(device.color)))));
                options.icon(BitmapDescriptorFactory.fromBitmap(bitmapResource));
                // 对marker标注点进行初始化
                options.anchor(0.5f, 0.5f);// 设置一个icon相对于它的地理坐标的位置
                camerMarker = aMap.addMarker(options);

                // Turns the device's rotate value into the marker angle. A rotate of 90 gives 270,
                // and 0 gives 360, which is the same as no turn.
                camerMarker.setRotateAngle(360 - Float.valueOf(device.rotate));
                // Attaches the device record to the marker so it can be read back from the marker
                // later.
                camerMarker.setObject(device);
                markerList.add(camerMarker);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return markerList;
    }


    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        // Wraps the drawable with DrawableCompat and applies the tint list to the wrapped result,
        // which is returned.
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }

    /**
     * Opens the map page; no extras are needed.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, EPoliceActivity.class);
        context.startActivity(intent);
    }
}
