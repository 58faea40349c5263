/*
 * A Gson-mapped page of results holding a total count and a list of serializable items.
 */
package com.tornerel.trafficpolice.http;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class HttpList<T extends Serializable> implements Serializable {

    @Expose
    public int total;
    public List<T> list;
}
