/*
 * Holds this week's and this year's accident counts; key has no @Expose, so an Expose-only Gson
 * skips it.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AccidentHappened implements Serializable {

    @Expose
    public int accidentWeek; //	本周发生的事故总数
    @Expose
    public int accidentYear; //	本年发生的事故总数
    public String key;
}
