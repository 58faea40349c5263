/*
 * LitePal row of a day's step data. id has only a getter because LitePal fills it on save. Callers
 * that need numbers must parse step and clockInStep themselves.
 */
package com.tornerel.trafficpolice.bean;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

/**
 * 每日步数: one row per date (creatTime yyyy-MM-dd). Step and clockInStep are stored as strings.
 */
public class StepBean extends LitePalSupport implements Serializable {
    private long id;
    private String step;
    private String clockInStep;     //签到时的计步器读数
    private String creatTime;

    public long getId() {
        return id;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getClockInStep() {
        return clockInStep;
    }

    public void setClockInStep(String clockInStep) {
        this.clockInStep = clockInStep;
    }

    public String getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(String creatTime) {
        this.creatTime = creatTime;
    }
}
