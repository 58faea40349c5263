/*
 * One special-vehicle record filled by Gson: id, plate, parentId, device number, event time as a
 * long, original picture, group name and address.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 特殊车辆管理
 */
public class SpecialVehicleManagement implements Serializable {
    @Expose
    public long id;
    @Expose
    public String carno;
    @Expose
    public long parentId;
    @Expose
    public String devno;
    @Expose
    public long happenTime;
    @Expose
    public String originalPic;
    @Expose
    public String groupName;
    @Expose
    public String address;
}
