/*
 * Groups four AlarmRecordBean alarms, for fatigue, vehicle expiry, road speed and area speed, each
 * exposed to Gson and null if absent.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

public class AlarmRecordAllBean {
     @Expose
     public AlarmRecordBean  fatigueAlarm;
     @Expose
     public AlarmRecordBean  vehicleExpireAlarm;//	车辆到期告警
     @Expose
     public AlarmRecordBean  roadSpeedAlarm;
     @Expose
     public AlarmRecordBean  areaSpeedAlarm;
}
