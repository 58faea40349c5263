/*
 * One day's duty entry: the day number and that day's leader duty lines as text.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class DutyDay implements Serializable {
    @Expose
    public int dutyDay; //当月有值班日的天  0表示无值班日
    @Expose
    public List<String> leaderArr;//当天领导值班信息
}
