/*
 * Models one detail response: two picture lists and one nested record of collected data, all
 * Serializable so the whole object graph can be Java-serialized together.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class IllegallDetail implements Serializable {

    @Expose
    public List<PicList> picList;
    @Expose
    public List<PicList> abnormalPic;

    @Expose
    public IllegalCollect illegalCollect;

    /**
     * Static nested, so it can be created and serialized without an enclosing IllegallDetail; it
     * carries a numeric state next to a text stateName.
     */
    public static class IllegalCollect implements Serializable {

        @Expose
        public String identNo;
        @Expose
        public int state;
        @Expose
        public String stateName;
        @Expose
        public String collectTime;
        @Expose
        public String carNo;
        @Expose
        public String address;
        @Expose
        public long roadId;
        @Expose
        public String roadName;
        @Expose
        public String addressRemark;
        @Expose
        public String userName;
        @Expose
        public String illegalType;

    }


}
