/*
 * Pairs a display name with an int fragment code, both set by the only constructor.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;

public class HomeListPer implements Serializable {

    public HomeListPer(String name, int fragment) {
        this.name = name;
        this.fragment = fragment;
    }

    public String name;
    public int fragment;

}
