/*
 * Builds the login API proxy on a fixed base URL, with a 15 s connect timeout and 10 s read and
 * write timeouts. Nothing is cached, so every call creates a new OkHttpClient and Retrofit. Like
 * HttpManager2, it ignores the host saved in HttpFactory.
 */
package com.tornerel.trafficpolice.http;

import app.api.LoginApi;

import com.tornerel.trafficpolice.base.App;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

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
        // The token interceptor is attached even here. With no stored token it leaves the request
        // untouched, apart from its logout checks on the response.
        builder.addInterceptor(new TokenInterceptor(app));
        Retrofit retrofit = new Retrofit
                .Builder()
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(SERVICE_ADDRESS)
                .build();
        return retrofit.create(LoginApi.class);
    }
}
