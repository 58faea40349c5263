/*
 * Holds one responsible party's details for an accident record: identity, vehicle, contact, policy
 * number, several chosen category objects, detention flags and photo paths. It extends
 * LitePalSupport, so instances can be stored through LitePal, and it implements Serializable, so a
 * whole instance can be passed as one object. Fields marked @Expose are the ones Gson reads and
 * writes when it is built with excludeFieldsWithoutExposeAnnotation. In that mode, the plain
 * String name fields beside each category object are left out. Every method is a plain getter or
 * setter with no checks, so any field may be null or zero.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

/***
 * 责任人信息
 */
public class Responsible extends LitePalSupport implements Serializable {
    @Expose
    /**姓名*/
    public String name;
    @Expose
    /**身份证号*/
    public String idNo;
    @Expose
    /**车牌号*/
    public String carNo;
    @Expose
    /**电话*/
    public String phone;
    @Expose
    /**保险单号*/
    public String policyNo;
    @Expose
    /**备注*/
    public String resume;
    @Expose
    /**更多信息状态*/
    public String state;
    /**
     * Category object for the responsibility. Its text companion, responsibilityName, is a
     * separate field, and neither setter updates the other.
     */
    @Expose
    public CommonBean responsib;
    public String responsibilityName;
    /**
     * Typed as CommonBean2, unlike the other category fields here, which all use CommonBean.
     */
    @Expose
    public CommonBean2 driverDirect;
    public String directName;
    /**
     * Same pattern as responsib: insurance holds the exposed object, and insuranceCompanyName
     * holds unexposed text that is set on its own.
     */
    @Expose
    public CommonBean insurance;
    public String insuranceCompanyName;
    @Expose
    public CommonBean illegalAction;
    public String behaviourName;
    @Expose
    public CommonBean carType;
    public String vehicleName;
    /**
     * The four isZk flags are ints, not booleans. A flag that is never set stays at the default 0,
     * which the field comments read as "not".
     */
    @Expose
    /**——1-借车    0 -不是*/
    public int isZkCl;
    @Expose
    /**——1-扣行驶证    0 -不是*/
    public int isZkXsz;
    @Expose
    /**——1-扣驾驶证    0 -不是*/
    public int isZkJsz;
    @Expose
    /**——1-扣身份证    0 -不是*/
    public int isZkSfz;
    /**
     * The three photo fields hold path strings only, never image data. A null path means no photo
     * was recorded.
     */
    @Expose
    /**身份证图路径*/
    public String userIdPhotoPath;
    @Expose
    /**违章驾驶证拘留裁决书*/
    public String driveDetainPhotoPath;
    @Expose
    /**违章行车证拘留裁决书*/
    public String drivesDetainPhotoPath;
    /**
     * Reference to an AccidentDetail, which Gson writes as a nested object when exposure allows
     * it.
     */
    @Expose
    public AccidentDetail accident;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPolicyNo() {
        return policyNo;
    }

    public void setPolicyNo(String policyNo) {
        this.policyNo = policyNo;
    }

    public String getResume() {
        return resume;
    }

    public void setResume(String resume) {
        this.resume = resume;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public CommonBean getResponsib() {
        return responsib;
    }

    public void setResponsib(CommonBean responsib) {
        this.responsib = responsib;
    }

    public String getResponsibilityName() {
        return responsibilityName;
    }

    public void setResponsibilityName(String responsibilityName) {
        this.responsibilityName = responsibilityName;
    }

    public CommonBean getInsurance() {
        return insurance;
    }

    public void setInsurance(CommonBean insurance) {
        this.insurance = insurance;
    }

    public String getInsuranceCompanyName() {
        return insuranceCompanyName;
    }

    public void setInsuranceCompanyName(String insuranceCompanyName) {
        this.insuranceCompanyName = insuranceCompanyName;
    }

    public CommonBean getIllegalAction() {
        return illegalAction;
    }

    public void setIllegalAction(CommonBean illegalAction) {
        this.illegalAction = illegalAction;
    }

    public String getBehaviourName() {
        return behaviourName;
    }

    public void setBehaviourName(String behaviourName) {
        this.behaviourName = behaviourName;
    }

    public CommonBean getCarType() {
        return carType;
    }

    public void setCarType(CommonBean carType) {
        this.carType = carType;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public CommonBean2 getDriverDirect() {
        return driverDirect;
    }

    public void setDriverDirect(CommonBean2 driverDirect) {
        this.driverDirect = driverDirect;
    }

    public String getDirectName() {
        return directName;
    }

    public void setDirectName(String directName) {
        this.directName = directName;
    }

    public int getIsZkCl() {
        return isZkCl;
    }

    public void setIsZkCl(int isZkCl) {
        this.isZkCl = isZkCl;
    }

    public int getIsZkXsz() {
        return isZkXsz;
    }

    public void setIsZkXsz(int isZkXsz) {
        this.isZkXsz = isZkXsz;
    }

    public int getIsZkJsz() {
        return isZkJsz;
    }

    public void setIsZkJsz(int isZkJsz) {
        this.isZkJsz = isZkJsz;
    }

    public int getIsZkSfz() {
        return isZkSfz;
    }

    public void setIsZkSfz(int isZkSfz) {
        this.isZkSfz = isZkSfz;
    }

    public String getUserIdPhotoPath() {
        return userIdPhotoPath;
    }

    public void setUserIdPhotoPath(String userIdPhotoPath) {
        this.userIdPhotoPath = userIdPhotoPath;
    }

    public String getDriveDetainPhotoPath() {
        return driveDetainPhotoPath;
    }

    public void setDriveDetainPhotoPath(String driveDetainPhotoPath) {
        this.driveDetainPhotoPath = driveDetainPhotoPath;
    }

    public String getDrivesDetainPhotoPath() {
        return drivesDetainPhotoPath;
    }

    public void setDrivesDetainPhotoPath(String drivesDetainPhotoPath) {
        this.drivesDetainPhotoPath = drivesDetainPhotoPath;
    }

    public AccidentDetail getAccident() {
        return accident;
    }

    public void setAccident(AccidentDetail accident) {
        this.accident = accident;
    }
}
