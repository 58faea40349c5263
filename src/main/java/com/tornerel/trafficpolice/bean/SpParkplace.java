/*
 * Read-only Serializable model of one parking space: id, number, lot name, status, update time and
 * distance. The boxed types leave status, updatetime and distance null when absent, so callers
 * that unbox must check for null first.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;

/**
 * 智慧停车泊位
 */
public class SpParkplace implements Serializable {
    private String pkParkplaceId;

    private String placenum;

    private String parklotname;

    private Integer status;

    private Long updatetime;

    private Double distance;

    public String getPkParkplaceId() {
        return pkParkplaceId;
    }

    public String getPlacenum() {
        return placenum;
    }

    public String getParklotname() {
        return parklotname;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getUpdatetime() {
        return updatetime;
    }

    public Double getDistance() {
        return distance;
    }
}
