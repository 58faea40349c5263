/*
 * Shows online duty officers and vehicles on a map around the device's position and lets the user
 * send a notice to the officers inside a radius circle. A one-shot location fix reaches the map
 * through the LocationSource callbacks, centres the camera on the first success, then triggers
 * refresh. Refresh fetches officer and vehicle positions with Rx on the io scheduler and redraws
 * the marker lists on the main thread. The circle follows the camera target after every pan, and
 * its centre and radius decide which officer markers count as selected for the broadcast dialog
 * and the notice request. The officer lists from the last non-empty fetch feed the online and
 * offline dropdowns.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.LocationApi;
import app.api.LocationHelper;
import app.api.VehicleLocationService;

import app.util.AppUtils;
import app.util.DistanceUtil;
import app.util.Logger;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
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
import com.tornerel.trafficpolice.bean.CommandPolice;
import com.tornerel.trafficpolice.bean.CommandSearchPolice;
import com.tornerel.trafficpolice.bean.MapLatLong;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.bean.VehicleGps;
import com.tornerel.trafficpolice.dialog.DistributionBroadDialog;
import com.tornerel.trafficpolice.dialog.MotorInfoDialog;
import com.tornerel.trafficpolice.dialog.PoliceInfoDialog;
import com.tornerel.trafficpolice.dialog.ValueCallback;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.ShadowView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements LocationSource so the map itself drives starting and stopping location through
 * activate and deactivate once the my-location layer is enabled.
 */
@PageConfig(priority = R.layout.activity_police_distribution, order = R.layout.actionbar_contacts_search)
public class PoliceDistributionActivity extends BaseToolbarActivity implements LocationSource {
    private final static int INTERVAL_TIME = 10000;
    /**
     * Modes that applyFilter switches on through filterType; FILTER_GROUP has no case there and
     * falls to the default branch.
     */
    private final static int FILTER_NONE = 0;
    private final static int FILTER_NAME = 1;
    private final static int FILTER_GROUP = 2;
    private final static int FILTER_DISTANCE = 3;
    /**
     * Stored in CommandSearchPolice.type to mark an officer marker as matched by the name filter;
     * applyFilter resets it to 0 when the match goes away.
     */
    private final static int TYPE_NAMEGROUP = 4;    // 选中手机号和姓名以及组
    /**
     * Request code for the broadcast text screen; onActivityResult only sends a notice for this
     * code together with RESULT_OK.
     */
    private static final int REQUEST_BROAD = 200;
    private static final int REQUEST_SEARCH = 300;
    /**
     * One-shot location client created in initData; started in activate and destroyed in both
     * deactivate and onDestroy.
     */
    private LocationHelper locationService;
    /**
     * Only the first successful fix animates the camera, so later fixes do not pull the map away
     * from where the user has panned.
     */
    private boolean isFirstLocation = true;
    /**
     * Set by the map in activate and cleared in deactivate, so fixes are only forwarded to the
     * blue dot while the layer is active.
     */
    private OnLocationChangedListener locationChangedListener;// 定位监听器
    /**
     * Latest device position, taken from the last known location or a successful fix; the locate
     * button recentres on it and does nothing while it is null.
     */
    private LatLng centerMapLatlong;
    /**
     * Passed to the search history screen; stays null until a location with a city arrives.
     */
    private String city;

    private AMap aMap;
    /**
     * Created lazily by updateCircle; while non-null its centre and radius define which officers
     * are selected, and null means nothing is selected.
     */
    private Circle circle;
    private Marker circleMarker;
    /**
     * Officer markers currently on the map, each carrying its CommandSearchPolice as the marker
     * object; cleared and rebuilt on each non-empty officer fetch.
     */
    private List<Marker> markerList = new ArrayList<>();
    /**
     * Vehicle markers, each carrying its MapLatLong as the marker object so a click opens the
     * vehicle dialog.
     */
    private List<Marker> carList = new ArrayList<>();
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private TextView tv_refresh;
    @FieldOption
    private MapView mMapView;



    @FieldOption(required = true)
    private ImageView iv_location;

    private int filterType = FILTER_NONE;
    /**
     * Radius in metres, AMap's unit for circles, reapplied on every updateCircle call and read
     * back through circle.getRadius for selection.
     */
    private double mRadius = 3000;
    /**
     * Zoom level used for the initial zoomTo and for every animated recentre, so each jump lands
     * at the same scale.
     */
    private float mZoom = 13;
    /**
     * Compared with equals against each officer's userName when the name filter is applied; a null
     * value matches no one.
     */
    private String filterName;

