/*
 * Holds three string values named thirty, sixty and ninety, each exposed to Gson.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

//----------事故信息接报----------
public class AccidentReportBean implements Serializable {
    @Expose
    public String ninety;
    @Expose
    public String sixty;
    @Expose
    public String thirty;
}
