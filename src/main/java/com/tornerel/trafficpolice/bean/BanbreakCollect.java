/*
 * One row of the ban-breaking list, mapped by Gson; collectTime stays as text rather than the long
 * used in BanBreakDetail.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 闯禁令列表
 */
public class BanbreakCollect implements Serializable {
    @Expose
    public long id; //闯禁令id
    @Expose
    public String carNo; //车牌
    @Expose
    public String roadName; //地点
    @Expose
    public String collectTime; //时间


}
