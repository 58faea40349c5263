/*
 * Declares Retrofit multipart uploads for illegal-parking, through, street and parking-info
 * collections. Each method sends text fields as a PartMap of RequestBody values, whose keys become
 * the part names, plus a list of prebuilt file parts. The fixed-path first saves reply with a
 * BanbreakCollect, and the secondary saves reply with a String. Two methods take a Url, so the
 * caller chooses their path; the path constants here are plain strings that can be passed as that
 * Url.
 */
package app.api;

import com.tornerel.trafficpolice.bean.BanbreakCollect;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public interface IllegalCollectApi {
    String SAVE_PARK_PATH = "app/illegalPark/save.json";
    String SAVE_CAR_NO_PATH = "app/illegalPark/saveCarNo.json";
    String SAVE_PARKING_ORDER_PATH = "app/parkingOrder/saveParkingOrder.json";

    /**
     * The Url argument replaces a fixed path, so uploadParkIllegal and uploadParkCarNo have the
     * same shape and differ only in name.
     */
    @retrofit2.http.Multipart
    @retrofit2.http.POST
    rx.Observable<HttpResult<String>> uploadParkIllegal(@retrofit2.http.Url String url, @retrofit2.http.PartMap Map<String, RequestBody> map,
                                                 @retrofit2.http.Part List<MultipartBody.Part> fileList);

    @retrofit2.http.Multipart
    @retrofit2.http.POST("app/illegalThrough/save.json")
    rx.Observable<HttpResult<BanbreakCollect>> saveThroughIllegal(@retrofit2.http.PartMap Map<String, RequestBody> map,
                                                           @retrofit2.http.Part List<MultipartBody.Part> fileList);

    @retrofit2.http.Multipart
    @retrofit2.http.POST
    rx.Observable<HttpResult<String>> uploadParkCarNo(@retrofit2.http.Url String url, @retrofit2.http.PartMap Map<String, RequestBody> map,
                                               @retrofit2.http.Part List<MultipartBody.Part> fileList);

    /**
     * 保存闯禁区采集二次信息
     */
    @retrofit2.http.Multipart
    @retrofit2.http.POST("app/illegalThrough/secSave.json")
    rx.Observable<HttpResult<String>> saveThroughSec(@retrofit2.http.PartMap Map<String, RequestBody> map,
                                              @retrofit2.http.Part List<MultipartBody.Part> fileList);

    /**
     * 保存违章停车采集
     */
    @retrofit2.http.Multipart
    @retrofit2.http.POST("app/parkIllegal/info/save.json")
    rx.Observable<HttpResult<BanbreakCollect>> saveParkInfo(@retrofit2.http.PartMap Map<String, RequestBody> map,
                                                     @retrofit2.http.Part List<MultipartBody.Part> fileList);

    /**
     * Street collections use the same field-and-files shape as the other first saves and reply
     * with a BanbreakCollect.
     */
    @retrofit2.http.Multipart
    @retrofit2.http.POST("app/streetIllegal/save.json")
    rx.Observable<HttpResult<BanbreakCollect>> saveStreetIllegal(@retrofit2.http.PartMap Map<String, RequestBody> map,
                                                          @retrofit2.http.Part List<MultipartBody.Part> fileList);

    @retrofit2.http.Multipart
    @retrofit2.http.POST(" app/parkIllegal/info/secSave.json")
    rx.Observable<HttpResult<String>> saveParkInfoSec(@retrofit2.http.PartMap Map<String, RequestBody> map,
                                               @retrofit2.http.Part List<MultipartBody.Part> fileList);

    /**
     * 闯禁区采集
     */
    @retrofit2.http.Multipart
    @retrofit2.http.POST("app/throughCollect/save.json")
    rx.Observable<HttpResult<BanbreakCollect>> saveThroughCollect(@retrofit2.http.PartMap Map<String, RequestBody> map,
                                                           @retrofit2.http.Part List<MultipartBody.Part> fileList);

    /**
     * This secondary save replies with only a String result, not a collected record.
     */
    @retrofit2.http.Multipart
    @retrofit2.http.POST("app/throughCollect/secSave.json")
    rx.Observable<HttpResult<String>> saveThroughCollectSecondary(@retrofit2.http.PartMap Map<String, RequestBody> map,
                                                           @retrofit2.http.Part List<MultipartBody.Part> fileList);
}
