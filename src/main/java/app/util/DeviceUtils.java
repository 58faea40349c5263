/*
 * Gathers device and network facts for display: build fields, a stored operator label, Wi-Fi and
 * cellular signal labels, the device ID and GPS positions. Cellular strength comes from
 * PhoneStateListener callbacks, which either pass a label to a DeviceInfoCallback or store it
 * through setOperatorName. getSignalStrength reads that stored label back, so it stays null for
 * cellular networks until setOperatorName has been called, for example by
 * listenCellSignalToField's listener. Wi-Fi strength is read once per request from WifiManager.
 * Network type codes come from AppUtils.getNetworkType, where 0 is treated as no network and 4 as
 * Wi-Fi.
 */
package app.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class DeviceUtils {

     /**
      * Latest cellular label, an operator name plus a strength word, written by
      * listenCellSignalToField and read by getSignalStrength.
      */
     private static String     operatorName;
     /**
      * Listener registered by listenCellSignal, kept so the next call can unregister it before
      * adding a new one.
      */
     private static PhoneStateListener cellSignalListener;
     public static String getOperatorName() {
          return operatorName;
     }
     public static void setOperatorName(String opn) {
          operatorName = opn;
     }
     public static String getOsVersion(){
          return  Build.VERSION.RELEASE ;
     }
     public static String getModel(){
          return Build.MODEL;
     }
     public static String getManufacturer(){
          // Returns Build.BRAND, the consumer brand, which can differ from Build.MANUFACTURER.
          return Build.BRAND;
     }
     /**
      * 获取运营商
      */
     public static String getSimOperatorName2(Context context) {
          // The name comes from the SIM, so it can be empty when no SIM is present.
          TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
          return telManager.getSimOperatorName();
     }
     /**
      * 报告网络强度
      */
     public static void requestSignalStrength(Context context,DeviceInfoCallback callback) {

          // Type 4 is answered once from Wi-Fi; every other type, 0 included, starts the cellular
          // listener.
          if (4 == AppUtils.getNetworkType(context)){
               reportWifiSignal(context,callback);
          }else{
               listenCellSignal(context,callback);
          }
     }
     /**
      * 获取网络描述
      */
     public static String getSignalStrength(Context context) {

          // The description is the current Wi-Fi reading, or for cellular the last label stored in
          // operatorName.
          if (AppUtils.getNetworkType(context) == 0) {
               return "无网络";
          }else if (4 == AppUtils.getNetworkType(context)){
               return getWifiDescription(context);
          }
          else {
               return getOperatorName();
          }
     }
     public static void  listenCellSignal(final Context context, final DeviceInfoCallback deviceInfoCallback){
          final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
          // The listener fires on every signal change, so one call can deliver many labels to the
          // callback. Each call replaces the listener registered by the previous call.
          PhoneStateListener signalListener = new PhoneStateListener() {
               @Override
               public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);
                    // 解析SignalStrength字串
                    String ssignal = signalStrength.toString();
                    // The LTE value is the tenth space-separated field of
                    // SignalStrength.toString(), so it depends on that string's layout and throws
                    // when the field is missing or not a number.
                    String[] parts = ssignal.split(" ");
                    int Asu;
                    if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                         Asu = Integer.parseInt(parts[9]);//获取LTE的强度
                    } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
                            ||telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
                            || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA
                            || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {

                         // The 3G value depends on which of three operator names the SIM reports;
                         // one name gets 0 and an unknown name gets -1, both of which fall in the
                         // strongest band.
                         String operatorName = getSimOperatorName2(context);
                         if ("中国移动".equals(operatorName)) {
                              Asu = 0;
                         }else if ("中国联通".equals(operatorName)) {
                              Asu = signalStrength.getCdmaDbm();//获取联通3g的强度
                         }else if ("中国电信".equals(operatorName)) {
                              Asu = signalStrength.getEvdoDbm();//获取电信的强度
                         }else {
                              Asu = -1;
                         }
                    }

                    else {
                         // GSM reports an ASU level from 0 to 31, and -113 + 2 × ASU turns it into
                         // dBm, so ASU 10 gives -93 dBm.
                         Asu = -113+2*signalStrength.getGsmSignalStrength();//获取2g的强度
                    }
                    // Bands in dBm: -95 and above is strong, -115 to -96 medium, -140 to -116
                    // weak, anything lower none; the SIM operator name prefixes each label.
                    if (Asu >= -95) {
                         deviceInfoCallback.onSignal(getSimOperatorName2(context)+":强");
                    }else if (Asu < -95 && Asu >= -115) {
                         deviceInfoCallback.onSignal(getSimOperatorName2(context)+":中");
                    }else if (Asu < -115 && Asu >= -140) {
                         deviceInfoCallback.onSignal(getSimOperatorName2(context)+":弱");
                    }else {
                         deviceInfoCallback.onSignal(getSimOperatorName2(context)+":无");
                    }
               }
          };
          // Removing the earlier listener keeps at most one callback listener from this method
          // active.
          if (cellSignalListener != null) {
               telephonyManager.listen(cellSignalListener, PhoneStateListener.LISTEN_NONE);
          }
          cellSignalListener = signalListener;
          telephonyManager.listen(signalListener,
                  PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
     }
     /**
      * This uses the same parsing and bands as listenCellSignal, but stores the label through
      * setOperatorName instead of a callback. getSignalStrength returns that label for
      * cellular networks.
      */
     public static void  listenCellSignalToField(final Context context) {
          final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
          // This listener is not kept in a field, so it stays registered and each call adds one
          // more writer of operatorName.
          PhoneStateListener signalListener = new PhoneStateListener() {
               @Override
               public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);
                    // 解析SignalStrength字串
                    String ssignal = signalStrength.toString();
                    String[] parts = ssignal.split(" ");
                    int Asu;
                    if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                         // Same parsing as listenCellSignal; both must change together to keep
                         // their labels matching.
                         Asu = Integer.parseInt(parts[9]);//获取LTE的强度
                    } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
                            ||telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
                            || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA
                            || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {

                         String operatorName = getSimOperatorName2(context);
                         if ("中国移动".equals(operatorName)) {
                              Asu = 0;
                         }else if ("中国联通".equals(operatorName)) {
                              Asu = signalStrength.getCdmaDbm();//获取联通3g的强度
                         }else if ("中国电信".equals(operatorName)) {
                              Asu = signalStrength.getEvdoDbm();//获取电信的强度
                         }else {
                              Asu = -1;
                         }
                    }

                    else {
                         Asu = -113+2*signalStrength.getGsmSignalStrength();//获取2g的强度
                    }

                    // The label is stored rather than passed on, so readers only ever see the
                    // latest value.
                    if (Asu >= -95) {
                         DeviceUtils.setOperatorName(getSimOperatorName2(context)+":强");
                    }else if (Asu < -95 && Asu >= -115) {
                         DeviceUtils.setOperatorName (getSimOperatorName2(context)+":中");
                    }else if (Asu < -115 && Asu >= -140) {
                         DeviceUtils.setOperatorName(getSimOperatorName2(context)+":弱");
                    }else {
                         DeviceUtils.setOperatorName(getSimOperatorName2(context)+":无");
                    }
               }
          };
          telephonyManager.listen(signalListener,
                  PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

     }
     public static void  reportWifiSignal(Context context,DeviceInfoCallback callback) {

          int  level;
          WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
          WifiInfo wifiInfo = wifiManager.getConnectionInfo();
          // The RSSI is reduced to a level on a four-step scale, and each level picks a fixed
          // label that is sent once to the callback.
          level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
          if (level == 4) {
               callback.onSignal("Wifi:最强");
          }else if (level == 3){
               callback.onSignal("Wifi:较强");
          }else if (level == 2){
               callback.onSignal("Wifi:较弱");
          }else if (level == 1){
               callback.onSignal("Wifi:微弱");
          }else{
               callback.onSignal("Wifi:无");
          }
     }
     /**
      * Gives the same labels as reportWifiSignal but returns them instead of calling back.
      */
     public static String  getWifiDescription(Context context) {

          int  level;
          WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
          WifiInfo wifiInfo = wifiManager.getConnectionInfo();
          level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
          if (level == 4) {
               return "Wifi:最强";
          }else if (level == 3){
               return "Wifi:较强";
          }else if (level == 2){
               return "Wifi:较弱";
          }else if (level == 1){
               return "Wifi:微弱";
          }else{
               return "Wifi:无";
          }
     }

     /**
      * Receives a label made of a source name and a strength word.
      */
     public interface DeviceInfoCallback{
          void onSignal(String name);
     }

     //获取设备IMEI号
     @SuppressWarnings("MissingPermission")
     public static String getDeviceId(Context context) {
          TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
          if (tm != null) {
               // getDeviceId needs the phone-state permission; the lint warning is suppressed
               // here, so the caller must already hold it or the call throws.
               return tm.getDeviceId();
          }
          return null;
     }

     public static void startLocationUpdates(Context context) {
          //获取LocationManager对象
          final LocationManager locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
          //获取上次定位
          Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          //添加定位监听器，60秒刷新一次位置信息,距离10米
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                  60 * 1000, 10, new LocationListener() {
                       @Override
                       public void onStatusChanged(String provider, int status,
                                                   Bundle extras) {
                       }

                       @Override
                       public void onProviderEnabled(String provider) {
                            // When GPS is switched on, the provider's last fix is logged at once
                            // instead of waiting for the next update.
                            logLocation(locationManager.getLastKnownLocation(provider));
                       }

                       @Override
                       public void onProviderDisabled(String provider) {
                       }

                       @Override
                       public void onLocationChanged(Location location) {
                            logLocation(location);
                       }
                  });
          logLocation(location);
     }
     public static void logLocation(Location location) {
          // A null location, as from getLastKnownLocation with no fix, is skipped; otherwise the
          // text is built from longitude and latitude.
          if (location != null) {
               StringBuilder stringBuilder = new StringBuilder();
               stringBuilder.append("实时的位置信息:\n");
               stringBuilder.append("经度:" + location.getLongitude() + "\n");
               stringBuilder.append("纬度:" + location.getLatitude());
          }
     }
}
