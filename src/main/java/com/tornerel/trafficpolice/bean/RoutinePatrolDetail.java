/*
 * Bundles one patrol's detail as Gson fills it: route info, the ordered patrol points, the patrol
 * status, officers' GPS entries, the current time and the sign records. The static nested classes
 * are the element types of those lists. Everything is Serializable, so the whole tree can travel
 * as one object.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 点线巡逻详情
 */
public class RoutinePatrolDetail implements Serializable {

    @Expose
    public PatrolInfo patrolInfo;
    @Expose
    public List<PatrolLocationList> patrolLocationList;
    @Expose
    /**巡逻 0-未开启 1-巡逻中 2-中断 */
    public int status;
    @Expose
    public List<CommandSearchPolice> userGpsList;
    @Expose
    /**当前时间*/
    public Date nowDate;
    @Expose
    public List<PatrolSignList> patrolSignList;

    public static class PatrolInfo implements Serializable{
        @Expose
        public String wayName;
        @Expose
        /**距离*/
        public double distance;
        @Expose
        public String points;
        @Expose
        public String expTime;
    }

    public static class PatrolLocationList implements Serializable{
        @Expose
        public String longitude;
        @Expose
        public String latitude;
        /**
         * Ordering value for the point. Nothing here sorts by it, so the list keeps the order it
         * was given in.
         */
        @Expose
        public int sort;
        @Expose
        public long partrolId;
        @Expose
        public int status;
        @Expose
        public String partrolName;
        @Expose
         /**0 打卡点 1警员 */
        public int type;
        @Expose
        public String signTime;
    }

    public static class PatrolSignList implements Serializable {
        /**
         * createTime is a long, while signTime in PatrolLocationList is a string, so the two need
         * different handling.
         */
        @Expose
        public long createTime;
        @Expose
        public int pointType;
    }
}
