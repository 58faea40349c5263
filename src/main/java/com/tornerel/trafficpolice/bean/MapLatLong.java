/*
 * A coordinate with a radius, optionally tagged with a vehicleId, plateNo, selfNo and memFormNo.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Function:巡航仪的工具类 车辆id 坐标 车牌号 自编号
 */
public class MapLatLong implements Serializable {
    @Expose
    public double latitude;
    @Expose
    public double longitude;
    @Expose
    public long vehicleId;
    @Expose
    public String plateNo;
    @Expose
    public float radius;
    @Expose
    public String selfNo;
    @Expose
    public String memFormNo;

    public MapLatLong() {
    }

    /**
     * Sets only position and radius; vehicleId stays 0 and the three strings stay null.
     */
    public MapLatLong(double latitude, double longitude, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
