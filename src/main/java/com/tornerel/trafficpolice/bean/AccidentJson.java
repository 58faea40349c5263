/*
 * Pairs an id with a list of AccidentInfoList entries, both null until assigned.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;
import java.util.List;

public class AccidentJson implements Serializable {
    public String id;
    public List<AccidentInfoList> accidentInfoList;
}
