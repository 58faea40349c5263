/*
 * One report record: the entry time, place, plate, road, driver and type, with images both as
 * KeyCarImgBean objects and as the string imgIds.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * 举报记录
 */
public class ReportRecord implements Serializable {
    /**
     * The field is named Id with a capital I, so its JSON key must use that spelling unless a
     * naming policy maps it.
     */
    @Expose
    public String Id;
    @Expose
    public long entryDate;
    @Expose
    public String position;
    @Expose
    public String plateNo;
    @Expose
    public String road;
    @Expose
    public String driver;
    @Expose
    public List<KeyCarImgBean> imgList;
    @Expose
    public String illegalType;
    @Expose
    public String remark;

    @Expose
    public String creatorName;
    @Expose
    public String roadId;
    @Expose
    public String idCardNum;
    @Expose
    public String imgIds;
}
