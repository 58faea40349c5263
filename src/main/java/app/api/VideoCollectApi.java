/*
 * Declares Retrofit endpoints that page through collected videos with a search term, and that
 * upload a video record as multipart text fields plus file parts.
 */
package app.api;

import com.tornerel.trafficpolice.bean.VideoBean;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public interface VideoCollectApi {
    /**
     * The query key sent is start, whatever the Java parameter is called. length and search go as
     * their own query parameters.
     */
    @retrofit2.http.GET("app/videoColect/listPaging.json")
    rx.Observable<HttpResult<HttpList<VideoBean>>> getVideoList(@retrofit2.http.Query("start") int stat,
                                                         @retrofit2.http.Query("length") int length,
                                                         @retrofit2.http.Query("search") String search);

    @retrofit2.http.Multipart
    @retrofit2.http.POST("app/videoColect/save.json")
    rx.Observable<HttpResult<String>> saveVideo(@retrofit2.http.PartMap Map<String, RequestBody> map,
                                         @retrofit2.http.Part List<MultipartBody.Part> fileList);
}
