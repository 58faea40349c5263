/*
 * Groups a command search response: resultList and userGpsList both hold CommandSearchPolice
 * entries, and totalList holds online and offline counts.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class CommandPolice implements Serializable {
    @Expose
    public List<CommandSearchPolice> resultList;
    @Expose
    public List<CommandPoliceLine> totalList;
    @Expose
    public List<CommandSearchPolice> userGpsList;

}
