/*
 * Describes a shared data link with its department, mapped by Gson and Serializable. isCheck and
 * isEdit carry @Expose, so they travel with the JSON like the other fields.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 交警共享信息
 */
public class DataSharingInfo implements Serializable{
    @Expose
    public int id;
    @Expose
    public int type;
    @Expose
    public String name;//名字
    @Expose
    public String url;//地址
    @Expose
    public boolean isCheck;
    @Expose
    public boolean isEdit;
    @Expose
    public String departmentName;//单位名称
    @Expose
    public int departmentId;//单位id
    @Expose
    public String dataType;//质量评价
}
