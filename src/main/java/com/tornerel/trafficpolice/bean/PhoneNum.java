/*
 * Holds a phone number together with an interface URL string, both read from JSON.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Function:当前登录用户手机号码
 */
public class PhoneNum implements Serializable {

    @Expose
    public String phone;
    @Expose
    public String interfaceUrl;

}
