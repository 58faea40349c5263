package com.tornerel.trafficpolice.bean;

import chinese.ChineseName;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A contact entry that implements ChineseName by returning realName from chinese().
 */
public class Contacts implements ChineseName, Serializable {
    @Expose
    public long userId;
    /**
     * Starts as an empty string, so chinese() returns non-null unless JSON or a caller sets it to
     * null.
     */
    @Expose
    public String realName = "";
    @Expose
    public String name;
    @Expose
    public String telNum;
    @Expose
    public String deptName;
    @Expose
    public int canDial;

    @Override
    public String chinese() {
        return realName;
    }
}
