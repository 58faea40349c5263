/*
 * Three menu lists, each made of codes with user and organisation flags.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class MenuInfo implements Serializable {

    @Expose
    public List<ClassifyMenuInfo> policeList; // 巡查右键菜单
    @Expose
    public List<ClassifyMenuInfo> accidentList; // 事故右键菜单
    @Expose
    public List<ClassifyMenuInfo> illList; // 违规右键菜单


    /**
     * Not static, so each instance holds a reference to its enclosing MenuInfo, and serializing it
     * also serializes that outer object.
     */
    public class ClassifyMenuInfo implements Serializable {

        @Expose
        public String code;
        @Expose
        public boolean isUser;
        @Expose
        public boolean isOrg;
    }
}
