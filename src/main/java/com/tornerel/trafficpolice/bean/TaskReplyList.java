package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 查看我回复的任务
 */
public class TaskReplyList implements Serializable {

    @Expose
    public String replyContent;
    /**
     * A String here, unlike the long createTime fields of other beans.
     */
    @Expose
    public String createTime;
    @Expose
    /**回复类型 0-发出 1-收到 2-回复*/
    public int replyType;
    @Expose
    /**回复状态 0-报警人发出 1-已发送 2-已接受 3-已回复 4-已完成*/
    public int replyStatus;
    @Expose
    public String sendUser;
}
