/*
 * Weather snapshot made of text fields for condition, temperature, wind direction, wind power and
 * humidity. One constructor fills only the weather text; the other leaves every field null.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 天气类
 */
public class Weather implements Serializable {
    @Expose
    public String weather;//天气
    @Expose
    public String temperature;//气温
    @Expose
    public String winddirection;//风向
    @Expose
    public String windpower; //风力
    @Expose
    public String humidity;

    public Weather(String winfo) {
        super();
        weather = winfo;
    }

    public Weather() {
        super();
    }
}
