/*
 * Describes an available app version as a Gson-mapped, Serializable holder with no logic of its
 * own.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AppUpdate implements Serializable {
    /**
     * A plain int, so a missing versionCode reads as 0.
     */
    @Expose
    public int versionCode; //版本号
    @Expose
    public String versionName; //版本名称
    @Expose
    public String versionUrl; //下载路劲
    @Expose
    public String versionMemo; //说明
    @Expose
    public int isForce; //是否强制	   	1：强制：0：可选
}
