/*
 * One remark on an accident, with id, author, creation time and text, all exposed to Gson.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * @Description:事故备注信息
 */

public class AccidentRemark implements Serializable {
    @Expose
    public long id;//	备注id
    @Expose
    public String createName;//	备注人
    @Expose
    public String createTime;//	备注时间
    @Expose
    public String contents;//	备注信息

    /**
     * The empty constructor lets an instance be built first and filled later; its fields start as
     * 0 and null.
     */
    public AccidentRemark() {
    }

    public AccidentRemark(long id, String createName, String createTime, String contents) {
        this.id = id;
        this.createName = createName;
        this.createTime = createTime;
        this.contents = contents;
    }
}
