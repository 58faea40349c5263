/*
 * Binds traffic permit rows that each contain an AMap 2D map. A row shows the road, up to four
 * work periods, a date range, a list of stop sites and a dashed route drawn from a point string.
 * Because holders are recycled, convert clears the site rows and the map's overlays before it adds
 * new ones. parseRoutePoints turns the stored point string into LatLng values, and drawRoute fits
 * the camera to them and draws the line.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.PolylineOptions;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.TrafficInfo;

import java.util.ArrayList;
import java.util.List;

public class TrafficInfoAdapter extends RecyclerBaseAdapter<TrafficInfo> {


    public TrafficInfoAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.item_traffic_info;
    }

    @Override
    protected void convert(final BaseViewHolder holder, TrafficInfo trafficInfo, final int position) {
        // The MapView's onCreate is called with no saved state before getMap, on every bind.
        MapView tv = holder.getView(R.id.traffic_map);
        tv.onCreate(null);

        AMap map = tv.getMap();
        UiSettings mUiSettings = map.getUiSettings();
        mUiSettings.setZoomControlsEnabled(true);//显示缩放控件
        mUiSettings.setZoomGesturesEnabled(true);//开启缩放手势
        holder.setText(R.id.tv_passing_road, trafficInfo.acrossRoad);//道路
        // Each period has its commas turned into " - " and its view hidden when empty, so only
        // filled periods show.
        bindWorkTime(holder.getView(R.id.tv_job_time1), 1, formatRoute(trafficInfo.projectWorkTime1));//作业时间段一
        bindWorkTime(holder.getView(R.id.tv_job_time2), 2, formatRoute(trafficInfo.projectWorkTime2));//作业时间段二
        bindWorkTime(holder.getView(R.id.tv_job_time3), 3, formatRoute(trafficInfo.projectWorkTime3));//作业时间段三
        bindWorkTime(holder.getView(R.id.tv_job_time4), 4, formatRoute(trafficInfo.projectWorkTime4));//作业时间段四
        holder.setText(R.id.tv_transport_data, trafficInfo.projectStartDate + "至" + trafficInfo.projectendDate);//起止日期
        ((LinearLayout) holder.getView(R.id.traffic_info_consumption_ll)).removeAllViews();
        if (trafficInfo.routeDetentionList.size() > 0) {
            for (int i = 0; i < trafficInfo.routeDetentionList.size(); i++) {

                // Inflated with a null parent, so the row root's layout attributes are dropped and
                // addView gives it LinearLayout defaults.
                final View mTabContent = LayoutInflater.from(context).inflate(R.layout.fragment_traffic_info_item, null);
                ((LinearLayout) holder.getView(R.id.traffic_info_consumption_ll)).addView(mTabContent);
                ((TextView) mTabContent.findViewById(R.id.tv_given_field)).setText(trafficInfo.routeDetentionList.get(i).name);
                ((TextView) mTabContent.findViewById(R.id.tv_given_site)).setText(trafficInfo.routeDetentionList.get(i).address);
                // The last site row hides its divider; with three sites, only rows 0 and 1 keep
                // one.
                if (i == trafficInfo.routeDetentionList.size() - 1){
                    mTabContent.findViewById(R.id.halving_line).setVisibility(View.GONE);
                }
            }
        }
        // Clears the previous route, so an empty routePoints leaves the map with no overlay.
        map.clear();
        if (!TextUtils.isEmpty(trafficInfo.routePoints)) {
            List<LatLng> routeCoordinates = parseRoutePoints(trafficInfo.routePoints);
            drawRoute(map, routeCoordinates);
        }

    }

    /**
     * n only numbers the caption; n 2 with "08:00 - 12:00" shows 作业时间段2：08:00 - 12:00.
     */
    private void bindWorkTime(TextView textView, int n, String time) {
        if (!TextUtils.isEmpty(time)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText("作业时间段" + n + "：" + time);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty input gives "", which bindWorkTime then hides. Every comma is replaced, not
     * just the first, so "08:00,12:00" becomes "08:00 - 12:00".
     */
    private String formatRoute(String route) {
        if (TextUtils.isEmpty(route)) {
            return "";
        }

        return route.replace(",", " - ");
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The camera is fitted to the bounds of every point before the polyline is added, with 100 as
     * the padding passed to newLatLngBounds.
     */
    public void drawRoute(AMap aMap, List<LatLng> routeCoordinates) {
        // 创建LatLngBounds实例
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // 遍历所有经纬度点，包含到boundsBuilder中
        for (LatLng point : routeCoordinates) {
            boundsBuilder.include(point);
        }

        // 构建LatLngBounds对象
        LatLngBounds bounds = boundsBuilder.build();

        // 设置相机位置和可视范围
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

        // 在地图上绘制路线
        aMap.addPolyline(new PolylineOptions()
                .addAll(routeCoordinates)  // 添加所有经纬度点
                .width(10)  // 设置路线的宽度
                .color(Color.BLUE)  // 设置路线的颜色
                .setDottedLine(true));  // 设置虚线样式
    }

    // 点之间以";"分隔，每个点为"经度,纬度"
    private List<LatLng> parseRoutePoints(String carNavigationPoints) {
        List<LatLng> routeCoordinates = new ArrayList<>();

        String[] pointArray = carNavigationPoints.split(";");
        for (String point : pointArray) {
            String[] coordinates = point.split(",");
            // LatLng takes latitude first, so the two parts swap: "120.1,30.2;120.3,30.4" yields
            // LatLng(30.2, 120.1) and then LatLng(30.4, 120.3). A point without a comma throws
            // ArrayIndexOutOfBoundsException, and a part that is not a number throws
            // NumberFormatException.
            Double latitude = Double.valueOf(coordinates[1]);
            Double longitude = Double.valueOf(coordinates[0]);
            routeCoordinates.add(new LatLng(latitude, longitude));
        }

        return routeCoordinates;
    }


}
