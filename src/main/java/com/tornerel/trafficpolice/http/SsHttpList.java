/*
 * A Gson-mapped page of results with a total count, a permission flag and a list of serializable
 * items.
 */
package com.tornerel.trafficpolice.http;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class SsHttpList<T extends Serializable> implements Serializable {

    @Expose
    public int total;

    @Expose
    public boolean permission;

    public List<T> list;
}
