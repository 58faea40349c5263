package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * 快递违法类型
 */
public class CourierIllegalTypeInfo implements Serializable {
    @Expose
    public  String id;//id
    @Expose
    public  String parentId;//父级id
    @Expose
    public  String illegalName;//名称
    @Expose
    public  String reportId;//举报类型
    @Expose
    public  int floor;//0-初始,1-车违法辆记录,2-人违法记录
    @Expose
    public int deduction;//类型 0-扣分 1-罚款 2-扣分 + 罚款
    /**
     * Children are of the same type, so the illegal types form a tree, with parentId pointing up.
     */
    @Expose
    public List<CourierIllegalTypeInfo> syleTo;
    /**
     * isChecked is exposed, so the selection state is written out whenever this object is
     * serialized.
     */
    @Expose
    public boolean isChecked ;//是否选中;false-初始 true-选中
}
