/*
 * LitePal row of one photo file of a collected violation: type, file path, file name and time.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

/**
 * 采集照片: one photo of a cached IllegalCollectionBean, stored with the record's id as its
 * illegalcollectionbean_id column.
 */
public class IllegalCollectionImageBean extends LitePalSupport implements Serializable {
    private int type;
    private String path;
    private String imageName;
    private String creatTime;
    /**
     * Through this reference LitePal writes the parent's id into the illegalcollectionbean_id
     * column when the photo is saved after its parent. There is no getter, so photos are read
     * through the parent's query.
     */
    private IllegalCollectionBean illegalCollectionBean;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(String creatTime) {
        this.creatTime = creatTime;
    }

    public void setIllegalCollectionBean(IllegalCollectionBean illegalCollectionBean) {
        this.illegalCollectionBean = illegalCollectionBean;
    }
}
