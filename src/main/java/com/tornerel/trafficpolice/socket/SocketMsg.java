/*
 * Wire format for socket messages, holding a sender id, a MsgType code and a string payload.
 * toString() turns it into JSON through GsonHelper, and incoming text is parsed back into it.
 */
package com.tornerel.trafficpolice.socket;

import app.util.GsonHelper;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * App Socket 数据格式
 */
public class SocketMsg implements Serializable {
    public SocketMsg(long fromUserId, int msgType, String message) {
        this.fromUserId = fromUserId;
        this.msgType = msgType;
        this.message = message;
    }

    public SocketMsg() {
    }

    @Expose
    public long fromUserId;
    @Expose
    public int msgType;
    @Expose
    public String message;


    @Override
    public String toString() {
        return GsonHelper.toJson(this);
    }
}
