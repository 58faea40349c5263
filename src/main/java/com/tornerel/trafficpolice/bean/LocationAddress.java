/*
 * Holds one located address: a coordinate pair, the section it lies in and the full address text.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Function:一条地址信息
 */
public class LocationAddress implements Serializable {

    @Expose
    public LatLng latLng; // 经纬度信息
    @Expose
    public String section; // 所在区段
    @Expose
    public String address; // 完整的地址信息

    /**
     * Wraps the raw coordinates in a new LatLng and delegates to the three-argument constructor.
     */
    public LocationAddress(double latitude, double longitude, String locationSection, String address) {
        this(new LatLng(latitude, longitude), locationSection, address);
    }

    /**
     * Leaves all three fields null for code that fills them afterwards.
     */
    public LocationAddress() {
    }

    public LocationAddress(LatLng latLng, String section, String address) {
        this.latLng = latLng;
        this.section = section;
        this.address = address;
    }

    public static class LatLng implements Serializable {

        @Expose
        public double latitude;
        @Expose
        public double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Copies the pair into the AMap 2D SDK's own LatLng type for use on that map; each call
         * makes a new object.
         */
        public com.amap.api.maps2d.model.LatLng toGaodeLatLng() {
            return new com.amap.api.maps2d.model.LatLng(latitude, longitude);
        }
    }

}
