/*
 * Carries one officer's attendance entry as a Serializable Gson holder; the time and date strings
 * are kept as text and never parsed here.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AnalsisInfo implements Serializable {
    @Expose
    public String realName; //到岗警员
    @Expose
    public long userId;
    @Expose
    public String workTimeStr; //晚岗开始时间 YYYY-MM-DD HH:MM
    @Expose
    public String workDateStr; //早岗日期 YYYY-MM-DD
}
