/*
 * One parking evidence record, with the amounts due and paid as doubles and all times, ids and
 * names as strings.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Function: 停车取证
 */
public class ParkingForensicsInfo implements Serializable {
    @Expose
    public String id; //Id
    /**
     * The amounts are doubles, so differences carry binary rounding; for example, 0.3 - 0.1 gives
     * 0.19999999999999998.
     */
    @Expose
    public double needpay; //应缴金额
    @Expose
    public double alreadypay; //已缴金额
    @Expose
    public String parkrecordId; //记录Id
    @Expose
    public String starttime; //起始时间
    @Expose
    public String endTime; //超时的终止时间
    @Expose
    public String dispatchTimeStr; //超时的时间(在起始时间和提交时间中间过了多少秒)
    @Expose
    public String parklotId; //停车场Id
    @Expose
    public String parklotname; //停车场名称
    @Expose
    public String placenum; //当前泊位号
    @Expose
    public String parkingtime; //到场时间
    @Expose
    public String stateName; //状态名称
}
