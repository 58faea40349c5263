/*
 * One picture record that Gson can fill from JSON and, because it extends LitePalSupport, that
 * LitePal can also store in its database.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class PicList extends LitePalSupport implements Serializable {

    @Expose
    public long id;
    @Expose
    public String picName;
    @Expose
    public String imgUrl;
    @Expose
    public long uploadTime;
    /**
     * Links the picture to an AccidentDetail; Java serialization writes that object along with the
     * picture, so it must itself be serializable.
     */
    @Expose
    public AccidentDetail accident;

    /**
     * The accessors below pass values through unchanged.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPicName() {
        return picName;
    }

    public void setPicName(String picName) {
        this.picName = picName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public AccidentDetail getAccident() {
        return accident;
    }

    public void setAccident(AccidentDetail accident) {
        this.accident = accident;
    }

}
