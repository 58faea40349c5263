/*
 * A camera type that adds its own id and typeName to whatever TypeBean declares.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class EPoliceType extends TypeBean implements Serializable {
    @Expose
    public long id;
    @Expose
    public String typeName;
}
