/*
 * Wraps a single Gson-exposed userId string.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class UserInfo implements Serializable {
    @Expose
    public String userId;//用户手机号
}
