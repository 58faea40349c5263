/*
 * Holds one alarm record as a plain Serializable holder whose @Expose fields Gson maps. It has no
 * logic, so each field keeps whatever value the JSON or a caller gives it, and unset ints and
 * longs stay 0.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AlarmRecordBean implements Serializable {

    @Expose
    public int alarmType;          //当前警情类型---1.费签无费类;2.费多无缴类;3.费运警情;4.购保警情
    @Expose
    public String speed;
    @Expose
    public String location; //位置
    @Expose
    public long startTime;  //报警开始时间
    @Expose
    public long endTime;    //需要延迟时间（s）
    @Expose
    public long alarmTime;  //报警时间，前台跳转
    @Expose
    public String affiliatdTimeEndDate;
    @Expose
    public String inspectTimeEndDate;
    @Expose
    public String compInsuranceTimeEndDate;
    @Expose
    public String bussInsuranceTimeEndDate;
    @Expose
    public int affiliatdTimeEnd;  //年检到期时间
    @Expose
    public int inspectTimeEnd;  //审验到期时间
    @Expose
    public int compInsuranceTimeEnd;  //交强险到期时间
    @Expose
    public int bussInsuranceTimeEnd;  //商业险到期时间



}
