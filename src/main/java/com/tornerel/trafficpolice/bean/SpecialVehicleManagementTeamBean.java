/*
 * Team entry for special vehicles with its id, name, parentId, an int flag and a remark, all
 * exposed to Gson.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 特殊车辆团队
 */
public class SpecialVehicleManagementTeamBean implements Serializable {
    @Expose
    public long id;
    @Expose
    public String name;
    @Expose
    public long parentId;
    @Expose
    public int flag;
    @Expose
    public String remark;
}
