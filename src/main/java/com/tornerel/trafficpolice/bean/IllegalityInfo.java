/*
 * Holds three string settings; each is a public field Gson can fill and also has a matching getter
 * and setter, so both routes read and write the same value.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Function:巡查设置
 */
public class IllegalityInfo implements Serializable {
    /**
     * The three fields have no defaults and stay null until they are set or parsed.
     */
    @Expose
    public String facility;
    @Expose
    public String facilityData;
    @Expose
    public String facilitySite;

    public String getFacility() {
        return facility;
    }

    public void setFacility(String facility) {
        this.facility = facility;
    }

    public String getFacilityData() {
        return facilityData;
    }

    public void setFacilityData(String facilityData) {
        this.facilityData = facilityData;
    }

    public String getFacilitySite() {
        return facilitySite;
    }

    public void setFacilitySite(String facilitySite) {
        this.facilitySite = facilitySite;
    }
}
