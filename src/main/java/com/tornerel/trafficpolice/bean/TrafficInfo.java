/*
 * Duty plan details: project start and end dates, four work-time strings, route points, the road
 * crossed, and a list of detention spots, each with a name and address.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/***
 * 应勤
 */
public class TrafficInfo implements Serializable {
    @Expose
    public String projectStartDate;
    @Expose
    public String projectendDate;
    @Expose
    public String projectWorkTime1;
    @Expose
    public String projectWorkTime2;
    @Expose
    public String projectWorkTime3;
    @Expose
    public String projectWorkTime4;
    @Expose
    public String routePoints;
    @Expose
    public String acrossRoad;
    @Expose
    public List<RouteDetention> routeDetentionList;

    /**
     * Element type of routeDetentionList. It is static, so it can be created without an enclosing
     * TrafficInfo instance.
     */
    public static class RouteDetention implements Serializable {
        @Expose
        public String name;
        @Expose
        public String address;
    }
}
