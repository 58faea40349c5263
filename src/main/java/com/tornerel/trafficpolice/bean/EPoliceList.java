/*
 * Holds one electronic police camera record along with paging and ordering fields, all mapped by
 * Gson. The coordinates lat and lng are Strings and need parsing before use as numbers.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class EPoliceList implements Serializable {
    @Expose
    public long id;
    @Expose
    public String cameraName;
    @Expose
    public String cameraType;
    @Expose
    public String orderByClause;
    @Expose
    public String orderColumn;
    @Expose
    public String orderDir;
    @Expose
    public String address;
    @Expose
    public String createTime;
    @Expose
    public int length;
    @Expose
    public String lat;
    @Expose
    public String lng;
    @Expose
    public String cameraPlace;
    @Expose
    public String usePlace;
    @Expose
    public String rotate;
    @Expose
    public String color;
    /**
     * pageNo, pageSize and start are plain ints, and no relation between them is enforced here.
     */
    @Expose
    public int pageNo;
    @Expose
    public int pageSize;
    @Expose
    public int start;
}
