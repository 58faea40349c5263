/*
 * The common response envelope: a success flag, a numeric code that both interceptors inspect, two
 * message fields that default to "" when absent, and a typed data payload.
 */
package com.tornerel.trafficpolice.http;

import com.google.gson.annotations.Expose;

public class HttpResult<T> {
    @Expose
    public boolean success;

    @Expose
    public int code;

    @Expose
    public String msg = "";

    @Expose
    public String message = "";

    @Expose
    public T data;
}
