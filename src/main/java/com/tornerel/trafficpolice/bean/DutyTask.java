/*
 * Holds one duty task with its location and check-in state for Gson. longitude and latitude are
 * boxed Doubles, so they are null when absent and must be checked before unboxing.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class DutyTask implements Serializable {
    @Expose
    public long taskId;  //taskId
    @Expose
    public String taskName;//任务名称
    @Expose
    public String content; //任务内容
    @Expose
    public Double longitude;//经度
    @Expose
    public Double latitude;//纬度
    @Expose
    public String arrivalTime;//到达时间
    @Expose
    public String address;//详细地址
    @Expose
    public int taskStatus;//主动报到=1(未签到),签到=2(已签到),签退=3(已签退)
}
