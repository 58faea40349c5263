/*
 * One check-in record of work state, address and creation time. The no-argument constructor leaves
 * 0 and null defaults; the other sets all three fields.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 例行巡逻打卡列表
 */
public class SigninBean implements Serializable{

    @Expose
    public int workstate;
    @Expose
    public String address;
    @Expose
    public long createTime;

    public SigninBean(int workstate,String address,long createTime){
        this.workstate = workstate;
        this.address = address;
        this.createTime = createTime;
    }

    public SigninBean(){}
}
