/*
 * A notice with a numeric type, an id and a sound value.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class NoticeMsg implements Serializable {

    /**
     * A string tag; type is an int, so this class never compares the constant with it.
     */
    public static final String POLICE = "police"; // 接出警消息

    @Expose
    public int type;
    @Expose
    public long id;
    @Expose
    public String sound;
}
