/*
 * Wraps an unprocessed ban-breaking record: the nested IllegalCollect holds the record fields, and
 * the outer bean adds its pictures and a road name.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * 闯禁令—未处理详情
 */
public class BanbreakCollected implements Serializable {
    @Expose
    public IllegalCollect illegalCollect;
    @Expose
    public List<Picture> pictures;
    /**
     * roadName also appears in IllegalCollect; the two are separate fields that Gson fills
     * independently.
     */
    @Expose
    public String roadName;

    /**
     * Static, so it is built without an outer instance; Java serialization of the outer bean
     * writes this object too.
     */
    public static class IllegalCollect implements Serializable {
        @Expose
        public String carNo;

        @Expose
        public String collectTime;
        @Expose
        public String address;
        @Expose
        public String roadName;
        @Expose
        public long id;
        @Expose
        public long roadId;
    }
}
