/*
 * Shows an AMap 2D map centred on the device, and keeps redrawing markers for police officers and
 * vehicles near the map's camera centre. Officers can be highlighted by name or group, or a search
 * circle can be placed so that a notice goes to the officers inside it. initData creates the
 * location helper and HTTP services, bindViews installs the location listener, and initAfterViews
 * builds the map, which registers the activity as LocationSource so the map's activate call starts
 * locating. Location fixes and debounced camera stops both call refreshData, which fetches at once
 * and restarts a 10-second polling timer; requests are skipped until a camera stop has set
 * currentLatLng. The filter fields are shared between applyFilter, which restyles existing
 * markers, and showPolice, which styles fresh ones; circle and circleMarker are shared by the
 * search, drag and notice code.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.help.Tip;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.CommandGroup;
import com.tornerel.trafficpolice.bean.CommandPolice;
import com.tornerel.trafficpolice.bean.CommandSearchPolice;
import com.tornerel.trafficpolice.bean.MapLatLong;
import com.tornerel.trafficpolice.bean.VehicleGps;
import com.tornerel.trafficpolice.dialog.CommandBroadDialog;
import com.tornerel.trafficpolice.dialog.CommandGroupDialog;
import com.tornerel.trafficpolice.dialog.CommandPersonDialog;
import com.tornerel.trafficpolice.dialog.MotorInfoDialog;
import com.tornerel.trafficpolice.dialog.PoliceInfoDialog;
import com.tornerel.trafficpolice.dialog.ValueCallback;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.ShadowView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Action1;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 指挥地图：显示附近警员、车辆并按条件筛选
 */
@PageConfig(priority = R.layout.activity_command)
public class CommandActivity extends BaseToolbarActivity implements LocationSource {
    /**
     * Request code for MapSearchActivity; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int REQUEST_SEARCH = 1;
    /**
     * Polling period in milliseconds (10 s) for Observable.interval in refreshData. The first tick
     * only comes after one full period, so refreshData also fetches directly.
     */
    private static final int INTERVAL_TIME = 10 * 1000;

    /**
     * The fields marked required are exactly the view ids that onClick switches on.
     */
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View iv_person;
    @FieldOption(required = true)
    private View iv_group;
    @FieldOption
    private View ll_content;
    @FieldOption(required = true)
    private View iv_distance;
    @FieldOption(required = true)
    private View iv_broad;
    /**
     * The map view must receive onCreate, onResume, onPause, onSaveInstanceState and onDestroy;
     * the lifecycle overrides below forward each one.
     */
    @FieldOption
    private MapView mMapView;
    @FieldOption
    private ShadowView mShadowView;

    /**
     * Built once in initMap and null before initAfterViews runs.
     */
    private AMap aMap;
    /**
     * Created with the once-client option in initData; started in activate and destroyed in both
     * deactivate and onDestroy.
     */
    private LocationHelper locationService;
    private LocationApi commandService;
    private VehicleLocationService vehicleService;
    /**
     * Keeps the debounced camera-stop stream alive until onDestroy.
     */
    private Subscription debounceSubscription;
    /**
     * Polling timer; refreshData unsubscribes the old one before storing a new one, so at most one
     * timer runs.
     */
    private Subscription locationSubscription;
    /**
     * Lets only the first successful fix animate the camera.
     */
    private boolean isFirstLocation = true;
    /**
     * Supplied by the map in activate and cleared in deactivate; while null, fixes no longer move
     * the map's location dot.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;
    /**
     * Last device position, from a fix or the last known location; the iv_menu button recentres
     * the camera here.
     */
    private LatLng centerMapLatlong;
    /**
     * Police markers, each carrying its CommandSearchPolice as marker object. showPolice rebuilds
     * the list whole; applyFilter and buildUserIds read it.
     */
    private List<Marker> markerList = new ArrayList<>();
    /**
     * Vehicle markers carrying MapLatLong objects, rebuilt whole by showCars.
     */
    private List<Marker> carList = new ArrayList<>();
    /**
     * Camera target after a debounced stop, used as the query centre for both requests; null until
     * the first camera stop.
     */
    private LatLng currentLatLng;

