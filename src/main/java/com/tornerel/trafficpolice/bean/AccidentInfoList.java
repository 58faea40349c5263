/*
 * Holds one id, name and responsibility id, all strings and all set together by the constructor;
 * AccidentJson keeps a list of these.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;

public class AccidentInfoList implements Serializable {
    public String id;
    public String name;
    public String responsibilityId;

    public AccidentInfoList(String id, String name, String responsibilityId) {
        this.id = id;
        this.name = name;
        this.responsibilityId = responsibilityId;
    }
}
