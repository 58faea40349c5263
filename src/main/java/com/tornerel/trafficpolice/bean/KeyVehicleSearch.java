/*
 * One vehicle match; unlike KeyVehicle, its vehicleId is a string and it has no coordinates.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class KeyVehicleSearch implements Serializable {

    @Expose
    public String plateNo;
    @Expose
    public String selfNo;
    @Expose
    public String vehicleId;

}
