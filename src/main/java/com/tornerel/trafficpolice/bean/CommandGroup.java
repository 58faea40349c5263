/*
 * A command group's id and name.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CommandGroup implements Serializable {
    @Expose
    public long id;
    @Expose
    public String name;

    /**
     * Returns only the name, so anything that displays the object through toString shows the name,
     * and a null name shows as null.
     */
    @Override
    public String toString() {
        return name;
    }
}
