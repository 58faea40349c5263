/*
 * One row of the illegal-exposure list, mapped by Gson; it has the same fields as
 * IllegalExposureDetail's nested collect class except addressRemark.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class IllegalExposureList  implements Serializable{
    @Expose
    public int id; //收集id
    @Expose
    public String userName;   //采集警员
    @Expose
    public String roadName;  //地址名称
    @Expose
    public String collectTime;  //时间
    @Expose
    public String address;
    @Expose
    public String illegalName;  //违法类型
    @Expose
    public String carNo;  //车牌号
    @Expose
    public String illegalType;;  //违法行为
    @Expose
    public String remarkNoCar;  //其他备注
}
