/*
 * A singleton upload client with a 20 s connect timeout and 30 s read and write timeouts, carrying
 * TokenInterceptor, on a fixed base URL. It does not follow the host saved in HttpFactory. Proxies
 * come from create and share the one OkHttpClient.
 */
package com.tornerel.trafficpolice.http;

import com.tornerel.trafficpolice.base.App;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class UploadManager {
    private static final int DEF_MILL_TIMEOUT = 20;
    private static final int DEF_READ_READTIME = 30;
    private static final int DEF_WRITE_TIMEOUT = 30;
    private static UploadManager INSTANCE;

    /**
     * The builder is an instance field, so it is built when the singleton is constructed, before
     * the constructor body adds the interceptor and builds the client.
     */
    private OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(DEF_MILL_TIMEOUT,
            TimeUnit.SECONDS)
            .writeTimeout(DEF_WRITE_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEF_READ_READTIME, TimeUnit.SECONDS);

    private Retrofit retrofit;

    private UploadManager(App app) {
        // The interceptor must be added before builder.build(), because the built client keeps
        // only the interceptors present at that moment.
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
     * Synchronized lazy creation. The app argument matters only on the first call.
     */
    public static synchronized UploadManager getInstance(App app) {
        if (INSTANCE == null) {
            INSTANCE = new UploadManager(app);
        }
        return INSTANCE;
    }

    public <T> T create(final Class<T> service) {
        return retrofit.create(service);
    }

}
