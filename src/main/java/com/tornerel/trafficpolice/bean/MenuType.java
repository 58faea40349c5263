/*
 * Pairs a numeric type with its name.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class MenuType implements Serializable {
    @Expose
    public int type;
    @Expose
    public String name;
}
