/*
 * Wraps one AMap location client for its whole life: the constructor builds it with a
 * caller-supplied option, setLocationListener routes each fix to the caller, and startLocation and
 * stopLocation switch updates on and off. destroy unregisters the listener, stops and releases the
 * client and then sets it to null, so it must be the last call on an instance. The static helpers
 * need no instance: they build continuous or single-shot client options, turn a fix into address
 * text, and build map styles for a plain location marker or a tracking one.
 */
package app.api;

import android.app.Application;
import android.graphics.Color;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.tornerel.trafficpolice.R;

/**
 * 定位相关的辅助类。
 */
public class LocationHelper {

  private AMapLocationClient locationClient;
  private AMapLocationListener locationListener;

  /**
   * The option is applied once here; createClientOption or createOnceClientOption below build
   * suitable values for it.
   */
  public LocationHelper(Application ctx, AMapLocationClientOption option) {
    locationClient = new AMapLocationClient(ctx);
    locationClient.setLocationOption(option);
  }

  /**
   * The listener is also kept in a field so destroy can unregister the same instance that was
   * registered.
   */
  public void setLocationListener(AMapLocationListener locationListener) {
    this.locationListener = locationListener;
    locationClient.setLocationListener(this.locationListener);
  }

  public void startLocation() {
    locationClient.startLocation();
  }

  /**
   * The isStarted check lets this be called repeatedly, or before startLocation, without touching
   * a stopped client.
   */
  public void stopLocation() {
    if (locationClient.isStarted()) {
      locationClient.stopLocation();
    }
  }

  public AMapLocation getLastKnownLocation() {
    return locationClient.getLastKnownLocation();
  }

  public void destroy() {
    if (null != locationListener) {
      locationClient.unRegisterLocationListener(locationListener);
    }
    if (locationClient.isStarted()) {
      locationClient.stopLocation();
    }
    locationClient.onDestroy();
    locationClient = null;
  }

  /**
   * Concatenates province, city, district, street and street number with no separators, skipping
   * empty parts; a null location yields an empty string. The number is appended only when a street
   * exists. For example, province P, city C, an empty district, street S and number N give "PCSN",
   * while an empty street drops N as well.
   */
  public static String getAddress(AMapLocation location) {
    if (null == location) {
      return "";
    }

    StringBuilder sb = new StringBuilder();

    if (!TextUtils.isEmpty(location.getProvince())) {
      sb.append(location.getProvince());
    }
    if (!TextUtils.isEmpty(location.getCity())) {
      sb.append(location.getCity());
    }
    if (!TextUtils.isEmpty(location.getDistrict())) {
      sb.append(location.getDistrict());
    }
    if (!TextUtils.isEmpty(location.getStreet())) {
      sb.append(location.getStreet());
      if (!TextUtils.isEmpty(location.getStreetNum())) {
        sb.append(location.getStreetNum());
      }

    }

    return sb.toString();
  }

  public static String getStreet(AMapLocation location) {
    if (null == location || TextUtils.isEmpty(location.getStreet())) {
      return "";
    }
    return location.getStreet();
  }

  /**
   * Network timeout in milliseconds (5 000 ms), shared by both option builders so continuous and
   * single-shot requests give up after the same delay.
   */
  private static final long HTTP_TIMEOUT = 5 * 1000;

  public static AMapLocationClientOption createClientOption(long interval) {
    AMapLocationClientOption option = new AMapLocationClientOption();
    option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
    option.setInterval(interval);
    option.setHttpTimeOut(HTTP_TIMEOUT);
    option.setOnceLocation(false); // 不是单次定位，持续定位
    return option;
  }

  public static AMapLocationClientOption createOnceClientOption() {
    AMapLocationClientOption option = new AMapLocationClientOption();
    option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
    option.setOnceLocation(true); // 单次定位
    option.setHttpTimeOut(HTTP_TIMEOUT);
    return option;
  }

  public static MyLocationStyle createLocationStyle() {
    MyLocationStyle style = new MyLocationStyle();
    style.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
    int colorGray = Color.parseColor("#25000000");
    style.strokeColor(colorGray);// 设置圆形的边框颜色
    style.radiusFillColor(colorGray);// 设置圆形的填充颜色
    style.showMyLocation(false);
    style.strokeWidth(1f);
    return style;
  }

  public static MyLocationStyle createTrackingStyle(long interval) {
    MyLocationStyle style = new MyLocationStyle();
    style.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
    int colorPurple = Color.parseColor("#00000000");
    style.myLocationType(2);
    style.strokeColor(colorPurple);// 设置圆形的边框颜色
    style.radiusFillColor(colorPurple);// 设置圆形的填充颜色
    style.showMyLocation(true);
    style.interval(interval);
    style.strokeWidth(1f);
    return style;
  }

}
