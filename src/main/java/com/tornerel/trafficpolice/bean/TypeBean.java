/*
 * Pairs a type string with an isShow flag, both exposed to Gson.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

public class TypeBean {
    @Expose
    public boolean isShow;
    @Expose
    public String type;
}
