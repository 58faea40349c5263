/*
 * Declares Retrofit endpoints for the app version check and for sending advice, either as a GET
 * query or as a multipart POST with files.
 */
package app.api;

import com.tornerel.trafficpolice.bean.AppUpdate;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public interface CommonApi {
    /**
     * 获取App版本信息
     */
    @retrofit2.http.GET("app/common/versionUpdate.json")
    rx.Observable<HttpResult<AppUpdate>> getAppVersion();

    @retrofit2.http.GET("app/common/advice.json")
    rx.Observable<HttpResult<String>> getAdvice(@retrofit2.http.Query("msg") String msg);

    /**
     * msg travels as its own part beside the file parts. Each unnamed MultipartBody.Part in
     * fileList carries its own headers.
     */
    @retrofit2.http.Multipart
    @retrofit2.http.POST("app/common/advice.json")
    rx.Observable<HttpResult<String>> postAdvice(@retrofit2.http.Part("msg") RequestBody msg, @retrofit2.http.Part List<MultipartBody.Part> fileList);
}
