/*
 * One row of the routine patrol list: the task id, patrol name and type, the patrol id and the
 * shift. Start and end times are kept as separate hour and minute strings.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 例行巡逻列表
 */
public class RoutinePatrolList implements Serializable {

    @Expose
    public long id;//任务id
    @Expose
    public String partrolName;
    @Expose
    /**0 点巡逻 1 线巡逻*/
    public int type;
    @Expose
    public long partrolId;
    @Expose
    public String startHour;
    @Expose
    public String startMinute;
    @Expose
    public String endHour;
    @Expose
    public String endMinute;
    @Expose
    public String shiftNum;
}
