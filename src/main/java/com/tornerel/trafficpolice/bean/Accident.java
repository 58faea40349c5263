/*
 * Holds one accident record: place, time, weather, cause, casualties, mediation and responsibility
 * text, road data, state and the mediating officer. It also has three parallel field groups
 * prefixed pta, ptb and ptc, each with name, plate, id number, phone, and vehicle, behaviour,
 * insurance company, direction and responsibility as id-plus-name pairs. Every field carries
 * @Expose, so a Gson built with excludeFieldsWithoutExposeAnnotation maps all of them by their
 * exact names. Extending LitePalSupport lets LitePal store it as a row, and the accident field
 * links it to an AccidentDetail. The party fields have no accessors and are read and written
 * directly.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class Accident extends LitePalSupport implements Serializable {
    /**
     * Free-text details are kept as strings exactly as entered or received; nothing here parses or
     * validates them.
     */
    @Expose
    public String address;
    @Expose
    public String casualties;  //伤亡情况
    @Expose
    public String causes;     //造成的原因
    @Expose
    public String happenTime;
    @Expose
    public String injuredNum;   //受伤人数
    @Expose
    public String mediationRecord;
    @Expose
    public String responsibility; //责任描述
    @Expose
    public String weather;

    @Expose
    public String memo; //备注信息

    /**
     * Id fields are long and default to 0 when the JSON omits them, so 0 cannot be told apart from
     * an unset id.
     */
    @Expose
    public long roadId;                      //道路ID
    /**
     * causesType and causesName form an id/name pair; their setters are independent, so callers
     * must set both to keep them consistent.
     */
    @Expose
    public long causesType;                  //事故原因类别
    @Expose
    public long roadType;                    //道路类別
    /**
     * The pta group's id number sits here, apart from the rest of that group below; ptb and ptc
     * keep theirs inside their own blocks.
     */
    @Expose
    public String ptaIdNo;
    @Expose
    public String roadName;               //项目道路名称
    @Expose
    public String causesName;        //事故原因类别

    /**
     * Plain int that defaults to 0 for a new object or when the JSON omits it.
     */
    @Expose
    public int state;//事故状态
    @Expose
    public String roadTypeName;//道路类型

    @Expose
    public String ptaName;

    @Expose
    public String ptaCarNo;
    @Expose
    public String ptaPhone;
    @Expose
    public String ptaVehicleName;
    @Expose
    public long ptaVehicleId;
    @Expose
    public String ptaBehaviourName;
    @Expose
    public long ptaBehaviourId;
    @Expose
    public String ptaPolicyNo;
    @Expose
    public long ptaInsuranceCompanyId;
    @Expose
    public String ptaInsuranceCompanyName;
    @Expose
    public String ptaDescribe;
    @Expose
    public  String ptaDirectName;
    @Expose
    public long   ptaDirect;
    @Expose
    public String  ptaResponsibilityName;
    @Expose
    public long  ptaResponsibilityId;

    /**
     * Same layout as the pta block, with every field repeated per party rather than held in a
     * shared type, so a layout change for one party has to be repeated for the others.
     */
    @Expose
    public String ptbName;

    @Expose
    public String ptbCarNo;
    @Expose
    public String ptbIdNo;
    @Expose
    public String ptbPhone;
    @Expose
    public String ptbVehicleName;
    @Expose
    public long ptbVehicleId;
    @Expose
    public String ptbBehaviourName;
    @Expose
    public long ptbBehaviourId;
    @Expose
    public String ptbPolicyNo;
    @Expose
    public long ptbInsuranceCompanyId;
    @Expose
    public String ptbInsuranceCompanyName;
    @Expose
    public String ptbDescribe;
    @Expose
    public  String ptbDirectName;
    @Expose
    public long   ptbDirect;
    @Expose
    public String  ptbResponsibilityName;
    @Expose
    public long  ptbResponsibilityId;

    /**
     * Third party block with the same layout; a party that is not filled stays at null and 0.
     */
    @Expose
    public String ptcName;

    @Expose
    public String ptcCarNo;
    @Expose
    public String ptcIdNo;
    @Expose
    public String ptcPhone;
    @Expose
    public String ptcVehicleName;
    @Expose
    public long ptcVehicleId;
    @Expose
    public String ptcBehaviourName;
    @Expose
    public long ptcBehaviourId;
    @Expose
    public String ptcPolicyNo;
    @Expose
    public long ptcInsuranceCompanyId;
    @Expose
    public String ptcInsuranceCompanyName;
    @Expose
    public String ptcDescribe;
    @Expose
    public  String ptcDirectName;
    @Expose
    public long   ptcDirect;
    @Expose
    public String  ptcResponsibilityName;
    @Expose
    public long  ptcResponsibilityId;

    @Expose
    public String callpoliceMan;  //调停警员
    @Expose
    public String callpoliceManPhone; //调停警员电话

    /**
     * LitePal keeps this association as an AccidentDetail_id column on the accident table, which
     * AccidentDetail.getAccidentb queries to load the record back.
     */
    @Expose
    public AccidentDetail accident;

    /**
     * Accessors only copy the field and add no checks, so a getter and direct field access always
     * see the same value.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getHappenTime() {
        return happenTime;
    }

    public void setHappenTime(String happenTime) {
        this.happenTime = happenTime;
    }

    public long getRoadId() {
        return roadId;
    }

    public void setRoadId(long roadId) {
        this.roadId = roadId;
    }

    public String getRoadName() {
        return roadName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getCausesType() {
        return causesType;
    }

    public void setCausesType(long causesType) {
        this.causesType = causesType;
    }

    public String getCausesName() {
        return causesName;
    }

    public void setCausesName(String causesName) {
        this.causesName = causesName;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getInjuredNum() {
        return injuredNum;
    }

    public void setInjuredNum(String injuredNum) {
        this.injuredNum = injuredNum;
    }

    public long getRoadType() {
        return roadType;
    }

    public void setRoadType(long roadType) {
        this.roadType = roadType;
    }

    public String getRoadTypeName() {
        return roadTypeName;
    }

    public void setRoadTypeName(String roadTypeName) {
        this.roadTypeName = roadTypeName;
    }

    public String getCasualties() {
        return casualties;
    }

    public void setCasualties(String casualties) {
        this.casualties = casualties;
    }

    public String getCauses() {
        return causes;
    }

    public void setCauses(String causes) {
        this.causes = causes;
    }

    public String getMediationRecord() {
        return mediationRecord;
    }

    public void setMediationRecord(String mediationRecord) {
        this.mediationRecord = mediationRecord;
    }

    public String getResponsibility() {
        return responsibility;
    }

    public void setResponsibility(String responsibility) {
        this.responsibility = responsibility;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public AccidentDetail getAccident() {
        return accident;
    }

    public void setAccident(AccidentDetail accident) {
        this.accident = accident;
    }

    public String getCallpoliceMan() {
        return callpoliceMan;
    }

    public void setCallpoliceMan(String callpoliceMan) {
        this.callpoliceMan = callpoliceMan;
    }

    public String getCallpoliceManPhone() {
        return callpoliceManPhone;
    }

    public void setCallpoliceManPhone(String callpoliceManPhone) {
        this.callpoliceManPhone = callpoliceManPhone;
    }
}
