package com.tornerel.trafficpolice.http;

import app.api.LoginApi;

import com.tornerel.trafficpolice.base.App;

import em.m_2;

import en.a_2;

import eo.c_2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

public class LoginHttpFactory {
    private static final String SERVICE_ADDRESS = "http://server.example/";

    public static final int DEF_MILL_TIMEOUT = 15;
    public static final int DEF_READ_READTIME = 10;
    public static final int DEF_WRITE_TIMEOUT = 10;

    public static LoginApi create(App app) {
        /*再配置一个OkHttpClient*/
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(DEF_MILL_TIMEOUT,
                TimeUnit.SECONDS)
                .writeTimeout(DEF_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEF_READ_READTIME, TimeUnit.SECONDS);
        builder.addInterceptor(new TokenInterceptor(app));
        m_2 retrofit = new m_2
                .a_2()
                .a(builder.build())
                .a(c_2.a())
                .a(a_2.a())
                .a(RxJavaCallAdapterFactory.create())
                .a(SERVICE_ADDRESS)
                .a();
        return retrofit.a(LoginApi.class);
    }
}
