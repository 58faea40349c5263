/*
 * Sign-in and sign-out response: a long timestamp plus the SigninBean records.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * 签到，签退
 */
public class SignList implements Serializable {

    @Expose
    public long currentTime;//当前时间

    @Expose
    public List<SigninBean> list;
}
