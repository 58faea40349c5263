package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Function:突发事件行动列表
 */
public class ManagementAction implements Serializable {

    @Expose
    public int id;
    @Expose
    public String actionName; //行动名称
    /**
     * A missing status leaves 0, the same value as the not-started code.
     */
    @Expose
    public int status;//状态 0 未开始 1 进行中 2 结束
    @Expose
    public String createTime;//创建时间
    @Expose
    public String createName;//姓名
    @Expose
    public String createPhone;//电话号码
    /**
     * Times stay strings as received, and each stage has its own time, name and phone.
     */
    @Expose
    public String publishTime;//发布时间
    @Expose
    public String publishName;//姓名
    @Expose
    public String publishPhone;//电话号码
    @Expose
    public String endTime;//事件结束时间
    @Expose
    public String endName;//姓名
    @Expose
    public String endPhone;//电话号码

}
