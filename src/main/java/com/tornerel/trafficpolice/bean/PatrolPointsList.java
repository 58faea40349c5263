/*
 * One point of a patrol: two numeric ids, with coordinates kept as strings.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Function:巡查点列表信息
 */
public class PatrolPointsList implements Serializable {

    @Expose
    public long patrolId;
    @Expose
    public long userId;
    @Expose
    public String longitude;
    @Expose
    public String latitude;

}
