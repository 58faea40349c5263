/*
 * Wraps a JSON object whose vehicleList array holds KeyVehicleSearch entries.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.util.List;

public class KeyVehicleResult {


    @Expose
    public List<KeyVehicleSearch> vehicleList;

}
