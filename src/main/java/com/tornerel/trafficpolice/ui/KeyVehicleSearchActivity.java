/*
 * Shows a single vehicle, passed in through the "keyVehicle" extra, as one marker on a map centred
 * on it at zoom 16. initData reads the extra. initAfterViews then starts the MapView, configures
 * it through initMap and only afterwards places the camera and marker, because aMap exists only
 * after initMap. The lifecycle overrides forward to MapView, and the menu button recentres on the
 * stored point.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.KeyVehicle;

/**
 * 显示地图搜索结果的页面
 */
@PageConfig(priority = R.layout.activity_keyvehicle_search)
public class KeyVehicleSearchActivity extends BaseToolbarActivity {

    /**
     * The KeyVehicle travels as a Serializable extra under the key that initData reads back.
     */
    public static void launch(Context context, KeyVehicle keyVehicle) {
        Intent intent = new Intent(context, KeyVehicleSearchActivity.class);
        intent.putExtra("keyVehicle", keyVehicle);
        context.startActivity(intent);
    }

    private KeyVehicle keyVehicle;

    @FieldOption
    private MapView mMapView;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption
    private TextView tv_title;

    private AMap aMap;
    private LatLng point; //车辆所在位置（用于点击定位按钮的时候用的）

    @Override
    protected void initData(Bundle savedInstanceState) {
        keyVehicle = (KeyVehicle) getIntent().getSerializableExtra("keyVehicle");
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        iv_menu.setImageResource(R.drawable.command_back);
        tv_title.setText(R.string.keypoingCar);

        // MapView.onCreate must run before initMap calls getMap, and initMap must run before aMap
        // is used below.
        mMapView.onCreate(savedInstanceState);
        initMap();

        // Kept in a field so the menu button can return to it after the user pans away.
        point = new LatLng(keyVehicle.latitude, keyVehicle.longitude);
        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.fromLatLngZoom(point, 16)));
        //车辆位置的标记
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.keyvehcile_lsearch_point);
        MarkerOptions markerOptions = new MarkerOptions().position(point).icon(descriptor);
        Marker marker = aMap.addMarker(markerOptions);
        marker.setObject(keyVehicle);
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        // Guarded so configuration runs once; unlike KeyVehicleActivity, no location layer, camera
        // listener or timer is set up here.
        if (aMap == null) {
            aMap = mMapView.getMap();
            aMap.getUiSettings().setScaleControlsEnabled(false);
            aMap.getUiSettings().setZoomControlsEnabled(false);
            // The instant zoom is followed by the animated move to the vehicle in initAfterViews,
            // which sets zoom 16 again.
            aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
            aMap.getUiSettings().setMyLocationButtonEnabled(false); //设置默认定位按钮是否显示，非必需设置

            // Returning true consumes marker taps, so the map's default marker handling does not
            // run.
            aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    //不处理
                    return true;
                }
            });
        }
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
    protected void onDestroy() {
        // Only the MapView needs releasing; this screen holds no subscriptions or location client.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_menu: //返回中心点
                // point is set in initAfterViews, so the null check matters only for a tap that
                // arrives before it is set.
                if (point != null) {
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                            CameraPosition.fromLatLngZoom(point, 16)));
                }
                break;
        }
    }

}
