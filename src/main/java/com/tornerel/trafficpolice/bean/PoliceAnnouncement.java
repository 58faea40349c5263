/*
 * Pairs notice text with an int swicth flag read from JSON.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Function:警力值班通知列表信息
 */
public class PoliceAnnouncement implements Serializable {

    @Expose
    public int swicth;  //状态 0 关 1 开
    @Expose
    public String content; //警力通知内容

}
