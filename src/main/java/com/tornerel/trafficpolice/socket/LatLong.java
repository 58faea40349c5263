/*
 * Carries an officer's position and the day's step count as the JSON payload of a location socket
 * message; toString produces that JSON through GsonHelper.
 */
package com.tornerel.trafficpolice.socket;

import app.util.GsonHelper;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 民警位置上报（Socket 消息 POLICE_LOCATION 的 message 内容）
 */
public class LatLong implements Serializable {
    /**
     * totalStep is not set here and stays 0 until assigned.
     */
    public LatLong(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Expose
    public double latitude;
    @Expose
    public double longitude;
    /**
     * 当天累计步数
     */
    @Expose
    public int totalStep;

    /**
     * The JSON text is sent as the message of a SocketMsg.
     */
    @Override
    public String toString() {
        return GsonHelper.toJson(this);
    }
}
