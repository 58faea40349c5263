/*
 * One media item with the same six fields as KeyCarInfo.KeyCarImg.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

/**
 * Function:重点车辆图片
 */
public class KeyCarImgBean {
    @Expose
    public String id;
    @Expose
    public String mediaUrl;
    @Expose
    public String mediaThumbUrl;
    @Expose
    public String mediaThumbWaterUrl;
    @Expose
    public String resType;
    @Expose
    public int isID;

    /**
     * Returns mediaUrl, so logging a list of these prints its URLs.
     */
    @Override
    public String toString() {
        return mediaUrl;
    }
}
