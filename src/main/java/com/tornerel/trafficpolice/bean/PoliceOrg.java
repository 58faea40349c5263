package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PoliceOrg implements Serializable {

    @Expose
    public String name;
    @Expose
    public String code;
    @Expose
    public String password;

    public boolean isSelect = false;

}
