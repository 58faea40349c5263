/*
 * One row of a record list, with a numeric state, an int sendStatus upload flag and a boolean
 * actionOpen, each filled from the matching JSON key.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class IllegallList implements Serializable {

    @Expose
    public long id;
    @Expose
    public int type;
    @Expose
    public String carNo;
    @Expose
    public String collectTime;
    @Expose
    public String address;
    @Expose
    public String roadName;
    @Expose
    public int state;
    @Expose
    public String operatorName;
    @Expose
    public boolean actionOpen;
    /**
     * 0 - 已上传
     * 1 - 未上传
     * 2 - 正在上传
     */
    @Expose
    public int sendStatus;
}
