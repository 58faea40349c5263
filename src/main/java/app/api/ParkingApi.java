/*
 * Declares, as a Retrofit service, the remote calls for parking lots, berths, evidence records,
 * quick-snap reports and plate recognition. Every call returns an rx Observable of HttpResult, so
 * nothing is sent until it is subscribed. Paths are relative and resolve against the base URL of
 * the Retrofit instance that creates this interface. Three request styles are used: query GETs,
 * form-encoded POSTs built from @Field or @FieldMap, and multipart uploads. Paged results come
 * back wrapped in either HttpRows or HttpList, depending on the endpoint.
 */
package app.api;

import com.tornerel.trafficpolice.bean.BerthageInfo;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.IllegalExposureDetail;
import com.tornerel.trafficpolice.bean.ParkingForensicsInfo;
import com.tornerel.trafficpolice.bean.ParkingPlaceList;
import com.tornerel.trafficpolice.bean.SpParkinglot;
import com.tornerel.trafficpolice.bean.SpParkplace;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.HttpRows;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 获取取证数据
 */

public interface ParkingApi {

    /**
     * 获取停车场列表
     */
    @retrofit2.http.GET("jwt/appParkingLot/parkingLotList")
    rx.Observable<HttpResult<List<SpParkinglot>>> getParkingLotList();

    /**
     * 获取停车泊位列表
     *
     * @param fkParklotId 车场id
     * @param pageNum     页码
     * @param pageSize    每页数量
     */
    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("jwt/appParkingLot/parkplaceList")
    rx.Observable<HttpResult<HttpRows<SpParkplace>>> getParkplaceList(@retrofit2.http.Field("fkParklotId") String fkParklotId,
                                                               @retrofit2.http.Field("pageNum") String pageNum,
                                                               @retrofit2.http.Field("pageSize") String pageSize);

    /**
     * 临时取证获取停车场列表
     */
    @retrofit2.http.GET("app/parkingOrder/areaList.json")
    rx.Observable<HttpResult<List<ParkingForensicsInfo>>> getAreaList();

    /**
     * 泊位停车信息
     *
     * @param params 查询参数
     */
    @retrofit2.http.GET("jwt/parkPlace/record")
    rx.Observable<HttpResult<BerthageInfo>> getParkPlaceRecord(@retrofit2.http.QueryMap Map<String, Object> params);

    /**
     * 处理每个泊位的车辆信息
     *
     * @param params 表单参数
     */
    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("jwt/appParkingLot/processPark")
    rx.Observable<HttpResult<HttpList<SpParkplace>>> processPark(@retrofit2.http.FieldMap Map<String, Object> params);

    /**
     * 取证详情-根据停车泊位id获取
     *
     * @param parkplaceId 停车泊位id
     */
    @retrofit2.http.GET("app/parkingOrder/parkingOrderDetail.json")
    rx.Observable<HttpResult<ParkingForensicsInfo>> getParkingOrderDetail(@retrofit2.http.Query("parkplaceId") String parkplaceId);

    /**
     * 取证查询-摘要查询
     */
    @retrofit2.http.GET("app/parkingOrder/parkingOrderPage.json")
    rx.Observable<HttpResult<HttpList<ParkingForensicsInfo>>> getParkingOrderPage(@retrofit2.http.QueryMap Map<String, Object> params);

    /**
     * 取证查询-泊位页
     */
    @retrofit2.http.GET("app/parkingOrder/areaPage.json")
    rx.Observable<HttpResult<HttpList<ParkingForensicsInfo>>> getAreaPage(@retrofit2.http.QueryMap Map<String, Object> params);

    /**
     * 随手拍
     *
     * @param parameter    提交字段
     * @param carPhotoList 车辆多张照片
     * @param carPhotoType 照片对应备注
     */
    @retrofit2.http.Multipart
    @retrofit2.http.POST("app/exposureCollect/save.json")
    rx.Observable<HttpResult<String>> saveExposure(@retrofit2.http.PartMap Map<String, String> parameter,
                                            @retrofit2.http.Part List<MultipartBody.Part> carPhotoList,
                                            @retrofit2.http.Part("remarks") List<String> carPhotoType);

    /**
     * 随手拍详情
     */
    @retrofit2.http.GET("app/exposureCollect/expDetail.json")
    rx.Observable<HttpResult<IllegalExposureDetail>> getExposureDetail(@retrofit2.http.Query("id") String id);

    /**
     * 是否已注册
     */
    @retrofit2.http.GET("app/sys/isRegister")
    rx.Observable<HttpResult<Integer>> isRegistered(@retrofit2.http.QueryMap Map<String, Object> params);

    /**
     * 是否首次停车
     */
    @retrofit2.http.GET("appCommon/isFirstPark")
    rx.Observable<HttpResult<Boolean>> isFirstPark(@retrofit2.http.Query("carNo") String carNo);

    @retrofit2.http.Multipart
    @retrofit2.http.POST("appCommon/identify")
    rx.Observable<HttpResult<IdentifyResult>> identifyImage(@retrofit2.http.Part("type") RequestBody type, @retrofit2.http.Part MultipartBody.Part file);

    /**
     * Saves the handling of one berth as a multipart request. The scalar fields are sent as
     * RequestBody parts under the names shown. Each element of carPhotoList and of remarks becomes
     * its own part, sent in list order, and every remark part is named "remarks". The return type
     * is a raw HttpResult, so any payload the server sends is left untyped for the caller.
     */
    @retrofit2.http.Multipart
    @retrofit2.http.POST("jwt/appParkProcess/saveProcess")
    rx.Observable<HttpResult> saveParkProcess(@retrofit2.http.Part("fkParkplaceId") RequestBody parkplaceId,
                                       @retrofit2.http.Part List<MultipartBody.Part> carPhotoList,
                                       @retrofit2.http.Part("remarks") List<RequestBody> remarks,
                                       @retrofit2.http.Part("cutImageUrl") RequestBody cutImageUrl,
                                       @retrofit2.http.Part("carNo") RequestBody carNo,
                                       @retrofit2.http.Part("carColor") RequestBody carColor);

    /**
     * 根据停车泊位id获取车辆状态
     *
     * @param parkplaceId 停车泊位id
     */
    @retrofit2.http.GET("app/parkingOrder/remarkCarStatus.json")
    rx.Observable<HttpResult<ParkingForensicsInfo>> getRemarkCarStatus(@retrofit2.http.Query("parkplaceId") String parkplaceId);

    @retrofit2.http.GET("app/parkingOrder/parkingPlaceList.json")
    rx.Observable<HttpResult<HttpList<ParkingPlaceList>>> getParkingPlaceList(@retrofit2.http.QueryMap Map<String, Object> params);

}
