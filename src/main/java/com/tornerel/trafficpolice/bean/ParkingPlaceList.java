/*
 * Describes one parking place and its lot. Its private fields are read and written by Gson through
 * reflection, and public getters and setters serve the rest of the code. Apart from the int
 * parkingStatus, every value is a string, coordinates included, so callers parse longtitude and
 * latitude before using them as numbers. toString lists every field for logging.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ParkingPlaceList implements Serializable {

    /**
     * parkingStatus is an int, while status below is a separate string; each is set on its own and
     * neither is derived from the other.
     */
    @Expose
    private int parkingStatus;
    /**
     * The three flag fields are strings, not booleans.
     */
    @Expose
    private String workFlag;
    @Expose
    private String repairFlag;
    @Expose
    private String evidenceFlag;
    @Expose
    private String parklotid;
    @Expose
    private String parklotname;
    @Expose
    private String parkplaceid;
    @Expose
    private String placenum;
    @Expose
    private String area;
    @Expose
    private String parktype;
    /**
     * The coordinates arrive as strings; Double.parseDouble throws on null or an empty string, so
     * callers check them before parsing.
     */
    @Expose
    private String longtitude;
    @Expose
    private String latitude;
    @Expose
    private String status;
    @Expose
    private String updatetime;

    /**
     * The getters and setters below copy values straight through without checks, so null and empty
     * strings pass unchanged.
     */
    public int getParkingStatus() {
        return parkingStatus;
    }

    public void setParkingStatus(int parkingStatus) {
        this.parkingStatus = parkingStatus;
    }

    public String getWorkFlag() {
        return workFlag;
    }

    public void setWorkFlag(String workFlag) {
        this.workFlag = workFlag;
    }

    public String getRepairFlag() {
        return repairFlag;
    }

    public void setRepairFlag(String repairFlag) {
        this.repairFlag = repairFlag;
    }

    public String getEvidenceFlag() {
        return evidenceFlag;
    }

    public void setEvidenceFlag(String evidenceFlag) {
        this.evidenceFlag = evidenceFlag;
    }

    public String getParklotid() {
        return parklotid;
    }

    public void setParklotid(String parklotid) {
        this.parklotid = parklotid;
    }

    public String getParklotname() {
        return parklotname;
    }

    public void setParklotname(String parklotname) {
        this.parklotname = parklotname;
    }

    public String getParkplaceid() {
        return parkplaceid;
    }

    public void setParkplaceid(String parkplaceid) {
        this.parkplaceid = parkplaceid;
    }

    public String getPlacenum() {
        return placenum;
    }

    public void setPlacenum(String placenum) {
        this.placenum = placenum;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getParktype() {
        return parktype;
    }

    public void setParktype(String parktype) {
        this.parktype = parktype;
    }

    public String getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(String longtitude) {
        this.longtitude = longtitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    /**
     * Builds a one-line dump of all fourteen fields, with strings quoted; a place with
     * parkingStatus 1, parklotname A and nothing else set prints ParkingPlaceList{parkingStatus=1,
     * workFlag='null', ... parklotname='A', ...}.
     */
    @Override
    public String toString() {
        return "ParkingPlaceList{" +
                "parkingStatus=" + parkingStatus +
                ", workFlag='" + workFlag + '\'' +
                ", repairFlag='" + repairFlag + '\'' +
                ", evidenceFlag='" + evidenceFlag + '\'' +
                ", parklotid='" + parklotid + '\'' +
                ", parklotname='" + parklotname + '\'' +
                ", parkplaceid='" + parkplaceid + '\'' +
                ", placenum='" + placenum + '\'' +
                ", area='" + area + '\'' +
                ", parktype='" + parktype + '\'' +
                ", longtitude='" + longtitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", status='" + status + '\'' +
                ", updatetime='" + updatetime + '\'' +
                '}';
    }
}
