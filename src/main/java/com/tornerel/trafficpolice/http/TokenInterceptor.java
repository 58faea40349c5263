/*
 * An OkHttp application interceptor for the main clients. It adds the stored token and an
 * ASCII-safe User-Agent, then checks each response for two logout signals. On HTTP status 999, or
 * a JSON body whose code is 111, it closes all activities, clears the account and calls
 * HttpFactory.quit, so later requests carry no token and use the fallback URL. The response itself
 * is always passed back to the caller unchanged. Body inspection reuses the static helpers in
 * SmartParkingTokenInterceptor.
 */
package com.tornerel.trafficpolice.http;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import app.util.Logger;

import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.base.AccountManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TokenInterceptor implements Interceptor {
    private static final String TOKEN_KEY = "token";


    private App app;

    public TokenInterceptor(App app) {

        this.app = app;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String token = AccountManager.getInstance().getToken();
        Logger.log("intercept token");
        // Headers change only when a token is stored. removeHeader runs before addHeader so that
        // only one User-Agent is sent.
        if (token != null) {
            request = request.newBuilder()
                    .addHeader(TOKEN_KEY, token)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", getUserAgent())
                    .build();
        }
        Response response = chain.proceed(request);
        /*token过期*/
        if(response != null && response.code() == 999 ){
            app.finishAllActivities();
            AccountManager.getInstance().clearAccount();
            // getInstance creates the factory if it does not exist yet. quit then clears the saved
            // host so that isExpired reports true.
            HttpFactory.getInstance(app).quit();
            return response;
        }

        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            String bodyString = null;
            // Only textual bodies are buffered. printResult reads a clone, so the caller can still
            // consume the body.
            if (responseBody != null && SmartParkingTokenInterceptor.isParseable(responseBody.contentType())) {
                bodyString = SmartParkingTokenInterceptor.printResult(request, response, false);
            }
            if (!TextUtils.isEmpty(bodyString) && SmartParkingTokenInterceptor.isJson(response.body().contentType())) {
                try {
                    HttpResult httpResult = JsonUtil.fromJson(bodyString, HttpResult.class);
                    if (httpResult != null) {
                        // The logout steps run in the same order as for status 999. A body that is
                        // not JSON, or whose code is anything else, leaves the session alone.
                        if (httpResult.code == 111) {
                            app.finishAllActivities();
                            AccountManager.getInstance().clearAccount();
                            HttpFactory.getInstance(app).quit();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    private String getUserAgent() {
        String userAgent = "";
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
}
