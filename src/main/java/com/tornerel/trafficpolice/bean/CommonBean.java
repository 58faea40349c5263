/*
 * Gson model of a picklist option whose equals and hashCode use only id, so name and isSelect
 * never affect lookups in lists or sets.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 通用选项（id + 名称），如道路、事故原因、车辆类型
 */
public class CommonBean implements Serializable {
    @Expose
    public long id;
    @Expose
    public String name;
    /**
     * Set by the screens while picking; not part of the server's data.
     */
    public boolean isSelect;

    public CommonBean() {
    }

    public CommonBean(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Items are the same option when their ids match, so a selection rebuilt from a detail is
     * found again in the option list.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CommonBean && ((CommonBean) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the upper 32 bits of id into the lower ones, as Long.hashCode does, so equal ids
        // give equal hashes.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Returns name alone, so list widgets that call toString show the option name.
     */
    @Override
    public String toString() {
        return name;
    }
}
