/*
 * Describes a courier with licence, contact, rating and photo, plus two DeliveryCompany lists, one
 * for companies and one for vehicles.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * 快递员
 */
public class CourierInfo implements Serializable {
    @Expose
    public String id;
    @Expose
    public String licenseNo;//驾驶证号
    @Expose
    public String name;// 姓名
    @Expose
    public String telephone;//手机号
    @Expose
    public int score;//平均分
    @Expose
    public String picUrl;//照片
    @Expose
    public int scoreCount;//评分次数
    /**
     * A comma-separated String, so it must be split to read the individual types.
     */
    @Expose
    public String deliveryTypeStr;//递类型,多个值逗号隔开,1-包裹，2-邮件，3-文件
    @Expose
    public List<DeliveryCompany> dcList;//快递公司
    @Expose
    public List<DeliveryCompany> dvList;//车辆
}
