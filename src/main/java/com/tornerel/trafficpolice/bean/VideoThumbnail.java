/*
 * Pairs a video's duration text with its thumbnail value. Both are set through the only
 * constructor, and neither is ever parsed here.
 */
package com.tornerel.trafficpolice.bean;

/**
 * 视频缩略图属性
 */
public class VideoThumbnail {
    //视频时长（秒）
    public String duration;
    //预览图
    public String thumbnail;

    public VideoThumbnail(String duration, String thumbnail) {
        this.duration = duration;
        this.thumbnail = thumbnail;
    }
}
