/*
 * Holds one courier vehicle's plate, model, type, colour, frame number and photo link for Gson;
 * every field, id included, is a String.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 快递车辆
 */
public class CourierCarInfo implements Serializable{
    @Expose
    public String id;
    @Expose
    public String plateNo;//车牌号
    @Expose
    public String brandModel;//品牌型号
    @Expose
    public String vehicleType;//车辆类型
    @Expose
    public String color;//车身颜色
    @Expose
    public String frameNo;//车身架号
    @Expose
    public String picUrl;//照片
}
