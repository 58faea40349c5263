/*
 * One row of the list of tasks assigned to me, filled by Gson: task id, complainant, content,
 * start and end points, plate, reply count, type and the officers and phones involved.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 查看我的任务列表
 */
public class TaskToMeList implements Serializable {
    @Expose
    public long id;//任务id
    @Expose
    public String complaintName;
    @Expose
    public String content;
    @Expose
    public String startPoint;
    @Expose
    public String endPoint;
    @Expose
    public String createTime;
    /**
     * The status codes are numbers, but the field is a String, so compare it with "1", not 1. A
     * value outside the listed codes passes through unchecked.
     */
    @Expose
    /**0, "未发送"
     1, "已发送"
     3, "已追踪到"
     5, "处理中"
     7, "已处理"*/
    public String status;
    @Expose
    public String carNo;
    @Expose
    public int replyCount;
    @Expose
    public int type;
    @Expose
    public String complaintPhone;
    @Expose
    public String createPolice;
    @Expose
    public String createPhone;
    @Expose
    public String userPolice;
}
