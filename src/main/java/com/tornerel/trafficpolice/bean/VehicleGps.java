/*
 * Holds a vehicle's GPS track as one exposed list of MapLatLong points.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * 车辆gps数据
 */
public class VehicleGps implements Serializable {
    @Expose
    public List<MapLatLong> vehicleGpsList;
}
