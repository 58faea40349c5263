/*
 * Holds the detail of one ban-breaking record for Gson, with its pictures; unlike the list beans
 * it is not Serializable.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 闯禁令详情
 */
public class BanBreakDetail {
    @Expose
    public String carNo;//车牌号
    @Expose
    public String address;//地点名称
    @Expose
    public String illegalType; //英文类型;
    /**
     * A long here, while BanbreakCollect keeps collectTime as a String.
     */
    @Expose
    public long collectTime; //闯禁令时间
    @Expose
    public List<PicList> pictureList;
}
