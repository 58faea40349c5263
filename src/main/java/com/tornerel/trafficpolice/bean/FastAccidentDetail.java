/*
 * Serializable holder of one party's id and name, with getters only. toString prints both in
 * quotes for debug output.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;

/**
 * 快赔记录单的当事方
 */
public class FastAccidentDetail implements Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "FastAccidentDetail{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
