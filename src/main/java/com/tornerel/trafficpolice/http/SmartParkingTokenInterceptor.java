/*
 * An OkHttp application interceptor for the smart-parking client. It adds the stored token and an
 * ASCII-safe User-Agent, then reads a copy of each textual response body without consuming it. If
 * the JSON code is 20, 21, 22 or 100, it opens the home screen and shows a fixed toast. The
 * response is always returned unchanged. The class also holds the static media-type tests and the
 * body-reading helpers that TokenInterceptor reuses.
 */
package com.tornerel.trafficpolice.http;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.widget.Toast;

import app.util.Logger;

import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.ui.MainActivity;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class SmartParkingTokenInterceptor implements Interceptor {
    private static final String TOKEN_KEY = "token";
    private App app;

    public SmartParkingTokenInterceptor(App app) {
        this.app = app;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // Headers change only when a token is stored. With no token, even the User-Agent is left
        // as OkHttp sets it.
        String token = AccountManager.getInstance().getToken();
        Logger.log("intercept token");
        if (token != null) {
            request = request.newBuilder()
                    .addHeader(TOKEN_KEY, token)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", getUserAgent())
                    .build();
        }
        Response response = null;
        try {
            // Network failures propagate unchanged to the caller, so the body checks below run
            // only for responses that arrived.
            response = chain.proceed(request);
        } catch (Exception e) {
            throw e;
        }

        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            String bodyString = null;
            // Only textual media types are read. Binary bodies such as images or files are never
            // buffered into memory here.
            if (responseBody != null && isParseable(responseBody.contentType())) {
                bodyString = printResult(request, response, false);
            }
            // Only JSON bodies are mapped to HttpResult, so an HTML or plain-text body that
            // happens to parse still triggers no action.
            if (!TextUtils.isEmpty(bodyString) && isJson(response.body().contentType())) {
                try {
                    HttpResult httpResult = JsonUtil.fromJson(bodyString, HttpResult.class);
                    if (httpResult != null) {
                        // The same four codes as isToken. The body JSON code is checked, not the
                        // HTTP status.
                        if (httpResult.code == 20
                                || httpResult.code == 21
                                || httpResult.code == 22
                                || httpResult.code == 100) {
                            // This runs on OkHttp's calling thread, so launchHome gets the
                            // application context rather than an Activity.
                            MainActivity.launchHome(app);
                            // Toast needs a thread with a Looper, so the toast is posted to the
                            // main thread, 100 ms after the home launch.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(app,tokeString(),Toast.LENGTH_SHORT).show();
                                }
                            },100);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The caller still gets the full body, because printResult read only a cloned buffer.
        return response;
    }


    public static boolean isParseable(MediaType mediaType) {
        // True if the type is "text" or the subtype contains plain, json, x-www-form-urlencoded,
        // html or xml. For example, "application/json; charset=utf-8" passes through isJson. A
        // null media type is never parseable.
        return mediaType != null && mediaType.type() != null && (isText(mediaType)
                || isPlain(mediaType)
                || isJson(mediaType)
                || isForm(mediaType)
                || isHtml(mediaType)
                || isXml(mediaType));
    }

    public static boolean isText(MediaType mediaType) {
        if (mediaType != null && mediaType.type() != null) {
            // Matches the whole top-level type, unlike the subtype checks below, which match
            // substrings.
            return mediaType.type().equals("text");
        }
        return false;
    }

    public static boolean isPlain(MediaType mediaType) {
        if (mediaType != null && mediaType.subtype() != null) {
            // Substring matching also accepts vendor subtypes. For example, "vnd.api+json" counts
            // as JSON.
            return mediaType.subtype().toLowerCase().contains("plain");
        }
        return false;
    }

    public static boolean isJson(MediaType mediaType) {
        if (mediaType != null && mediaType.subtype() != null) {
            return mediaType.subtype().toLowerCase().contains("json");
        }
        return false;
    }

    public static boolean isXml(MediaType mediaType) {
        if (mediaType != null && mediaType.subtype() != null) {
            return mediaType.subtype().toLowerCase().contains("xml");
        }
        return false;
    }

    public static boolean isHtml(MediaType mediaType) {
        if (mediaType != null && mediaType.subtype() != null) {
            return mediaType.subtype().toLowerCase().contains("html");
        }
        return false;
    }

    public static boolean isForm(MediaType mediaType) {
        if (mediaType != null && mediaType.subtype() != null) {
            return mediaType.subtype().toLowerCase().contains("x-www-form-urlencoded");
        }
        return false;
    }

    private String getUserAgent() {
        String userAgent = "";
        // WebSettings.getDefaultUserAgent exists from API 17. Before that, or if the WebView call
        // throws, the JVM http.agent property is used.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(app);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }
        StringBuffer sb = new StringBuffer();
        int len = userAgent.length();
        for (int i = 0; i < len; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Nullable
    public static String printResult(Request request, Response response, boolean logResultBody) throws IOException {
        try {
            // request(Long.MAX_VALUE) pulls the whole body into the source's buffer, and reading
            // from a clone of that buffer leaves the buffered bytes in place for whoever consumes
            // the response later.
            Response copy = response.newBuilder().build();
            ResponseBody responseBody = copy.body();
            BufferedSource source = responseBody.source();
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            String bodyString = parseContent(responseBody, response.headers().get("Content-Encoding"), buffer.clone());
            return bodyString;
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure is reported as a small JSON object with an "error" key, not thrown.
            // Mapped to HttpResult, it has code 0 and so triggers no logout or redirect.
            return "{\"error\": \"" + e.getMessage() + "\"}";
        }
    }

    private static String parseContent(ResponseBody responseBody, String encoding, Buffer clone) {
        // The charset is UTF-8 unless the Content-Type names one. For example, "text/html;
        // charset=gbk" switches decoding to GBK.
        Charset charset = Charset.forName("UTF-8");
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            charset = contentType.charset(charset);
        }
        // The encoding comes from the response's Content-Encoding header. gzip and zlib bodies are
        // decompressed through ZipHelper, and anything else is decoded directly.
        if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
            return ZipHelper.decompressForGzip(clone.readByteArray(), convertCharset(charset));
        } else if (encoding != null && encoding.equalsIgnoreCase("zlib")) {
            return ZipHelper.decompressToStringForZlib(clone.readByteArray(), convertCharset(charset));
        } else {

            return clone.readString(charset);
        }
    }

    public static String convertCharset(Charset charset) {
        String s = charset.toString();
        // If the charset's string form has a "[", the text between it and the last character is
        // returned. For example, "x[UTF-8]" gives "UTF-8". Otherwise the string is returned as is.
        int i = s.indexOf("[");
        if (i == -1) {
            return s;
        }
        return s.substring(i + 1, s.length() - 1);
    }

    /**
     * The same code set that intercept checks inline, offered for callers that inspect HttpResult
     * codes themselves.
     */
    public static boolean isToken(int code) {
        return  code == 20
                || code == 21
                || code == 22
                || code == 100;
    }

    /**
     * The fixed message shown in the toast that intercept posts for those codes.
     */
    public static String tokeString(){
        return  "未知错误，技术人员正在修复,请稍后在试";
    }
}
