/*
 * A process-wide holder of Retrofit clients for the app's REST calls. The backend host is read
 * from shared preferences under APP_SERVICE when the object is built, and initRetrofit turns it
 * into three clients: a default client and an upload client against that host, and a smart-parking
 * client against a fixed URL. saveService stores a new host and builds the clients, and quit wipes
 * the host and the host-based clients. The create methods hand out service proxies. When no cached
 * client exists, they build a new client on each call against the fixed default URLs.
 */
package com.tornerel.trafficpolice.http;

import android.text.TextUtils;

import app.util.Logger;
import app.util.SharedPrefsUtil;

import com.tornerel.trafficpolice.base.App;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpFactory {
    /**
     * Fallback base URL for getService and for the create and createUpload fallbacks when no host
     * is saved.
     */
    public static final String SERVICE_URL = "http://server.example/";
    public static final String SMART_PARKING_URL = "http://parking.example/api/";

    /**
     * Shared-preferences key holding the bare host that initRetrofit, saveService and quit read or
     * write.
     */
    private static final String APP_SERVICE = "app_service";
    public static final String SERVERSOCKET_URL = "ws://server.example/";

    public static final int DEF_MILL_TIMEOUT = 15;
    public static final int DEF_READ_READTIME = 15;
    public static final int DEF_WRITE_TIMEOUT = 15;

    private static final int UPLOAD_MILL_TIMEOUT = 20;
    private static final int UPLOAD_READ_READTIME = 30;
    private static final int UPLOAD_WRITE_TIMEOUT = 30;
    /**
     * Set once by getInstance and never replaced, so every caller shares the same clients and
     * saved host.
     */
    private static HttpFactory instance;
    private App app;
    private Retrofit retrofit;
    private Retrofit uploadRetrofit;
    private Retrofit smartParkingRetrofit;
    private String service;

    private HttpFactory(App app) {
        this.app = app;
        // The default "" makes a first launch behave like a logged-out state, so initRetrofit
        // builds nothing.
        service = (String) SharedPrefsUtil.getValue(app, APP_SERVICE, "");
        initRetrofit();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The app argument is
     * used only on the first call.
     */
    public static synchronized HttpFactory getInstance(App app) {
        if (instance == null) {
            instance = new HttpFactory(app);
        }
        return instance;
    }

    public String getSocketUrl() {
        return !TextUtils.isEmpty(service) ? "ws://" + service + "/websocket" : SERVERSOCKET_URL;
    }

    public boolean isExpired() {
        // True both on first launch (empty string) and after quit (null), since TextUtils.isEmpty
        // accepts both.
        return TextUtils.isEmpty(service);
    }

    public void saveService(String service) {
        Logger.log("saveService...");
        // The host is persisted before the field is set and the clients are built, so it survives
        // a restart even if building fails.
        SharedPrefsUtil.putValue(app, APP_SERVICE, service);
        this.service = service;
        initRetrofit();
    }

    public String getService() {
        return !TextUtils.isEmpty(service) ? "http://" + service + "/" : SERVICE_URL;
    }

    public void quit() {
        // Nulling retrofit lets the next saveService pass the null check in initRetrofit and build
        // clients for the new host. Until then, create falls back to SERVICE_URL.
        service = null;
        retrofit = null;
        uploadRetrofit = null;
        SharedPrefsUtil.putValue(app, APP_SERVICE, "");
    }

    /**
     * 初始化
     */
    private void initRetrofit() {
        // All three clients are built together, and only when no default client exists and a host
        // is saved.
        if (retrofit == null && !TextUtils.isEmpty(service)) {
            String url = "http://" + service + "/";
            Logger.log("init url  " + url);
            retrofit = createRetrofit(url, HttpFactory.DEF_MILL_TIMEOUT, DEF_WRITE_TIMEOUT, DEF_READ_READTIME, 0);
            // Same host as the default client, but with 20 s connect and 30 s read and write
            // timeouts for large bodies.
            uploadRetrofit = createRetrofit(url, UPLOAD_MILL_TIMEOUT, UPLOAD_WRITE_TIMEOUT, UPLOAD_READ_READTIME,
                    0);
            // Type 1 attaches SmartParkingTokenInterceptor instead of TokenInterceptor. The base
            // URL is fixed and does not depend on the saved host.
            smartParkingRetrofit = createRetrofit(SMART_PARKING_URL, HttpFactory.DEF_MILL_TIMEOUT, DEF_WRITE_TIMEOUT,
                    DEF_READ_READTIME, 1);
        }
    }

    private Retrofit createRetrofit(String baseUrl, long connectTimeout, long writeTimeout, long readTimeout, int interceptorType) {
        /*OkHttpClient*/
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(connectTimeout, TimeUnit
                .SECONDS).writeTimeout(writeTimeout, TimeUnit.SECONDS).readTimeout(readTimeout, TimeUnit.SECONDS);
        // Application interceptors run in the order they are added, so the BASIC logger sees the
        // request before the token interceptor adds headers. The logger records only the request
        // and status lines.
        builder.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC));
        // Type 0 adds TokenInterceptor and type 1 adds SmartParkingTokenInterceptor. Any other
        // value leaves the client with the logger only.
        if (interceptorType == 0) {
            builder.addInterceptor(new TokenInterceptor(app));
        } else if (interceptorType == 1) {
            builder.addInterceptor(new SmartParkingTokenInterceptor(app));
        }
        return new Retrofit.Builder().client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(baseUrl)
                .build();
    }

    public <T> T create(Class<T> service) {
        // If no cached client exists, a new OkHttpClient and Retrofit are built on every call, so
        // callers should keep the returned proxy rather than call this per request.
        if (retrofit != null) {
            return retrofit.create(service);
        } else {
            return createRetrofit(SERVICE_URL, DEF_MILL_TIMEOUT, DEF_WRITE_TIMEOUT, DEF_READ_READTIME, 0).create
                    (service);
        }
    }

    public <T> T createUpload(Class<T> service) {
        if (uploadRetrofit != null) {
            return uploadRetrofit.create(service);
        } else {
            return createRetrofit(SERVICE_URL, UPLOAD_MILL_TIMEOUT, UPLOAD_WRITE_TIMEOUT, UPLOAD_READ_READTIME, 0).create(service);
        }
    }

    public <T> T createSmartParking(Class<T> service) {
        if (smartParkingRetrofit != null) {
            return smartParkingRetrofit.create(service);
        } else {
            return createRetrofit(SMART_PARKING_URL, HttpFactory.DEF_MILL_TIMEOUT, DEF_WRITE_TIMEOUT, DEF_READ_READTIME, 1).create(service);
        }
    }
}
