/*
 * Four strings describing a report: title, address, type and patrolRoute, each null until set.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Function:传入信息
 */
public class ReportBean implements Serializable {

    @Expose
    public String title;//标题
    @Expose
    public String address;//所在区段
    @Expose
    public String type; //巡查任务
    @Expose
    public String patrolRoute;//巡查路线图Id

}
