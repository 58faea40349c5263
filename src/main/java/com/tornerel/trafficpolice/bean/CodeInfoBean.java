/*
 * Holds one configuration code entry with its name, index, organisation and type, all as Strings
 * mapped by Gson; it has no logic.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CodeInfoBean implements Serializable {
    @Expose
    public String configCode;
    @Expose
    public String configName;
    @Expose
    public String indexNo;
    @Expose
    public String orgCode;
    @Expose
    public String typeCode;
    @Expose
    public String typeName;
}
