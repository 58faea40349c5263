/*
 * One courier list row: its id, courier name and frame number, as Strings.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class FastMailListInfo implements Serializable {
    @Expose
    public String id;
    @Expose
    public String courierName;
    @Expose
    public String frameNo;
}
