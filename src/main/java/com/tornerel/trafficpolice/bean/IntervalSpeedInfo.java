/*
 * One timed position sample: coordinates are doubles, while speed is kept as a string.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class IntervalSpeedInfo implements Serializable {

    @Expose
    public String alarmTime; //采集时间
    @Expose
    public String location;//地点
    @Expose
    public double latitude;//纬度
    @Expose
    public double longitude;//经度
    @Expose
    public String speed;//车速
}
