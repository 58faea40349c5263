/*
 * Holds an officer's name, id, department and phone; it extends LitePalSupport for local storage
 * through LitePal and is also mapped by Gson.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class CarParkingPoliceInfo extends LitePalSupport implements Serializable {
    @Expose
    public String realName;
    @Expose
    public long policeId;
    @Expose
    public String departmentName;
    @Expose
    public long departmentId;
    @Expose
    public String telNum;

    /**
     * The only constructor sets four fields and leaves telNum null until it is assigned.
     */
    public CarParkingPoliceInfo(String realName, long policeId, String departmentName, long departmentId) {
        this.realName = realName;
        this.departmentName = departmentName;
        this.policeId = policeId;
        this.departmentId = departmentId;
    }
}
