/*
 * Holds the online and offline officer counts; both are 0 when absent.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CommandPoliceLine implements Serializable {
    @Expose
    public int offline;  // 离线人数
    @Expose
    public int online;//在线人数

}
