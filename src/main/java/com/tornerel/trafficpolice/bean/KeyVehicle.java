/*
 * One vehicle's map position: a numeric vehicleId, its plate number, and latitude and longitude as
 * doubles.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class KeyVehicle implements Serializable {

    @Expose
    public long vehicleId;
    @Expose
    public double longitude;
    @Expose
    public String plateNo;
    @Expose
    public double latitude;
}