    /**
     * API proxies built by HttpFactory; commandService serves both the officer list and the notice
     * request.
     */
    private LocationApi commandService;
    /**
     * Held so a newer request can cancel an older one of the same kind and onDestroy can cancel
     * all pending callbacks.
     */
    private Subscription debounceSubscription;
    private Subscription locationSubscription;
    private Subscription vehicleSubscription;

    @FieldOption
    private View ll_content;
    @FieldOption
    private ShadowView mShadowView;
    @FieldOption(required = true)
    private RelativeLayout ll_line;
    @FieldOption(required = true)
    private RelativeLayout rl_offline;
    @FieldOption(required = true)
    private RelativeLayout rl_online;
    /*要跳转到的位置*/
    private LatLng currentLatLng;
    /*在线的用户*/
    List<CommandSearchPolice> userListOnLine = new ArrayList<>();
    /*离线的用户*/
    List<CommandSearchPolice> userListOffLine = new ArrayList<>();
    @FieldOption
    private TextView tv_online;
    @FieldOption
    private TextView tv_offline;
    @FieldOption
    private ImageView iv_arrow_left;
    @FieldOption
    private ImageView iv_arrow_right;
    /**
     * Replaced by a new popup on every showUserPopup call.
     */
    private TypeSelectPopup popupWindow;
    @FieldOption(required = true)
    private ClearEditText et_search;
    @FieldOption(required = true)
    private ImageView iv_broad;

    private Subscription groupsSubscription;
    private Subscription noticeSubscription;
    private Subscription commandSubscription;
    /**
     * A new dialog is built on every broadcast click so it always shows the names inside the
     * current circle.
     */
    private DistributionBroadDialog distributionBroadDialog;
    private VehicleLocationService vehicleService;