    /**
     * One subscription per request kind, so a new request of a kind cancels the one still pending.
     */
    private Subscription groupsSubscription;
    private Subscription commandSubscription;
    private Subscription vehicleSubscription;
    /**
     * City from the latest fix or last known location, handed to MapSearchActivity.
     */
    private String city;

    /**
     * Dialogs are created on first use and then reused for later taps.
     */
    private CommandGroupDialog groupDialog;
    private CommandPersonDialog personDialog;
    private CommandBroadDialog broadDialog;

    public static void start(Context context) {
        Intent intent = new Intent(context, CommandActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The location helper and both API services must exist before bindViews and activate use
        // them.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
        commandService = HttpFactory.getInstance(app).create(LocationApi.class);
        vehicleService = HttpFactory.getInstance(app).create(VehicleLocationService.class);
    }

    @Override
    protected void bindViews(View contentView) {
        // On each successful fix: store city and position, move the map's dot, centre the camera
        // on the first fix, then refresh data.
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                Logger.log("Command onReceiveLocation...");
                // An error code of 0 marks a successful AMap fix; failed fixes change nothing.
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    city = aMapLocation.getCity();
                    centerMapLatlong = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    if (locationChangedListener != null) {
                        locationChangedListener.onLocationChanged(aMapLocation);
                    }
                    // Only the first fix animates to zoom 16, so later fixes do not pull the
                    // camera away from where the user has panned.
                    if (isFirstLocation && aMap != null) {
                        aMap.animateCamera(CameraUpdateFactory
                                .newCameraPosition(CameraPosition.fromLatLngZoom(centerMapLatlong, 16f)));
                        isFirstLocation = false;
                    }
                    // Every successful fix restarts the polling timer and requests again. The
                    // requests return early until a camera stop has set currentLatLng.
                    refreshData();
                }
            }
        });
        // Broadcasting stays disabled until a range search switches to FILTER_DISTANCE, which
        // enables it.
        iv_broad.setEnabled(false);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        iv_menu.setImageResource(R.drawable.command_back);
        tv_title.setText(R.string.mainCommand);
        // The map view needs onCreate before initMap calls getMap on it.
        mMapView.onCreate(savedInstanceState);
        initMap();
    }

    private void initMap() {
        if (aMap == null) {
            aMap = mMapView.getMap();
            aMap.getUiSettings().setScaleControlsEnabled(false);
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(16f));
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            aMap.setMyLocationStyle(LocationHelper.createLocationStyle());
            // Registering this activity as LocationSource and then enabling my-location makes the
            // map call activate, which starts the location helper.
            aMap.setLocationSource(this);
            aMap.setMyLocationEnabled(true);
            // The marker object's type picks the dialog: officers open PoliceInfoDialog and
            // vehicles open MotorInfoDialog. The search-circle marker carries an Integer and opens
            // nothing. Returning true stops the map's default handling of the click.
            aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (marker.getObject() instanceof CommandSearchPolice) {
                        CommandSearchPolice policeLnfo = (CommandSearchPolice) marker.getObject();
                        if (policeLnfo != null) {
                            new PoliceInfoDialog(mContext, policeLnfo).show();
                        }
                    } else if (marker.getObject() instanceof MapLatLong) {
                        MapLatLong vehicleInfo = (MapLatLong) marker.getObject();
                        if (vehicleInfo != null) {
                            new MotorInfoDialog(mContext, vehicleInfo).show();
                        }
                    }
                    return true;
                }
            });
            // Only the search-circle marker is draggable and tagged with an Integer. While it is
            // dragged the circle follows it, so buildUserIds measures from the dragged centre.
            aMap.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                    if (marker != null && marker.getObject() instanceof Integer && circle != null) {
                        circle.setCenter(marker.getPosition());
                    }
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                }
            });
            // Camera-finish events are wrapped in an Observable and debounced for 1000 ms on the
            // main thread, so only the last stop in a burst triggers a refresh. Example: stops at
            // 0, 400 and 900 ms emit once, at about 1900 ms, with the 900 ms position.
            debounceSubscription = Observable
                    .create(new Observable.OnSubscribe<CameraPosition>() {
                        @Override
                        public void call(Subscriber<? super CameraPosition> subscriber) {
                            subscribeCameraChange(subscriber);
                        }

                        public void subscribeCameraChange(final Subscriber<? super CameraPosition> subscriber) {
                            aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                                @Override
                                public void onCameraChange(CameraPosition cameraPosition) {
                                }

                                @Override
                                public void onCameraChangeFinish(CameraPosition cameraPosition) {
                                    // Once the subscription is cancelled in onDestroy, later
                                    // camera stops are not pushed downstream.
                                    if (!subscriber.isUnsubscribed()) {
                                        subscriber.onNext(cameraPosition);
                                    }
                                }
                            });
                        }
                    })
                    .debounce(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<CameraPosition>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(CameraPosition cameraPosition) {
                            handleCamera(cameraPosition);
                        }

                        public void handleCamera(CameraPosition cameraPosition) {
                            if (cameraPosition != null && cameraPosition.target != null) {
                                // This is the only place currentLatLng is set, so the police and
                                // vehicle queries always follow the settled camera centre, not the
                                // device position.
                                currentLatLng = cameraPosition.target;
                                refreshData();
                            }
                        }
                    });
        }
    }

    /**
     * Seeds centerMapLatlong, city and the map's dot from the last known location before starting
     * location updates, so the dot can show before the first fix. It neither moves the camera nor
     * refreshes data.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        this.locationChangedListener = onLocationChangedListener;
        if (locationService != null) {
            AMapLocation location = locationService.getLastKnownLocation();
            if (location != null) {
                centerMapLatlong = new LatLng(location.getLatitude(), location.getLongitude());
                city = location.getCity();
                onLocationChangedListener.onLocationChanged(location);
            }
            Logger.log("location Start...");
            locationService.startLocation();
        }
    }

    /**
     * Clears the map's listener so later fixes stop reaching it, then destroys the location
     * helper.
     */
    @Override
    public void deactivate() {
        Logger.log("location stop...");
        locationChangedListener = null;
        locationService.destroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回
            case R.id.iv_return:
                finish();
                break;
            // 定位
            case R.id.iv_menu:
                // Before any position is known this does nothing.
                if (centerMapLatlong != null) {
                    aMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(CameraPosition.fromLatLngZoom(centerMapLatlong, 16f)));
                }
                break;
            // 个人浮动框
            case R.id.iv_person:
                // Submitting a name in the person dialog switches to FILTER_NAME and restyles the
                // current markers.
                if (personDialog == null) {
                    personDialog = new CommandPersonDialog(mContext);
                    personDialog.setListener(new ValueCallback<String>() {
                        @Override
                        public void accept(String value) {
                            filterType = FILTER_NAME;
                            filterName = value;
                            applyFilter();
                        }
                    });
                }
                personDialog.show();
                break;
            // 群组
            case R.id.iv_group:
                // Groups are fetched only until a dialog exists. If the load fails or returns no
                // groups, groupDialog stays null and the next tap fetches again.
                if (groupDialog == null) {
                    loadGroups();
                } else {
                    groupDialog.showPopup();
                }
                break;
            // 范围搜索
            case R.id.iv_distance:
                // Opens the range search with the current city; its result is handled in
                // onActivityResult.
                MapSearchActivity.start(mContext, city, REQUEST_SEARCH);
                break;
            // 发送通报
            case R.id.iv_broad:
                // The broadcast dialog hands the typed text to sendNotice.
                if (broadDialog == null) {
                    broadDialog = new CommandBroadDialog(mContext);
                    broadDialog.setListener(new ValueCallback<String>() {
                        @Override
                        public void accept(String broad) {
                            sendNotice(broad);
                        }
                    });
                }
                broadDialog.show();
                break;
        }
    }

    /**
     * Expects a "tip" and a "radius" extra; the radius falls back to 1000 when absent. With a tip,
     * the filter switches to FILTER_DISTANCE even when the tip has no point and showSearchCircle
     * draws nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || requestCode != REQUEST_SEARCH) {
            return;
        }
        Tip tip = data.getParcelableExtra("tip");
        int radius = data.getIntExtra("radius", 1000);
        if (tip == null) {
            return;
        }
        showSearchCircle(tip, radius);
        filterType = FILTER_DISTANCE;
        applyFilter();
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

    /**
     * All six request and stream subscriptions are cancelled first, so no callback touches the map
     * after it is destroyed. The map view is destroyed just before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (debounceSubscription != null) {
            debounceSubscription.unsubscribe();
        }
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }
        if (commandSubscription != null) {
            commandSubscription.unsubscribe();
        }
        if (vehicleSubscription != null) {
            vehicleSubscription.unsubscribe();
        }
        if (groupsSubscription != null) {
            groupsSubscription.unsubscribe();
        }
        if (noticeSubscription != null) {
            noticeSubscription.unsubscribe();
        }
        // The location helper is destroyed here too, covering the case where the map never called
        // deactivate.
        locationService.destroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Restarts polling and fetches immediately. Example: called at t=0 fetches at 0 s, 10 s, 20 s
     * and so on; another call at 4 s resets the schedule to 4 s, 14 s, and so on.
     */
    private void refreshData() {
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }
        locationSubscription = Observable.interval(INTERVAL_TIME, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long value) {
                        onTick(value);
                    }

                    public void onTick(Long value) {
                        requestCommandPolice();
                        requestVehicles();
                    }
                });

        requestCommandPolice();
        requestVehicles();
    }

    /**
     * Skipped without a network or before the first camera stop; otherwise it replaces any pending
     * police request.
     */
    private void requestCommandPolice() {
        if (!AppUtils.isNetworkAvailable(mContext) || currentLatLng == null) {
            return;
        }
        if (commandSubscription != null) {
            commandSubscription.unsubscribe();
        }
        // Longitude is passed before latitude; the 5 is passed unchanged.
        commandSubscription = commandService
                .getCommandPoliceInRange(currentLatLng.longitude, currentLatLng.latitude, 5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<CommandPolice>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(HttpResult<CommandPolice> commandPoliceHttpResult) {
                        handleCommandPolice(commandPoliceHttpResult);
                    }

                    public void handleCommandPolice(HttpResult<CommandPolice> commandPoliceHttpResult) {
                        // Only a result with code 0 redraws markers; errors and other codes keep
                        // the markers already drawn.
                        if (commandPoliceHttpResult != null && commandPoliceHttpResult.code == 0) {
                            showPolice(commandPoliceHttpResult.data.userGpsList);
                        }
                    }
                });
    }

    /**
     * Same guards and replacement rule as the police request, but it fetches vehicles and draws
     * them through showCars.
     */
    private void requestVehicles() {
        if (!AppUtils.isNetworkAvailable(mContext) || currentLatLng == null) {
            return;
        }
        if (vehicleSubscription != null) {
            vehicleSubscription.unsubscribe();
        }
        vehicleSubscription = vehicleService
                .getRangeLocation(currentLatLng.longitude, currentLatLng.latitude, 5, 1)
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
                    public void onNext(HttpResult<VehicleGps> vehicleGpsHttpResult) {
                        handleVehicles(vehicleGpsHttpResult);
                    }

                    public void handleVehicles(HttpResult<VehicleGps> vehicleGpsHttpResult) {
                        if (vehicleGpsHttpResult != null && vehicleGpsHttpResult.code == 0) {
                            showCars(vehicleGpsHttpResult.data.vehicleGpsList);
                        }
                    }
                });
    }

    /**
     * Loads groups behind a progress dialog; onStart shows it when subscribing, and completion or
     * error hides it.
     */
    private void loadGroups() {
        if (groupsSubscription != null) {
            groupsSubscription.unsubscribe();
        }
        groupsSubscription = commandService.getGroupList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommandGroup>>>() {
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
                    }

                    @Override
                    public void onNext(HttpResult<List<CommandGroup>> listHttpResult) {
                        handleGroups(listHttpResult);
                    }

                    // On code 0 with a non-empty list, builds the group dialog once and shows it.
                    // Choosing a group switches to FILTER_GROUP.
                    public void handleGroups(HttpResult<List<CommandGroup>> listHttpResult) {
                        if (listHttpResult != null && listHttpResult.code == 0) {
                            dismissProgressDialog();
                            // The list is cast to ArrayList because CommandGroupDialog is built
                            // from that type.
                            ArrayList<CommandGroup> groupList = (ArrayList<CommandGroup>) listHttpResult.data;
                            if (groupList == null || groupList.isEmpty()) {
                                showShortToast("暂无分组");
                                return;
                            }
                            groupDialog = new CommandGroupDialog(CommandActivity.this, groupList);
                            groupDialog.setListener(new ValueCallback<CommandGroup>() {
                                @Override
                                public void accept(CommandGroup value) {
                                    filterType = FILTER_GROUP;
                                    filterGroup = value;
                                    applyFilter();
                                }
                            });
                            groupDialog.showPopup();
                        }
                    }
                });
    }

    // 被姓名或分组筛选选中的警员标记类型
    private static final int TYPE_NAMEGROUP = 4;
    /**
     * filterType holds exactly one of these modes. FILTER_NONE lasts until the first selection,
     * and showPolice treats NONE and DISTANCE alike, with plain icons. TYPE_NAMEGROUP is written
     * into CommandSearchPolice.type to mark an officer's marker as highlighted.
     */
    private static final int FILTER_NONE = 0;
    private static final int FILTER_NAME = 1;
    private static final int FILTER_GROUP = 2;
    private static final int FILTER_DISTANCE = 3;
    /**
     * Criteria for the name and group modes; filterGroup is cleared when switching to name mode.
     */
    private String filterName;
    private CommandGroup filterGroup;
    private int filterType = FILTER_NONE;

    /**
     * Restyles the markers already on the map for the new filter mode without fetching again. An
     * icon changes only when an officer's highlight state flips, and police.type records that
     * state.
     */
    private void applyFilter() {
        switch (filterType) {
            case FILTER_NAME:
                // Exactly one of the three filter buttons is shown as selected, and broadcasting
                // is allowed only in distance mode.
                iv_person.setSelected(true);
                iv_group.setSelected(false);
                iv_distance.setSelected(false);
                iv_broad.setEnabled(false);
                filterGroup = null;
                // Name and group filters do not use the search circle, so an existing circle and
                // its marker are removed together.
                if (circle != null && circleMarker != null) {
                    circle.remove();
                    circleMarker.remove();
                    circle = null;
                    circleMarker = null;
                }
                for (Marker targetMarker : markerList) {
                    if (!(targetMarker.getObject() instanceof CommandSearchPolice)) {
                        continue;
                    }
                    CommandSearchPolice police = (CommandSearchPolice) targetMarker.getObject();
                    if (police == null) {
                        continue;
                    }
                    // Exact, case-sensitive match; a null filterName or null userName selects
                    // nobody.
                    boolean shouldSelect = police.userName != null && police.userName.equals(filterName);
                    // Example: a highlighted officer who no longer matches gets the plain icon and
                    // type 0; a matching officer not yet highlighted gets the selected icon; every
                    // other marker is left as it is.
                    if (police.type == TYPE_NAMEGROUP) {
                        if (!shouldSelect) {
                            targetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_police_point));
                            police.type = 0;
                        }
                    } else if (shouldSelect) {
                        targetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_police_point_s));
                        police.type = TYPE_NAMEGROUP;
                    }
                }
                break;
            case FILTER_GROUP:
                iv_person.setSelected(false);
                iv_group.setSelected(true);
                iv_distance.setSelected(false);
                iv_broad.setEnabled(false);
                if (circle != null && circleMarker != null) {
                    circle.remove();
                    circleMarker.remove();
                    circle = null;
                    circleMarker = null;
                }
                for (Marker targetMarker : markerList) {
                    if (!(targetMarker.getObject() instanceof CommandSearchPolice)) {
                        continue;
                    }
                    CommandSearchPolice police = (CommandSearchPolice) targetMarker.getObject();
                    if (police == null) {
                        continue;
                    }
                    // Selection needs a chosen group, a non-null groupIds on the officer, and
                    // contains() accepting the group id.
                    boolean shouldSelect = filterGroup != null && police.groupIds != null && police.contains(filterGroup.id);
                    if (police.type == TYPE_NAMEGROUP) {
                        if (!shouldSelect) {
                            targetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_police_point));
                            police.type = 0;
                        }
                    } else if (shouldSelect) {
                        targetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_police_point_s));
                        police.type = TYPE_NAMEGROUP;
                    }
                }
                break;
            // Distance mode clears every name or group highlight and enables broadcasting. The
            // circle stays, and it is what buildUserIds measures against.
            case FILTER_DISTANCE:
                iv_person.setSelected(false);
                iv_group.setSelected(false);
                iv_distance.setSelected(true);
                iv_broad.setEnabled(true);
                for (Marker targetMarker : markerList) {
                    if (!(targetMarker.getObject() instanceof CommandSearchPolice)) {
                        continue;
                    }
                    CommandSearchPolice police = (CommandSearchPolice) targetMarker.getObject();
                    if (police == null) {
                        continue;
                    }
                    if (police.type == TYPE_NAMEGROUP) {
                        targetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_police_point));
                        police.type = 0;
                    }
                }
                break;
        }
    }

    /**
     * Removes every police marker and redraws from the new list, choosing icons from the current
     * filter so highlights survive each polling refresh. A null or empty list simply leaves the
     * map without officers.
     */
    private void showPolice(List<CommandSearchPolice> policeInfoList) {
        for (Marker m : markerList) {
            m.remove();
        }
        markerList.clear();
        if (policeInfoList == null || policeInfoList.isEmpty()) {
            return;
        }
        for (CommandSearchPolice targetInfo : policeInfoList) {
            if (targetInfo == null) {
                continue;
            }
            BitmapDescriptor bitmap;
            switch (filterType) {
                case FILTER_NAME:
                    if (filterName != null && filterName.equals(targetInfo.userName)) {
                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_police_point_s);
                        targetInfo.type = TYPE_NAMEGROUP;
                    } else {
                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_police_point);
                    }
                    break;
                case FILTER_GROUP:
                    if (filterGroup != null && targetInfo.groupIds != null && targetInfo.contains(filterGroup.id)) {
                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_police_point_s);
                        targetInfo.type = TYPE_NAMEGROUP;
                    } else {
                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_police_point);
                    }
                    break;
                default:
                    bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_police_point);
                    break;
            }
            // LatLng takes latitude first, the reverse of the request parameters.
            LatLng latLng = new LatLng(targetInfo.latitude, targetInfo.longitude);
            MarkerOptions options = new MarkerOptions().position(latLng).icon(bitmap);
            Marker marker = aMap.addMarker(options);
            // The attached object links the marker back to its officer for the click dialog,
            // applyFilter and buildUserIds.
            marker.setObject(targetInfo);
            markerList.add(marker);
        }
    }

    /**
     * Vehicle markers are replaced wholesale the same way, always with the car icon and the
     * MapLatLong attached for the click dialog.
     */
    private void showCars(List<MapLatLong> targetInfoList) {
        for (Marker m : carList) {
            m.remove();
        }
        carList.clear();
        if (targetInfoList == null || targetInfoList.isEmpty()) {
            return;
        }
        for (MapLatLong targetInfo : targetInfoList) {
            LatLng latLng = new LatLng(targetInfo.latitude, targetInfo.longitude);
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_car_point);
            MarkerOptions options = new MarkerOptions().position(latLng).icon(bitmap);
            Marker marker = aMap.addMarker(options);
            marker.setObject(targetInfo);
            carList.add(marker);
        }
    }

    /**
     * Does nothing when the layout has no shadow view.
     */
    public void setShadowVisible(boolean visible) {
        if (mShadowView == null) {
            return;
        }
        if (visible) {
            mShadowView.show();
        } else {
            mShadowView.hide();
        }
    }

    /**
     * The circle and its marker are created, moved and removed together, and code acts on them
     * only when both are non-null.
     */
    private Marker circleMarker;
    private Circle circle;

    /**
     * Reuses an existing circle by moving its centre, radius and marker, or else creates both. The
     * marker is draggable and tagged with Integer 0, which the click and drag listeners use to
     * tell it apart from officers and vehicles.
     */
    private void showSearchCircle(Tip tip, int radius) {
        if (tip.getPoint() == null) {
            return;
        }
        LatLng latLng = new LatLng(tip.getPoint().getLatitude(), tip.getPoint().getLongitude());
        if (circle != null && circleMarker != null) {
            circle.setCenter(latLng);
            circle.setRadius(radius);
            circleMarker.setPosition(latLng);
        } else {
            CircleOptions options = new CircleOptions().center(latLng)
                    .fillColor(getResources().getColor(R.color.transparent_25))
                    .strokeColor(getResources().getColor(R.color.transparent))
                    .radius(radius);
            circle = aMap.addCircle(options);

            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.command_location);
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(bitmap).draggable(true);
            circleMarker = aMap.addMarker(markerOptions);
            circleMarker.setObject(new Integer(0));
        }
    }

    private Subscription noticeSubscription;

    /**
     * Sends the notice to the officers inside the circle; with no circle or nobody inside, it
     * shows a toast and sends nothing.
     */
    private void sendNotice(String noticeText) {
        String userIds = buildUserIds();
        Logger.log("发送通知 " + userIds);
        if (TextUtils.isEmpty(userIds)) {
            showShortToastRes(R.string.radiusHasNone);
            return;
        }
        if (noticeSubscription != null) {
            noticeSubscription.unsubscribe();
        }
        // A new notice cancels any pending one; the 1 is passed unchanged.
        noticeSubscription = commandService.sendNotice(userIds, 1, noticeText)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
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
                    public void onNext(HttpResult<String> stringHttpResult) {
                        handleNotice(stringHttpResult);
                    }

                    // On code 0, removes the circle and resets the distance and broadcast buttons,
                    // so another notice needs a new range search. On any other code, the server's
                    // message is shown.
                    public void handleNotice(HttpResult<String> stringHttpResult) {
                        if (stringHttpResult == null) {
                            return;
                        }
                        dismissProgressDialog();
                        if (stringHttpResult.code == 0) {
                            showShortToastRes(R.string.radiusSendSuccess);
                            if (circle != null && circleMarker != null) {
                                circle.remove();
                                circle = null;
                                circleMarker.remove();
                                circleMarker = null;
                                iv_broad.setEnabled(false);
                                iv_distance.setSelected(false);
                            }
                        } else {
                            showShortToast(stringHttpResult.msg);
                        }
                    }
                });
    }

    /**
     * Joins the userIds of police markers within the circle's radius of its centre, measured with
     * DistanceUtil.distance from the markers drawn by the latest refresh. Example: radius 1000
     * with officers 7 at 300 and 9 at 1200 gives "7"; both within gives "7,9". With no circle it
     * returns null.
     */
    private String buildUserIds() {
        if (circle == null) {
            return null;
        }
        double radius = circle.getRadius();
        LatLng center = circle.getCenter();
        StringBuilder ids = new StringBuilder();
        boolean isFirst = true;
        for (Marker targetMarker : markerList) {
            if (!(targetMarker.getObject() instanceof CommandSearchPolice)) {
                continue;
            }
            CommandSearchPolice police = (CommandSearchPolice) targetMarker.getObject();
            if (police == null) {
                continue;
            }
            if (DistanceUtil.distance(targetMarker.getPosition(), center) <= radius) {
                // The separator goes before every id except the first, so the string never starts
                // or ends with a comma.
                if (isFirst) {
                    isFirst = false;
                } else {
                    ids.append(",");
                }
                ids.append(police.userId);
            }
        }
        return ids.toString();
    }
}
