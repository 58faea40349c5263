/*
 * Gson model of a picklist option keyed by a type code. equals and hashCode use only type, so two
 * entries with the same code but different names count as one.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 通用选项（类型编码 + 名称），如道路类型、行驶方向、文化程度
 */
public class CommonBean2 implements Serializable {
    @Expose
    public long type;
    @Expose
    public String name;

    public CommonBean2(long type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Items are the same option when their type codes match, so a selection rebuilt from a detail
     * is found again in the option list.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CommonBean2 && ((CommonBean2) o).type == type;
    }

    @Override
    public int hashCode() {
        // Folds the upper 32 bits of type into the lower ones, as Long.hashCode does.
        return (int) (type ^ (type >>> 32));
    }

    /**
     * Returns name alone, so list widgets that call toString show the option name.
     */
    @Override
    public String toString() {
        return name;
    }
}
