/*
 * One accident case as handled or stored locally. It wraps an Accident, the case's photos, its
 * party list and the flags in accidentVo, plus local bookkeeping: owner, type, saved page
 * progress, an info string and a creation time. The plain getters return what Gson or a setter put
 * in memory. getAccidentb, getPics and getAccidents instead query LitePal for rows whose
 * AccidentDetail_id equals this object's id, so they only see records saved against it.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

/**
 * 受理事故详情
 */
public class AccidentDetail extends LitePalSupport implements Serializable {
    @Expose
    public Accident accident;
    @Expose
    public List<PicList> picList;
    public List<Responsible> accidentList;

    /**
     * LitePal treats a field named id as the row key; it stays 0 until the object is saved, and
     * the queries below then look for AccidentDetail_id = 0.
     */
    private int id;
    private String userId;
    private int type;
    private int progress;       //progress 保存的事故当前页，通过界面调转

    //-------------数据库添加-----------
    //保存当前事故的详情，再次编辑时候传回来
    private String  accidentInfoStr;
    private String  creatTime;

    //-------------SQlite保存添加-----------
    //保存当前事故基础信息
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Accident getAccident() {
        return accident;
    }

    /**
     * findLast returns the most recently saved matching row, or null if none is linked to this id.
     */
    public Accident getAccidentb() {return LitePal.where("AccidentDetail_id = ?", String.valueOf(id)).findLast(Accident.class);}

    public void setAccident(Accident accident) {
        this.accident = accident;
    }

    //保存当前事故的所有照片
    public List<PicList> getPicList() {
        return picList;
    }

    public List<PicList> getPics() {
        // Returns an empty list when no photos are linked; unlike getPicList it ignores the
        // in-memory list.
        return LitePal.where("AccidentDetail_id = ?", String.valueOf(id)).find(PicList.class);

    }

    public void setPicList(List<PicList> picList) {
        this.picList = picList;
    }

    //保存当前事故的所有当事人信息
    public List<Responsible> getAccidentList() {
        return accidentList;
    }

    public List<Responsible> getAccidents() {
        // Same query pattern for Responsible rows; the in-memory accidentList is not consulted.
        return LitePal.where("AccidentDetail_id = ?", String.valueOf(id)).find(Responsible.class);

    }

    public void setAccidentList(List<Responsible> accidentList) {
        this.accidentList = accidentList;
    }

    //-------------数据库添加-----------
    public String getAccidentInfoStr() {
        return accidentInfoStr;
    }

    public void setAccidentInfoStr(String accidentInfoStr) {
        this.accidentInfoStr = accidentInfoStr;
    }

    public String getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(String creatTime) {
        this.creatTime = creatTime;
    }

    /**
     * Twelve int flags, four per party prefix (Cl, Sfz, Xsz, Jsz for pta, ptb and ptc); each reads
     * 0 when the JSON omits it.
     */
    public static class AccidentVo implements Serializable {
        @Expose
        public int ptbIsZkCl;
        @Expose
        public int ptbIsZkSfz;
        @Expose
        public int ptbIsZkXsz;
        @Expose
        public int ptbIsZkJsz;
        @Expose
        public int ptaIsZkCl;
        @Expose
        public int ptaIsZkSfz;
        @Expose
        public int ptaIsZkXsz;
        @Expose
        public int ptaIsZkJsz;
        @Expose
        public int ptcIsZkCl;
        @Expose
        public int ptcIsZkSfz;
        @Expose
        public int ptcIsZkXsz;
        @Expose
        public int ptcIsZkJsz;

    }

    @Expose
    public AccidentVo accidentVo;


}
