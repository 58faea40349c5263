/*
 * One queue entry: ids, an org code, a creation time as a long, content text and a window number.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class QueueListItem implements Serializable {

    @Expose
    public long id;
    @Expose
    public String name;
    @Expose
    public long departmentId;
    @Expose
    public String orgCode;
    @Expose
    public long createTime;
    @Expose
    public String content;
    @Expose
    public int windowNo;

}
