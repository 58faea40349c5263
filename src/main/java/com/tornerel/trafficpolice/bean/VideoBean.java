/*
 * One video record: id, path, collection time, memo, coordinates, address, length in whole seconds
 * and preview image. The coordinates are strings, so they must be parsed before any arithmetic.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class VideoBean implements Serializable {

    //id
    @Expose
    public long id;
    //路径
    @Expose
    public String path;
    //采集时间
    @Expose
    public String collectTime;
    //备注
    @Expose
    public String memo;
    //经度
    @Expose
    public String longitude;
    //纬度
    @Expose
    public String latitude;
    //地址
    @Expose
    public String address;
    //视频时长（秒）
    @Expose
    public int videoLength;
    //预览图
    @Expose
    public String previewUrl;
}
