/*
 * An image URL with an upload time held as a long.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Picture implements Serializable {

    @Expose
    public String imgUrl;
    @Expose
    public long uploadTime;

}
