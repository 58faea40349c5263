/*
 * LitePal row of one collected violation kept on the device until it is uploaded. It holds
 * location, road, status and upload progress. Its photos are separate IllegalCollectionImageBean
 * rows: getImagePathList loads them lazily by this row's id, while setImagePathList attaches a
 * list in memory.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;
import java.util.List;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

/**
 * 违法采集记录, cached locally until it is uploaded. Its photos are IllegalCollectionImageBean rows
 * that point back to it.
 */
public class IllegalCollectionBean extends LitePalSupport implements Serializable {
    /**
     * LitePal fills id on save. It stays 0 on a record never saved, and getImagePathList relies on
     * that to skip the query.
     */
    private long id;
    private String carNo;
    private String carColor;
    private String address;
    private String addressRemark;
    private String roadId;
    private String roadName;
    private int type;
    private int status;
    private String userId;
    private String creatTime;
    /**
     * Latitude and longitude are 0 until set, the same as for a record with no position.
     */
    private double latitude;
    private double longitude;
    private int isManualPos;        //1 手动选点
    private long onceId;            //一次采集后台返回的id
    private int markedAbnorma;      //1 标记异常
    private int progress;           //上传进度
    /**
     * Not a column: LitePal keeps the one-to-many link in the image table as
     * illegalcollectionbean_id.
     */
    private List<IllegalCollectionImageBean> imagePathList;

    public long getId() {
        return id;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public String getCarColor() {
        return carColor;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressRemark() {
        return addressRemark;
    }

    public void setAddressRemark(String addressRemark) {
        this.addressRemark = addressRemark;
    }

    public String getRoadId() {
        return roadId;
    }

    public void setRoadId(String roadId) {
        this.roadId = roadId;
    }

    public String getRoadName() {
        return roadName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(String creatTime) {
        this.creatTime = creatTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getIsManualPos() {
        return isManualPos;
    }

    public void setIsManualPos(int isManualPos) {
        this.isManualPos = isManualPos;
    }

    public long getOnceId() {
        return onceId;
    }

    public void setOnceId(long onceId) {
        this.onceId = onceId;
    }

    public int getMarkedAbnorma() {
        return markedAbnorma;
    }

    public void setMarkedAbnorma(int markedAbnorma) {
        this.markedAbnorma = markedAbnorma;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * A record read back from the database has no list yet: its photos are the rows that point
     * back to its id.
     */
    public List<IllegalCollectionImageBean> getImagePathList() {
        // The query runs only when no list is held and the record has been saved. Its result is
        // cached even when empty, so images saved later are not read until the list is set to null
        // again. For example, a record with id 12 queries illegalcollectionbean_id = '12'. An
        // unsaved record with no list returns null.
        if (imagePathList == null && id > 0) {
            imagePathList = LitePal.where("illegalcollectionbean_id = ?", String.valueOf(id)).find(IllegalCollectionImageBean.class);
        }
        return imagePathList;
    }

    public void setImagePathList(List<IllegalCollectionImageBean> imagePathList) {
        // A list set here is returned as is and skips the database lookup. Setting null makes the
        // next get query again if the record has an id.
        this.imagePathList = imagePathList;
    }
}
