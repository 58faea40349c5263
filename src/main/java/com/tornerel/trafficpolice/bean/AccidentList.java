/*
 * One summary row of an accident list, mapped by Gson from exposed fields: id, state, happen time,
 * address, road name, source, department name, and the operator, ident police and entry man names.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AccidentList implements Serializable {
    @Expose
    public String operatorName;
    @Expose
    public String address;
    @Expose
    public long id;
    @Expose
    public String departmentName;
    @Expose
    public String source;
    @Expose
    public int state;
    @Expose
    public String happenTime;
    @Expose
    public String roadName;
    @Expose
    public String identPoliceName;
    @Expose
    public String entryManName;
}
