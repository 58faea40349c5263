package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class IllOperation implements Serializable {
    @Expose
    public String title; //标题
    @Expose
    public String content;  //内容
    @Expose
    public String createTime;  //时间
    @Expose
    public String address;  //地址
    /**
     * Boxed Doubles may be null when the JSON omits the coordinates.
     */
    @Expose
    public Double longitude;  //经度
    @Expose
    public Double latitude;
    @Expose
    public String carno;  //车牌号
    @Expose
    public String devno;  //设备编码
    @Expose
    public int type;   //1.拍照 2.后视录频 3.正前方录频 4布控超速 5.表面DSRC超速
    @Expose
    public String originalPic;
    /**
     * flag and isExempt are ints holding 0 or 1, not booleans.
     */
    @Expose
    public int flag; //是否签名 0表示没有签名；1表示已经签名
    @Expose
    public int isExempt; //“0”不免罚；“1”免罚  可根据是否签名，是否上传免罚材料来动态设置值

}
