/*
 * Part of the small stand-in for the AMap search SDK (com.amap.api:search), written for this app. The
 * real SDK speaks HTTPS to AMap's servers, which can't be had here; this stand-in asks AMap's web
 * service API (restapi.amap.com, v3 paths) over plain HTTP instead, which the JVM's proxy setting
 * carries to the backend stand-in. That one answers as it answers every request: an HttpResult
 * envelope whose "data" holds the result. Results reach the listeners on the main thread with AMap's
 * codes: 1000 success, 1802 a refused request, 1806 no connection.
 */
package com.amap.api.services.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WebService {
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Answer {
        /** data is null unless code is 1000. */
        void onAnswer(JsonElement data, int code);
    }

    private WebService() {
    }

    /** GET http://restapi.amap.com/{path}?{query}; the answer comes on the main thread. */
    public static void get(final String path, final Map<String, String> query, final Answer answer) {
        THREAD.execute(new Runnable() {
            @Override
            public void run() {
                JsonElement data = null;
                int code;
                try {
                    StringBuilder url = new StringBuilder("http://restapi.amap.com/").append(path).append("?output=json");
                    for (Map.Entry<String, String> e : query.entrySet()) {
                        if (e.getValue() != null) {
                            url.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                        }
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                    try (Reader body = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                        JsonObject result = JsonParser.parseReader(body).getAsJsonObject();
                        code = result.get("code").getAsInt() == 0 ? 1000 : 1802;
                        data = code == 1000 ? result.get("data") : null;
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException | RuntimeException e) {
                    code = 1806;
                }
                final JsonElement answered = data;
                final int answeredCode = code;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        answer.onAnswer(answered, answeredCode);
                    }
                });
            }
        });
    }

    /** AMap's "longitude,latitude" form of a point. */
    public static String location(LatLonPoint point) {
        return point.getLongitude() + "," + point.getLatitude();
    }

    /** A point of an answered place {lat, lng}. */
    public static LatLonPoint point(JsonObject place) {
        return new LatLonPoint(place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
    }
}
