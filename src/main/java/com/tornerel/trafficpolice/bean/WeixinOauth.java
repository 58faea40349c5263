/*
 * OAuth token response whose field names match the JSON keys exactly, so Gson maps them without
 * renaming. Every value, including expires_in, is a String and needs parsing before any
 * arithmetic.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class WeixinOauth implements Serializable {
    @Expose
    public String
            access_token,
            expires_in,
            refresh_token,
            openid,
            scope,
            unionid;
}
