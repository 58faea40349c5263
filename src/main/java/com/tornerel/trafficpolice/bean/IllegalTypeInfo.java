package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * Function:违法类型
 */
public class IllegalTypeInfo implements Serializable {
    //Id
    @Expose
    public String id;
    //Id标志
    @Expose
    public String reportId;
    //上级Id
    @Expose
    public String parentId;
    //违规类型名称
    @Expose
    public String illegalName;
    //层级
    @Expose
    public int floor;
    //状态
    @Expose
    public boolean isChecked;
    //减分
    @Expose
    public int deduction;
    //集合
    @Expose
    public List<IllegalTypeInfo> exposureTypeList;
}
