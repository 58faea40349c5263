package com.tornerel.trafficpolice.http;

import com.tornerel.trafficpolice.base.App;

import em.m_2;

import en.a_2;

import eo.c_2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

public class UploadManager {
    private static final int DEF_MILL_TIMEOUT = 20;
    private static final int DEF_READ_READTIME = 30;
    private static final int DEF_WRITE_TIMEOUT = 30;
    private static UploadManager INSTANCE;

    private OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(DEF_MILL_TIMEOUT,
            TimeUnit.SECONDS)
            .writeTimeout(DEF_WRITE_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEF_READ_READTIME, TimeUnit.SECONDS);

    private m_2 retrofit;

    private UploadManager(App app) {
        builder.addInterceptor(new TokenInterceptor(app));
        retrofit = new m_2
                .a_2()
                .a(builder.build())
                .a(c_2.a())
                .a(a_2.a())
                .a(RxJavaCallAdapterFactory.create())
                .a("http://server.example/")
                .a();
    }

    public static synchronized UploadManager getInstance(App app) {
        if (INSTANCE == null) {
            INSTANCE = new UploadManager(app);
        }
        return INSTANCE;
    }

    public <T> T create(final Class<T> service) {
        return retrofit.a(service);
    }

}
