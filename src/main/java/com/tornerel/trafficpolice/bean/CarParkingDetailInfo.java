/*
 * Bundles a parking detail for Gson: its picture list plus two CarParkingInfo records, one for the
 * operation and one for the yard collection.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class CarParkingDetailInfo implements Serializable {
    @Expose
    public List<ImgUpload> pictureList;
    @Expose
    public CarParkingInfo operation;
    @Expose
    public CarParkingInfo carYardCollect;
}