    /**
     * Launches the screen with a plain intent carrying no extras.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, PoliceDistributionActivity.class));
    }

    /**
     * bindViews sets a listener on locationService, so the helper and API proxies must exist
     * before views are bound.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
        commandService = HttpFactory.getInstance(app).create(LocationApi.class);
        vehicleService = HttpFactory.getInstance(app).create(VehicleLocationService.class);
    }

    @Override
    protected void bindViews(View view) {
        // Null locations and non-zero error codes, AMap's failure signal, are ignored entirely,
        // leaving city, centre, markers and circle untouched.
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                Logger.log("Command onReceiveLocation...");
                if (null != location && location.getErrorCode() == 0) {
                    city = location.getCity();
                    centerMapLatlong = new LatLng(location.getLatitude(), location.getLongitude()); // 定位成功的时候修改
                    if (null != locationChangedListener) {
                        // Feeds the fix to the map's blue dot; skipped once deactivate has cleared
                        // the listener.
                        locationChangedListener.onLocationChanged(location);
                    }
                    // 地图加载时使用
                    if (isFirstLocation && null != aMap) {
                        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(centerMapLatlong, mZoom)));
                        isFirstLocation = false;
                    }
                    // 加载警员信息
                    refresh(true);
                    // 更新圈圈
                    updateCircle(centerMapLatlong,LocationHelper.getAddress(location));
                }
            }
        });
        et_search.setHint(mContext.getString(R.string.search));
        // Not focusable, so tapping it shows no keyboard and the click goes to onClick, which
        // opens the search history screen with the current city.
        et_search.setFocusable(false);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The map view must receive the saved state in onCreate before getMap is used in initAMap.
        mMapView.onCreate(savedInstanceState);
        initAMap();
    }

    /**
     * 初始化AMap对象
     */
    private void initAMap() {
        // Guard so controls and listeners are attached only once even if this is called again.
        if (aMap == null) {
            aMap = mMapView.getMap();
            aMap.getUiSettings().setScaleControlsEnabled(false);//设置比例尺
            aMap.getUiSettings().setZoomControlsEnabled(false);// 隐藏+ -
            aMap.moveCamera(CameraUpdateFactory.zoomTo(mZoom));// 默认缩放级别
            aMap.getUiSettings().setMyLocationButtonEnabled(false); // 不显示默认定位到我的位置button
            aMap.setMyLocationStyle(LocationHelper.createLocationStyle());// 设置定位蓝点的Style
            // 设置定位监听
            aMap.setLocationSource(this);
            // 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
            aMap.setMyLocationEnabled(true);
            // Dispatches by the type of the marker's attached object; returning true marks the
            // click as handled, so AMap does not run its default reaction.
            aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (marker.getObject() instanceof CommandSearchPolice) {
                        CommandSearchPolice police = (CommandSearchPolice) marker.getObject();
                        if (police != null) {
                            new PoliceInfoDialog(mContext, police).show();
                        }
                    } else if (marker.getObject() instanceof MapLatLong) {
                        MapLatLong maplatlong = (MapLatLong) marker.getObject();
                        if (maplatlong != null) {
                            new MotorInfoDialog(mContext, maplatlong).show();
                        }
                    }
                    return true;
                }
            });
            this.aMap.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                    // Only a marker whose object is an Integer drags the circle along; officer and
                    // vehicle markers are added with draggable false.
                    if (marker != null && marker.getObject() instanceof Integer) {
                        if (circle != null) {
                            circle.setCenter(marker.getPosition());
                        }
                    }
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                }
            });
            this.aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                }

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {
                    currentLatLng=cameraPosition.target;
                    updateCircle(currentLatLng, null);
                }
            });
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        this.locationChangedListener = onLocationChangedListener;
        if (null != locationService) {
            AMapLocation location = locationService.getLastKnownLocation();
            if (null != location) {
                centerMapLatlong = new LatLng(location.getLatitude(), location.getLongitude());
                city = location.getCity();
                onLocationChangedListener.onLocationChanged(location);
            }
            Logger.log("location Start...");
            locationService.startLocation();
        }
    }

    @Override
    public void deactivate() {
        Logger.log("location stop...");
        locationChangedListener = null;
        locationService.destroy();
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"POLICE_DISTRIBUTION"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("POLICE_DISTRIBUTION".equals(action)) {
            CommandSearchPolice serializable = (CommandSearchPolice) intent.getSerializableExtra("searchInfo");
            if(serializable == null){
                return;
            }
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(serializable.latitude,serializable.longitude), mZoom)));
            updateCircle(new LatLng(serializable.latitude,serializable.longitude), serializable.userName);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_broad:
                if (distributionBroadDialog == null) {
                    distributionBroadDialog=null;
                }
                // The dialog receives the comma-joined names of officers inside the circle, or
                // null when no circle exists yet.
                distributionBroadDialog = new DistributionBroadDialog(mContext,getSelectedUserNames());
                distributionBroadDialog.setListener(new ValueCallback<String>() {
                    @Override
                    public void accept(String s) {
                        // The dialog's string value is not forwarded; the message text comes back
                        // from the opened screen through onActivityResult.
                        PoliceDistributionBroadActivity.start(mContext, REQUEST_BROAD);
                    }
                });
                distributionBroadDialog.show();
                break;
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_location:
                if (null != centerMapLatlong) {
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(centerMapLatlong, mZoom)));
                }
                break;
            case R.id.tv_refresh:
                // Manual refresh always shows the progress dialog.
                refresh(true);
                break;
            case R.id.et_search:    //搜索
                PoliceSearchHistoryActivity.start(mContext, city);
                break;
            // Both the row and its label switch to the online tab: highlight it, dim the offline
            // tab, and open the online officer dropdown.
            case R.id.rl_online://在线
            case R.id.tv_online:
                rl_online.setBackgroundResource(R.drawable.bg_3396fc_left_top_bottom_5);
                rl_offline.setBackgroundResource(R.drawable.bg_white_right_top_bottom_5);
                iv_arrow_left.setVisibility(View.VISIBLE);
                iv_arrow_right.setVisibility(View.INVISIBLE);
                tv_online.setTextColor(getColorCompat(R.color.white));
                tv_offline.setTextColor(getColorCompat(R.color.color_333333));
                showUserPopup(userListOnLine);
                break;
            // Mirror of the online case for the offline tab and the offline officer list.
            case R.id.rl_offline://离线
            case R.id.tv_offline:
                rl_online.setBackgroundResource(R.drawable.bg_white_left_top_bottom_5);
                rl_offline.setBackgroundResource(R.drawable.bg_3396fc_right_top_bottom_5);
                iv_arrow_left.setVisibility(View.INVISIBLE);
                iv_arrow_right.setVisibility(View.VISIBLE);
                tv_online.setTextColor(getColorCompat(R.color.color_333333));
                tv_offline.setTextColor(getColorCompat(R.color.white));
                showUserPopup(userListOffLine);
                break;
            default:
                break;
        }
    }
    /**
     * Builds one "name(phone)" row per non-null officer, using empty text for a missing part, so
     * userName "Li" with a null telNum gives "Li()". An empty list shows the toast and still opens
     * a popup with no rows; the popup width matches ll_line so it lines up under it.
     */
    private void showUserPopup(List<CommandSearchPolice> policeList) {
        if (policeList.size() <= 0) {
            showShortToast("未查到警员信息,请刷新试试");
        }
        List<TypeBean> strList = new ArrayList<TypeBean>();
        for (CommandSearchPolice police : policeList) {
            if (police == null) {
                continue;
            }
            TypeBean bean = new TypeBean();
            String s = new StringBuilder().append(TextUtils.isEmpty(police.userName)?"":police.userName).append("(").append(TextUtils.isEmpty(police.telNum)?"":police.telNum).append(")").toString();
            bean.isShow=false;
            bean.type = s;
            strList.add(bean);
        }
        popupWindow = new TypeSelectPopup(this, strList, ll_line.getWidth());
        popupWindow.showAsDropDown(ll_line);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_BROAD) {
            String broadCotent = data.getStringExtra("broadCotent");
            sendBroadcastNotice(broadCotent);   //发送广播通知
        }
    }

    /**
     * The MapView needs each activity lifecycle call forwarded to keep its rendering in step;
     * resume, pause, save and destroy all follow this pattern.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (null != mMapView) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mMapView) {
            mMapView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != mMapView) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        if (null != debounceSubscription) {
            debounceSubscription.unsubscribe();
        }
        if (null != locationSubscription) {
            locationSubscription.unsubscribe();
        }
        if (null != commandSubscription) {
            commandSubscription.unsubscribe();
        }
        if (null != vehicleSubscription) {
            vehicleSubscription.unsubscribe();
        }
        if (null != noticeSubscription) {
            noticeSubscription.unsubscribe();
        }
        locationService.destroy();
        if (null != mMapView) {
            aMap.clear();
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Starts the officer and vehicle loads back to back; each cancels only its own earlier
     * request.
     */
    private void refresh(boolean progress) {
        if (null != locationSubscription) {
            locationSubscription.unsubscribe();
        }
        loadCommandPolice(progress);
        loadVehicles();
    }

    /**
     * Without network it returns silently and shows nothing. The earlier officer request is
     * cancelled first, so only the latest response redraws markers and counts.
     */
    private void loadCommandPolice(boolean progress) {
        if (!AppUtils.isNetworkAvailable(mContext)) {
            return;
        }
        if (null != commandSubscription) {
            commandSubscription.unsubscribe();
        }
        commandSubscription = commandService.getLocationList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<CommandPolice>>() {
                    @Override
                    public void onStart() {
                        // onStart runs on the subscribing thread before work moves to io, so the
                        // dialog appears right away when progress is requested.
                        if (progress) {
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

                    @Override
                    public void onNext(HttpResult<CommandPolice> result) {
                        handleResult(result);
                    }

                    // Markers are redrawn first; the online and offline lists are replaced only
                    // when the returned list is non-empty, and a code of 0 is taken to mean data
                    // is non-null.
                    private void handleResult(HttpResult<CommandPolice> result) {
                        if (result != null) {
                            if (result.code == 0) {   //请求数据成功
                                updatePoliceMarkers(result.data.userGpsList);   //数据加载成功
                                if (result.data.userGpsList != null && result.data.userGpsList.size()> 0) {
                                    userListOffLine.clear();
                                    userListOnLine.clear();
                                    for (CommandSearchPolice police : result.data.userGpsList) {
                                        // Splits on isline, so the two dropdowns together cover
                                        // every returned officer, offline ones included, even
                                        // though only online ones get markers.
                                        if (police.isline) {    //在线
                                            userListOnLine.add(police);
                                        } else {    //离线
                                            userListOffLine.add(police);
                                        }
                                    }
                                }
                                if (result.data.totalList != null && result.data.totalList.size()> 0) {
                                    // Counts come from the first totalList entry only; with an
                                    // empty or null totalList the labels keep their previous text.
                                    tv_offline.setText("离线数: " + result.data.totalList.get(0).offline);
                                    tv_online.setText("在岗数: " + result.data.totalList.get(0).online);
                                }
                            }
                        }
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Vehicle loading shows no progress dialog and swallows errors, leaving the old car markers in
     * place on failure. The argument 1 is passed to the service unchanged.
     */
    private void loadVehicles() {
        if (!AppUtils.isNetworkAvailable(mContext)) {
            return;
        }
        if (vehicleSubscription != null) {
            vehicleSubscription.unsubscribe();
        }
        vehicleSubscription = vehicleService.getRangeLocation(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<VehicleGps>>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                    }
                    @Override
                    public void onNext(HttpResult<VehicleGps> result) {
                        handleResult(result);
                    }
                    private void handleResult(HttpResult<VehicleGps> result) {
                        if (result != null) {
                            if (result.code == 0) {   //请求数据成功
                                updateCarMarkers(result.data.vehicleGpsList);   //数据加载成功
                            }
                        }
                    }
                });
    }

    /**
     * 警员定位更新完成后的处理
     */
    private void updatePoliceMarkers(List<CommandSearchPolice> polices) {
        if (polices == null || polices.isEmpty()) {
            return;
        }
        for (Iterator<Marker> iter = markerList.iterator(); iter.hasNext(); ) {
            iter.next().remove();
            iter.remove();
        }
        for (CommandSearchPolice police : polices) {
            if (police == null) {
                continue;
            }
            if(!police.isline){
                continue;
            }
            MarkerOptions opt;
            if (police.isline) {
                opt = new MarkerOptions().icon(BitmapDescriptorFactory.fromView(this.createMarkerView(mContext, police.userName, R.mipmap.ic_police_online))).draggable(false);
            } else {
                opt = new MarkerOptions().icon(BitmapDescriptorFactory.fromView(this.createMarkerView(mContext, police.userName, R.mipmap.ic_police_offline))).draggable(false);
            }
            opt.position(new LatLng(police.latitude, police.longitude));
            Marker marker = aMap.addMarker(opt);
            // Attaching the bean links the marker back to its officer for the click dialog, the
            // filter and the circle selection.
            marker.setObject(police);
            markerList.add(marker);
        }
    }

    /**
     * Inflates the title-and-icon layout without a parent; BitmapDescriptorFactory.fromView then
     * renders it into the marker bitmap, so later changes to this view do not reach the map.
     */
    public static View createMarkerView(Context context, String title, int icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_marker_title, null);
        TextView tv_title = ((TextView) view.findViewById(R.id.tv_title));
        ImageView iv_icon = ((ImageView) view.findViewById(R.id.iv_icon));
        tv_title.setText(title);
        iv_icon.setImageResource(icon);
        return view;
    }

    /**
     * 车辆定位更新完成后的处理
     */
    private void updateCarMarkers(List<MapLatLong> cars) {
        if (cars == null || cars.isEmpty()) {
            return;
        }
        for (Iterator<Marker> iter = carList.iterator(); iter.hasNext(); ) {
            iter.next().remove();
            iter.remove();
        }

        for (MapLatLong car : cars) {
            LatLng latLng = new LatLng(car.latitude, car.longitude);
            MarkerOptions opt;
            opt = new MarkerOptions().icon(BitmapDescriptorFactory.fromView(PoliceDistributionActivity.this.createMarkerView(mContext, car.plateNo, R.drawable.map_car_point))).draggable(false);
            opt.position(latLng);
            Marker marker = aMap.addMarker(opt);
            marker.setObject(car);
            carList.add(marker);
        }
    }


    /**
     * Does nothing when the shadow view is not part of the layout.
     */
    public void setShadowVisible(boolean visible) {
        if (null == mShadowView) {
            return;
        }
        if (visible) {
            mShadowView.show();
        } else {
            mShadowView.hide();
        }
    }


    /**
     * FILTER_DISTANCE enables broadcasting and returns every name-matched marker to type 0.
     * FILTER_NAME disables broadcasting, drops the circle and marks matches: with filterName
     * "Wang", an unmarked "Wang" marker becomes TYPE_NAMEGROUP, while a marked "Zhao" marker goes
     * back to 0. Both branches set the same icon resource.
     */
    private void applyFilter() {
        switch (filterType) {
            case FILTER_NONE:
                break;
            case FILTER_DISTANCE:
                iv_broad.setEnabled(true);

                for (Marker marker : markerList) {
                    if (!(marker.getObject() instanceof CommandSearchPolice)) {
                        continue;
                    }
                    CommandSearchPolice police = (CommandSearchPolice) marker.getObject();
                    if (police == null || police.type != TYPE_NAMEGROUP) {
                        continue;
                    }
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_police_point));
                    police.type = 0;
                }
                break;
            case FILTER_NAME:
                iv_broad.setEnabled(false);
                // The circle is removed only when circleMarker is also set; with circle alone it
                // stays on the map.
                if (circle != null && circleMarker != null) {
                    circle.remove();
                    circleMarker.remove();
                    circle = null;
                    circleMarker = null;
                }
                for (Marker marker : markerList) {
                    if (!(marker.getObject() instanceof CommandSearchPolice)) {
                        continue;
                    }
                    CommandSearchPolice police = (CommandSearchPolice) marker.getObject();
                    if (police == null) {
                        continue;
                    }
                    boolean filter = police.userName != null && police.userName.equals(filterName);
                    if (police.type == TYPE_NAMEGROUP) {
                        if (!filter) {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_police_point));
                            police.type = 0;
                        }
                        continue;
                    }
                    if (filter) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_police_point));
                        police.type = TYPE_NAMEGROUP;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null centre is ignored. An existing circle is moved and its radius reset to mRadius;
     * otherwise a new one is created with the transparent fill and stroke colours.
     */
    private void updateCircle(LatLng center,String address) {
        if (center == null){
            return;
        }
        if (circle != null) {
            circle.setCenter(center);
            circle.setRadius(mRadius);
        } else {
            CircleOptions options = new CircleOptions()
                    .center(center).fillColor(getResources().getColor(R.color.transparent_00))
                    .strokeColor(getResources().getColor(R.color.transparent))
                    .radius(mRadius);
            circle = aMap.addCircle(options);
        }
    }

    /**
     * Targets the ids of officers inside the circle; null (no circle) or an empty string (nobody
     * inside) shows a toast and sends nothing. An earlier pending notice is cancelled before the
     * new one starts.
     */
    private void sendBroadcastNotice(String msg) {
        String selectIds = getSelectedUserIds();
        Logger.log("发送通知 " + selectIds);
        if (TextUtils.isEmpty(selectIds)) {
            showShortToastRes(R.string.radiusHasNone);
            return;
        }
        if (null != noticeSubscription) {
            noticeSubscription.unsubscribe();
        }
        noticeSubscription = commandService.sendNotice(selectIds, 1, msg)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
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
                        dismissProgressDialog();
                        showShortToastRes(R.string.radiusSendError);
                    }

                    @Override
                    public void onNext(HttpResult<String> result) {
                        handleResult(result);
                    }

                    // On success the circle and the broadcast button are cleared only when
                    // circleMarker is also set; a non-zero code shows the server's message
                    // instead.
                    private void handleResult(HttpResult<String> result) {
                        if (result != null) {
                            dismissProgressDialog();
                            if (result.code == 0) {
                                showShortToastRes(R.string.radiusSendSuccess);
                                if (null != circle && null != circleMarker) {
                                    circle.remove();
                                    circle = null;
                                    circleMarker.remove();
                                    circleMarker = null;
                                    iv_broad.setEnabled(false);
                                }
                            } else {
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }

    /**
     * Joins the userId of every officer marker within the circle's radius of its centre, with
     * commas only between entries. With radius 3000 and markers at 500, 2900 and 3200 from the
     * centre, the first two are joined as "id1,id2". Returns an empty string when no one is inside
     * and null when there is no circle.
     */
    private String getSelectedUserIds() {
        if (circle != null) {
            double radius = circle.getRadius();
            LatLng center = circle.getCenter();
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (Marker marker : markerList) {
                if (!(marker.getObject() instanceof CommandSearchPolice)) {
                    continue;
                }
                CommandSearchPolice police = (CommandSearchPolice) marker.getObject();
                if (police == null) {
                    continue;
                }
                if (DistanceUtil.distance(marker.getPosition(), center) <= radius) {
                    if (!first) {
                        builder.append(",");
                    } else {
                        first = false;
                    }
                    builder.append(police.userId);
                }
            }
            return builder.toString();
        }
        return null;
    }

    /**
     * 获取选中用户名称
     */
    private String getSelectedUserNames() {
        if (circle != null) {
            double radius = circle.getRadius();
            LatLng center = circle.getCenter();
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (Marker marker : markerList) {
                if (!(marker.getObject() instanceof CommandSearchPolice)) {
                    continue;
                }
                CommandSearchPolice police = (CommandSearchPolice) marker.getObject();
                if (police == null) {
                    continue;
                }
                if (DistanceUtil.distance(marker.getPosition(), center) <= radius) {
                    if (!first) {
                        builder.append(",");
                    } else {
                        first = false;
                    }
                    builder.append(police.userName);
                }
            }
            return builder.toString();
        }
        return null;
    }

}
