/*
 * Declares Retrofit endpoints that support illegal-parking, through and street collection. They
 * provide lookup lists of roads and car types, checks of whether a road or a plate already has
 * records, detail views, secondary-add data, counts, abnormal reports and their confirmation.
 * Plate checks send carNo with a roadId, and the parking check also sends a type. Detail and
 * secondary-add calls take a long id.
 */
package app.api;

import com.tornerel.trafficpolice.bean.BanBreakDetail;
import com.tornerel.trafficpolice.bean.BanbreakCollected;
import com.tornerel.trafficpolice.bean.BanbreakQueryRecord;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.IllegallDetail;
import com.tornerel.trafficpolice.bean.RepeatCollect;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public interface IllegalParkApi {
    /**
     * This constant is not bound to any method annotation. uploadAbnormalReport takes its path as
     * a Url argument, and this string is a path that can be passed there.
     */
    String REPORT_ABNORMAL_PATH = "app/illegalPark/reportAbnormal.json";

    /**
     * 道路列表
     */
    @retrofit2.http.GET("app/common/getRoad.json")
    rx.Observable<HttpResult<List<CommonBean>>> getRoadList();

    /**
     * Returns a BanbreakCollected for a parking-info record id. getThroughSecAdd returns the same
     * type for through records.
     */
    @retrofit2.http.GET("app/parkIllegal/info/secAdd.json")
    rx.Observable<HttpResult<BanbreakCollected>> getSecAddInfo(@retrofit2.http.Query("id") long id);

    /**
     * 检查路段是否被采集
     */
    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("app/illegalPark/checkRoadCollect.json")
    rx.Observable<HttpResult<RepeatCollect>> checkRoadCollect(@retrofit2.http.Field("roadId") String roadId);

    /**
     * 检查车牌是否有违法记录
     */
    @retrofit2.http.GET("app/illegalThrough/queryCarNoSec.json")
    rx.Observable<HttpResult<BanbreakQueryRecord>> queryThroughCarNo(@retrofit2.http.Query("carNo") String carNo, @retrofit2.http.Query("roadId") long id);

    /**
     * 检查车牌是否有违停记录
     */
    @retrofit2.http.GET("app/illegalPark/queryCarNoRecord.json")
    rx.Observable<HttpResult<BanbreakQueryRecord>> queryParkCarNoRecord(@retrofit2.http.Query("carNo") String carNo, @retrofit2.http.Query("roadId") long id, @retrofit2.http.Query("type") int type);

    /**
     * 上传异常举报
     */
    @retrofit2.http.Multipart
    @retrofit2.http.POST
    rx.Observable<HttpResult<String>> uploadAbnormalReport(@retrofit2.http.Url String url, @retrofit2.http.PartMap Map<String, RequestBody> fieldMap,
                                                    @retrofit2.http.Part List<MultipartBody.Part> fileList);

    /**
     * 违停车辆类数列表
     */
    @retrofit2.http.GET("app/illegalPark/carTypeList.json")
    rx.Observable<HttpResult<List<CommonBean>>> getParkCarTypes();

    /**
     * 闯禁区采集二次信息
     */
    @retrofit2.http.GET("app/illegalThrough/secAdd.json")
    rx.Observable<HttpResult<BanbreakCollected>> getThroughSecAdd(@retrofit2.http.Query("id") long id);

    /**
     * The count arrives as a String inside HttpResult, not as a number.
     */
    @retrofit2.http.GET("app/throughCollect/countCollect.json")
    rx.Observable<HttpResult<String>> countCollect(@retrofit2.http.Query("carNo") String carNo);


    /**
     * Has the same shape as queryThroughCarNo and queryThroughCollectCarNo: it sends a plate and a
     * road id and replies with a BanbreakQueryRecord.
     */
    @retrofit2.http.GET("app/parkIllegal/info/queryCarNoSec.json")
    rx.Observable<HttpResult<BanbreakQueryRecord>> queryParkInfoCarNoSec(@retrofit2.http.Query("carNo") String carNo, @retrofit2.http.Query("roadId") long id);

    /**
     * 违停查询详情
     */
    @retrofit2.http.GET("app/illegalPark/detail.json")
    rx.Observable<HttpResult<IllegallDetail>> getParkDetail(@retrofit2.http.Query("id") long id);

    /**
     * Counts by identNo instead of carNo, under the same throughCollect path prefix.
     */
    @retrofit2.http.GET("app/throughCollect/countIdentNo.json")
    rx.Observable<HttpResult<String>> countIdentNo(@retrofit2.http.Query("identNo") String identNo);

    /**
     * Unlike queryParkCarNoRecord, this street check sends no type parameter.
     */
    @retrofit2.http.GET("app/streetIllegal/queryCarNoRecord.json")
    rx.Observable<HttpResult<BanbreakQueryRecord>> queryStreetCarNoRecord(@retrofit2.http.Query("carNo") String carNo, @retrofit2.http.Query("roadId") long id);

    /**
     * 闯禁区详情
     */
    @retrofit2.http.GET("app/illegalThrough/detail.json")
    rx.Observable<HttpResult<IllegallDetail>> getThroughDetail(@retrofit2.http.Query("id") long id);

    /**
     * 检查车牌有无记录
     */
    @retrofit2.http.GET("app/throughCollect/queryCarNoSec.json")
    rx.Observable<HttpResult<BanbreakQueryRecord>> queryThroughCollectCarNo(@retrofit2.http.Query("carNo") String carNo, @retrofit2.http.Query("roadId") long id);

    @retrofit2.http.GET(" app/parkIllegal/info/detail.json")
    rx.Observable<HttpResult<IllegallDetail>> getParkInfoDetail(@retrofit2.http.Query("id") long id);

    /**
     * Returns a BanBreakDetail, while getParkDetail on the same illegalPark prefix returns an
     * IllegallDetail.
     */
    @retrofit2.http.GET("app/illegalPark/illegalDetail.json")
    rx.Observable<HttpResult<BanBreakDetail>> getIllegalParkDetail(@retrofit2.http.Query("id") long id);

    /**
     * Confirmation is a GET that carries only the record id and returns a String.
     */
    @retrofit2.http.GET("app/parkIllegal/info/confirmAbnormal.json")
    rx.Observable<HttpResult<String>> confirmAbnormal(@retrofit2.http.Query("id") long id);
}
