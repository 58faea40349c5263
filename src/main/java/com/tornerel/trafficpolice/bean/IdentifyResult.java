/*
 * Holds a plate recognition result for Gson: the recognised plate, full and cropped image links, a
 * first-parking flag, and vehicle and identity details.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class IdentifyResult implements Serializable {

    @Expose
    public String carNo;//识别后信息
    @Expose
    public String absoluteUrl;//识别后地址
    @Expose
    public String cutImageUrl;//裁剪后地址
    @Expose
    public boolean isFristPark;//是否首次停车
    @Expose
    public String color;
    @Expose
    public String vehicleType;
    @Expose
    public String name;
    @Expose
    public String idNo;


}
