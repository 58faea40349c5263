/*
 * Gathers everything shown for one key vehicle: the owning company and its images, the vehicle and
 * its images, its route, its drivers and its remarks, plus online and binding flags. Each nested
 * type is a static class implementing Serializable, so the whole tree can be Java-serialized as
 * one object. Gson reads it from one nested JSON object, and any key absent from that JSON leaves
 * its field null, or zero or false for primitives.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * Function:重点车辆信息
 */
public class KeyCarInfo implements Serializable {

    /**
     * memberInfo and memberImgList describe the company, and vehicle and vehicleImgList describe
     * the car; callers should expect any of these lists to be null.
     */
    @Expose
    public CarState memberInfo; //车企信息
    @Expose
    public List<KeyCarImg> memberImgList;//车企客户图片信息
    @Expose
    public TravelRoute vehicleRoute; //行驶路线
    @Expose
    public CarInfo vehicle; //车辆信息
    @Expose
    public List<KeyCarImg> vehicleImgList;//车辆图片信息
    @Expose
    public List<Driver> driverList; //驾驶员信息列表
    @Expose
    public List<CarRemark> vehicleRemarkList;//车辆备注列表
    /**
     * isOnline is a boolean, but isBindGps and isReportEdit are ints, so their JSON values must be
     * numbers; Gson rejects true or false for an int field.
     */
    @Expose
    public boolean isOnline;//是否在线
    @Expose
    public int isBindGps;//是否绑巡航仪
    @Expose
    public String memberArea;//企业区域
    @Expose
    public int isReportEdit;//是否允许编辑车企信息

    //车企信息
    public static class CarState implements Serializable {
        @Expose
        public String memFormNo;//车企编号
        @Expose
        public String name;//车企名称
        @Expose
        public String licenseno; //许可证号
        @Expose
        public String address;//许可证地址
        @Expose
        public String contact;//法人代表人
        @Expose
        public String contactphone;//法人联系电话
        @Expose
        public String safer;//安全负责人
        @Expose
        public String safePhone;//安全联系电话
        @Expose
        public String manager;//运管负责人
        @Expose
        public String managePhone;//运管联系电话
        /**
         * Licence validity bounds are longs rather than formatted strings, so callers format them
         * for display.
         */
        @Expose
        public long licenseTimeStart;//开始生效时
        @Expose
        public long licenseTimeEnd;//结束生效时间
        @Expose
        public int memtype; //企业部门类型 1：17  2：18  3：17和18
    }

    //车辆信息
    public static class CarInfo implements Serializable {
        @Expose
        public String carriageOutsideH;//车厢外长宽高
        @Expose
        public String selfNo;//车辆自编号
        @Expose
        public String vehicleid;//车辆唯一id
        @Expose
        public String plateno;//车牌号
        @Expose
        public int carType;//车牌颜色 1黄 2蓝 3黑 4白
        @Expose
        public String factoryno;//车辆识别码
        @Expose
        public String motorid;//发动机号
        @Expose
        public String driver;//驾驶员
        @Expose
        public String drivermobile;//驾驶员电话
        @Expose
        public String dvrcard;//巡航仪卡号
        /**
         * The three expiry dates below are long values like the licence bounds, and isPay is an
         * int flag.
         */
        @Expose
        public long bussInsuranceTimeEnd;//商业保险到期日期
        @Expose
        public long compInsuranceTimeEnd;//交强险到期日期
        @Expose
        public long inspectTimeEnd;//年审有效期
        @Expose
        public String remark;//备注
        @Expose
        public String description;//车辆信息描述
        @Expose
        public String status;//当前状态
        @Expose
        public int isPay;//是否按时缴费
    }

    //车辆图片
    public static class KeyCarImg implements Serializable {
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
         * Returns mediaUrl, so a List<KeyCarImg> prints as its URLs, e.g. [u1, u2]; the same type
         * serves the company, vehicle and driver image lists.
         */
        @Override
        public String toString() {
            return mediaUrl;
        }
    }

    //驾驶员信息
    public static class Driver implements Serializable {
        @Expose
        public String driverName;//驾驶员名称
        @Expose
        public String driverCode;//驾驶证号
        /**
         * All four date fields of a driver are longs; sex is an int code.
         */
        @Expose
        public long invalidDate;//驾驶证到期
        @Expose
        public long certificationDate;//从业资格证日期
        @Expose
        public String drivingType;//准予驾车类型
        @Expose
        public long licenceInvalidTime;//从业证到期时间
        @Expose
        public String driverLicence;//从业资格证号
        @Expose
        public String address;//住址
        @Expose
        public int sex;//性别
        @Expose
        public String telephone;//联系电话
        @Expose
        public List<KeyCarImg> driverImgList;//客户图片信息
    }

    //备注
    public static class CarRemark implements Serializable {
        @Expose
        public String content;//内容
        @Expose
        public String name;//备注人
        @Expose
        public long createTime;//创建时间
    }

    //行驶路线
    public static class TravelRoute implements Serializable {
        @Expose
        public String route;//行驶路线
        @Expose
        public String quantity;//货运数量
        @Expose
        public String jobSite;//作业地点
        /**
         * Entry and exit times are longs, while quantity is kept as a string.
         */
        @Expose
        public long jobStartTime;//进场时间
        @Expose
        public long jobEndTime;//出厂时间
    }
}
