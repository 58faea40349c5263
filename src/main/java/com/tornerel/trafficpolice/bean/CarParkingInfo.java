/*
 * Holds one detained or parked vehicle's record for Gson mapping and Java serialization.
 * carTypeName, illegalName, policeId and departmentId have no @Expose, so a Gson instance that
 * excludes unexposed fields skips them.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CarParkingInfo implements Serializable {
    @Expose
    public long carType; //车辆类型
    /**
     * carType is numeric, and this readable name is not exposed, so it has to be set separately
     * from the JSON.
     */
    public String carTypeName;
    @Expose
    public String carColor; //车身颜色
    @Expose
    public String carNo; //车牌号
    @Expose
    public String engineNo; //发动机号
    @Expose
    public String chassisNo; //车身架号
    @Expose
    public String drivingNo; //行驶证号码
    @Expose
    public String mandatoryNo;
    @Expose
    public int collectId; //车辆收集表id
    @Expose
    public String remarks; //备注
    @Expose
    public long illegalType;
    @Expose
    public String yardName;  //扣车地点
    @Expose
    public String departmentName;
    @Expose
    public String buckleDateStr; //扣车时间
    @Expose
    public String detainDateStr; //入库时间
    @Expose
    public String realName;  //扣车执勤
    @Expose
    public String detainRealName; //入库执勤
    @Expose
    public String detainPlace;  //管辖交警单位
    @Expose
    public String releaseDateStr;  //放行时间
    @Expose
    public String releaseRealName;  //放行执勤
    @Expose
    public int noneCarNo;  //是否无牌车类型的扣车
    /**
     * labelType is a String holding a code, so it compares as text, not as an int.
     */
    @Expose
    public String labelType;      //标签类型（1：停车加盟店，2：扣车租车场）
    @Expose
    public int status; //状态：1已放行；0未放行
    public String illegalName;  //违法记录
    public long policeId;
    public long departmentId;

}
