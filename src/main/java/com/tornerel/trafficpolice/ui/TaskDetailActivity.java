/*
 * Shows one task passed in the launch intent: its title, one row per show entry, and a 2D map. A
 * row shows plain text, a formatted date, or people tags that can be tapped to call. The activity
 * is the map's LocationSource. Enabling my-location makes the map call activate, which replays the
 * last known fix and starts LocationHelper. Fixes go to the map, and the first one moves the
 * camera only when the task has no coordinates of its own. When the task has coordinates, a marker
 * sits there and the menu button recenters on it.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.LocationHelper;
import app.util.DateUtils;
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
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.ActionTaskList;
import com.tornerel.trafficpolice.dialog.CallPhoneDialog;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.List;

@PageConfig(priority = R.layout.activity_taskdetail)
public class TaskDetailActivity extends BaseToolbarActivity implements LocationSource {

    // 标题返回
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private MapView mMapView;
    @FieldOption
    private LinearLayout ll_content;
    @FieldOption
    private TextView tv_task_title;

    /**
     * Taken from mMapView in initMap. initAfterViews calls initMap before it adds the task marker.
     */
    private AMap aMap;
    /**
     * Only the first successful fix moves the camera, so later fixes do not pull the view away
     * while the user pans.
     */
    private boolean isFirstLocation = true;
    private LocationHelper locationService;
    /**
     * Set by activate and cleared by deactivate. Fixes that arrive while it is null are not
     * forwarded to the map.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;
    private ActionTaskList task;
    /**
     * True only when both latitude and longitude are non-null. It blocks the automatic move to the
     * user's fix and enables the menu recenter.
     */
    private boolean hasPoint;

    /**
     * A null task is ignored, so an activity started here always has a task to read.
     */
    public static void start(Context context, ActionTaskList task) {
        if (task == null) return;
        Intent intent = new Intent(context, TaskDetailActivity.class);
        intent.putExtra("task", task);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Not null-checked. initAfterViews reads fields of the task right away, and start is what
        // keeps it non-null.
        task = (ActionTaskList) getIntent().getSerializableExtra("task");
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());

    }

    /**
     * Registers the fix handler on locationService, which initData created, so initData must run
     * first.
     */
    @Override
    protected void bindViews(View mainView) {
        // 地图
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                Logger.log("onLocationChanged...");
                // Error code 0 is a successful AMap fix. Failed fixes are dropped without logging.
                if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                    if (locationChangedListener != null) {
                        locationChangedListener.onLocationChanged(amapLocation);
                    }
                    // The camera moves to the fix at zoom 16 only once, and never when the task
                    // has coordinates, so the task marker keeps the focus.
                    if (isFirstLocation && aMap != null && !hasPoint) {
                        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(
                                amapLocation.getLatitude(), amapLocation.getLongitude()), 16)));
                        isFirstLocation = false;
                    }
                }
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        iv_menu.setImageResource(R.drawable.command_back);
        // The MapView needs its onCreate before getMap is used in initMap.
        mMapView.onCreate(savedInstanceState);
        initMap();
        tv_title.setText(R.string.taskDetailMe);
        if (TextUtils.isEmpty(task.taskTitle)) {
            tv_task_title.setVisibility(View.GONE);
        } else {
            tv_task_title.setVisibility(View.VISIBLE);
            tv_task_title.setText(task.taskTitle);
        }

        // Each show entry inflates one row. Type 0 shows content as text, type 1 formats content
        // with formatDateMinute, and type 2 shows tags from peopleArr. Any other type leaves the
        // row with the layout's own contents.
        if (task.taskShowList != null && task.taskShowList.size() > 0) {
            ll_content.removeAllViews();
            for (int i = 0; i < task.taskShowList.size(); i++) {
                View layout = mInflater.inflate(R.layout.management_detail_action_item_item, null);
                TextView tv_type_title = (TextView) layout.findViewById(R.id.type_title);
                TextView tv_type_content = (TextView) layout.findViewById(R.id.type_content);
                TagFlowLayout tag_type_tag_name = (TagFlowLayout) layout.findViewById(R.id.type_tag_name);
                ll_content.addView(layout);
                final ActionTaskList.TaskShowList ts = task.taskShowList.get(i);
                switch (ts.type) {
                    case 0:
                        tv_type_content.setVisibility(View.VISIBLE);
                        tag_type_tag_name.setVisibility(View.GONE);
                        tv_type_title.setText(ts.name + ":");
                        tv_type_content.setText(ts.content);
                        break;
                    case 1:
                        tv_type_content.setVisibility(View.VISIBLE);
                        tag_type_tag_name.setVisibility(View.GONE);
                        tv_type_title.setText(ts.name + ":");
                        tv_type_content.setText(DateUtils.formatDateMinute(ts.content));
                        break;
                    case 2:
                        tv_type_content.setVisibility(View.GONE);
                        tag_type_tag_name.setVisibility(View.VISIBLE);
                        tv_type_title.setText(ts.name + ":");
                        bindPeople(tag_type_tag_name, ts.peopleArr);
                        break;
                }
            }
        }
        // A task point needs both coordinates. Tasks with only one get neither a marker nor a
        // recenter.
        hasPoint = (task.latitude != null && task.longitude != null);
        if (hasPoint) {
            Logger.log("msgBean not null...");
            // 设置经纬度
            LatLng latLng = new LatLng(task.latitude,task.longitude);
            BitmapDescriptor des = BitmapDescriptorFactory.fromResource(R.drawable.map_task_point);
            MarkerOptions options = new MarkerOptions().position(latLng).icon(des);
            aMap.addMarker(options);
            // 将定位移动到指定的点
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(latLng, 16)));
        }
    }

    /**
     * Tapping a tag opens a call dialog with that person's name and phone. Returning true marks
     * the tap as handled. A tag with an empty name shows "".
     */
    private void bindPeople(final TagFlowLayout tag_type_tag_name, final List<ActionTaskList.TaskShowList.PeopleArr> people) {
        tag_type_tag_name.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout flowLayout) {
                new CallPhoneDialog(mContext, people.get(position).userName, people.get(position).userPhone).show();
                return true;
            }
        });
        tag_type_tag_name.setAdapter(new TagAdapter<ActionTaskList.TaskShowList.PeopleArr>(people) {
            @Override
            public View getView(FlowLayout parent, int position, ActionTaskList.TaskShowList.PeopleArr data) {
                // Inflated against the flow layout with attachToRoot false, so the layout params
                // apply while TagFlowLayout adds the view itself.
                TextView tv = (TextView) mInflater.inflate(R.layout.tv_tag_action_police, tag_type_tag_name, false);
                String name = TextUtils.isEmpty(data.userName) ? "" : data.userName;
                tv.setText(name);
                return tv;
            }
        });
    }

    // 初始化地图
    private void initMap() {
        // Runs once per activity. It hides the built-in controls, zooms to 16, sets this activity
        // as the location source, and then enables my-location, which leads the map to call
        // activate.
        if (aMap == null) {
            aMap = mMapView.getMap();
            aMap.getUiSettings().setScaleControlsEnabled(false);
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            aMap.setMyLocationStyle(LocationHelper.createLocationStyle());
            aMap.setLocationSource(this);
            aMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            // The menu button recenters at zoom 16 on the task point, and does nothing for a task
            // without one.
            case R.id.iv_menu:
                if (hasPoint) {
                    LatLng latLng = new LatLng(task.latitude, task.longitude);
                    // 将定位移动到指定的点
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(latLng, 16)));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The last known fix goes to the map first so a dot appears before the new request finishes.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        locationChangedListener = listener;
        if (locationService != null) {
            AMapLocation lastKnownLocation = locationService.getLastKnownLocation();
            if (lastKnownLocation != null) {
                listener.onLocationChanged(lastKnownLocation);
            }
            // 启动定位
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

    /**
     * MapView must receive the activity's lifecycle calls to draw and to save its state. The null
     * checks skip the forwarding if the view was never bound.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) mMapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mMapView != null) mMapView.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        locationService.destroy();
        if (mMapView != null) mMapView.onDestroy();
        super.onDestroy();
    }

}
