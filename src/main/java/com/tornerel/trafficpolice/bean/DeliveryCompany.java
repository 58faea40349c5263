/*
 * Holds a delivery company's code, name, team and vehicle plate for Gson; CourierInfo uses it in
 * both of its lists.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 快递公司
 */
public class DeliveryCompany implements Serializable{
    @Expose
    public String id;
    @Expose
    public String companyNo;//快递单位代码
    @Expose
    public String companyName;//快递公司名称
    @Expose
    public String teamName;//快递小组名称
    @Expose
    public String plateNo;//车辆车牌号
}
