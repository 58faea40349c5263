package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class MsgBean implements Serializable {

    @Expose
    public long id;
    @Expose
    public String title; // 标题
    @Expose
    public String content;
    @Expose
    public int type; // 业务类型
    @Expose
    public int state; // 状态 已读 未读
    @Expose
    public long createTime; // 创建时间
    @Expose
    public int flag; // flag 标志 0 未被删除  1 被删除
    /**
     * These are boxed Doubles so that a missing coordinate stays null instead of 0.0. Unboxing a
     * null throws.
     */
    @Expose
    public Double longitude; //经度
    @Expose
    public Double latitude; //纬度
}
