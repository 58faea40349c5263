/*
 * A singleton Retrofit client with an 8 s connect timeout and 10 s read and write timeouts, fixed
 * to one base URL and carrying TokenInterceptor. The class also has a static helper that builds a
 * throwaway client with caller-chosen timeouts. Neither path reads the host saved by HttpFactory,
 * so calls made through this class always go to the hard-coded address.
 */
package com.tornerel.trafficpolice.http;

import com.tornerel.trafficpolice.base.App;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpManager2 {
    public static final int DEF_MILL_TIMEOUT = 8;
    public static final int DEF_READ_READTIME = 10;
    public static final int DEF_WRITE_TIMEOUT = 10;
    private static HttpManager2 INSTANCE;

    private Retrofit retrofit;

    /**
     * Builds the single client. The app is passed to TokenInterceptor for the logout handling it
     * does on failure responses.
     */
    private HttpManager2(App app) {
        /*再配置一个OkHttpClient*/
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(DEF_MILL_TIMEOUT,
                TimeUnit.SECONDS)
                .writeTimeout(DEF_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEF_READ_READTIME, TimeUnit.SECONDS);
        builder.addInterceptor(new TokenInterceptor(app));
        retrofit = new Retrofit
                .Builder()
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl("http://server.example/")
                .build();
    }

    /**
     * Synchronized lazy creation. Later calls ignore their app argument.
     */
    public static synchronized HttpManager2 getInstance(App app) {
        if (INSTANCE == null) {
            INSTANCE = new HttpManager2(app);
        }
        return INSTANCE;
    }

    public <T> T create(final Class<T> service) {
        // Each call returns a new proxy, but they all share the one OkHttpClient built in the
        // constructor.
        return retrofit.create(service);
    }

    /**
     * 获取接口服务
     */
    public static <T> T create(App app, final Class<T> service,
                               long connectTimeout, long writeTimeout, long readTimeout) {
        /*再配置一个OkHttpClient*/
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(connectTimeout,
                TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS);
        // Builds a fresh OkHttpClient and Retrofit per call. The timeouts are in seconds, e.g. (5,
        // 60, 60) gives a 5 s connect timeout and 60 s write and read timeouts. Nothing is cached,
        // so repeated calls create repeated connection pools.
        builder.addInterceptor(new TokenInterceptor(app));
        Retrofit retrofit = new Retrofit
                .Builder()
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl("http://server.example/")
                .build();
        return retrofit.create(service);
    }
}
