/*
 * An officer's id and real name. The fields are package-private, so only code in this package can
 * read them directly.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 任务待选警员列表
 */
public class TaskPoliceList implements Serializable{

    @Expose
    long id;
    @Expose
    String realName;
}
