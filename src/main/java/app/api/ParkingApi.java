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
    @ep.f_2(a = "jwt/appParkingLot/parkingLotList")
    eq.d_2<HttpResult<List<SpParkinglot>>> getParkingLotList();

    /**
     * 获取停车泊位列表
     *
     * @param fkParklotId 车场id
     * @param pageNum     页码
     * @param pageSize    每页数量
     */
    @ep.e_2
    @ep.o_2(a = "jwt/appParkingLot/parkplaceList")
    eq.d_2<HttpResult<HttpRows<SpParkplace>>> getParkplaceList(@ep.c_2(a = "fkParklotId") String fkParklotId,
                                                               @ep.c_2(a = "pageNum") String pageNum,
                                                               @ep.c_2(a = "pageSize") String pageSize);

    /**
     * 临时取证获取停车场列表
     */
    @ep.f_2(a = "app/parkingOrder/areaList.json")
    eq.d_2<HttpResult<List<ParkingForensicsInfo>>> getAreaList();

    /**
     * 泊位停车信息
     *
     * @param params 查询参数
     */
    @ep.f_2(a = "jwt/parkPlace/record")
    eq.d_2<HttpResult<BerthageInfo>> getParkPlaceRecord(@ep.u_2 Map<String, Object> params);

    /**
     * 处理每个泊位的车辆信息
     *
     * @param params 表单参数
     */
    @ep.e_2
    @ep.o_2(a = "jwt/appParkingLot/processPark")
    eq.d_2<HttpResult<HttpList<SpParkplace>>> processPark(@ep.d_2 Map<String, Object> params);

    /**
     * 取证详情-根据停车泊位id获取
     *
     * @param parkplaceId 停车泊位id
     */
    @ep.f_2(a = "app/parkingOrder/parkingOrderDetail.json")
    eq.d_2<HttpResult<ParkingForensicsInfo>> getParkingOrderDetail(@ep.t_2(a = "parkplaceId") String parkplaceId);

    /**
     * 取证查询-摘要查询
     */
    @ep.f_2(a = "app/parkingOrder/parkingOrderPage.json")
    eq.d_2<HttpResult<HttpList<ParkingForensicsInfo>>> getParkingOrderPage(@ep.u_2 Map<String, Object> params);

    /**
     * 取证查询-泊位页
     */
    @ep.f_2(a = "app/parkingOrder/areaPage.json")
    eq.d_2<HttpResult<HttpList<ParkingForensicsInfo>>> getAreaPage(@ep.u_2 Map<String, Object> params);

    /**
     * 随手拍
     *
     * @param parameter    提交字段
     * @param carPhotoList 车辆多张照片
     * @param carPhotoType 照片对应备注
     */
    @ep.l_2
    @ep.o_2(a = "app/exposureCollect/save.json")
    eq.d_2<HttpResult<String>> saveExposure(@ep.r_2 Map<String, String> parameter,
                                            @ep.q_2 List<MultipartBody.Part> carPhotoList,
                                            @ep.q_2(a = "remarks") List<String> carPhotoType);

    /**
     * 随手拍详情
     */
    @ep.f_2(a = "app/exposureCollect/expDetail.json")
    eq.d_2<HttpResult<IllegalExposureDetail>> getExposureDetail(@ep.t_2(a = "id") String id);

    /**
     * 是否已注册
     */
    @ep.f_2(a = "app/sys/isRegister")
    eq.d_2<HttpResult<Integer>> isRegistered(@ep.u_2 Map<String, Object> params);

    /**
     * 是否首次停车
     */
    @ep.f_2(a = "appCommon/isFirstPark")
    eq.d_2<HttpResult<Boolean>> isFirstPark(@ep.t_2(a = "carNo") String carNo);

    /**
     * The type is sent as its own multipart field beside the image. The file part must already
     * carry its field name and file name, because the annotation on it gives none.
     */
    @ep.l_2
    @ep.o_2(a = "appCommon/identify")
    eq.d_2<HttpResult<IdentifyResult>> identifyImage(@ep.q_2(a = "type") RequestBody type, @ep.q_2 MultipartBody.Part file);

    /**
     * Returns a raw HttpResult with no typed payload, so callers can read only status fields. Like
     * saveExposure, remarks are sent beside the photo parts; build both lists in the same order.
     * cutImageUrl, carNo and carColor are single fields that come from the recognition step.
     */
    @ep.l_2
    @ep.o_2(a = "jwt/appParkProcess/saveProcess")
    eq.d_2<HttpResult> saveParkProcess(@ep.q_2(a = "fkParkplaceId") RequestBody parkplaceId,
                                       @ep.q_2 List<MultipartBody.Part> carPhotoList,
                                       @ep.q_2(a = "remarks") List<RequestBody> remarks,
                                       @ep.q_2(a = "cutImageUrl") RequestBody cutImageUrl,
                                       @ep.q_2(a = "carNo") RequestBody carNo,
                                       @ep.q_2(a = "carColor") RequestBody carColor);

    /**
     * 根据停车泊位id获取车辆状态
     *
     * @param parkplaceId 停车泊位id
     */
    @ep.f_2(a = "app/parkingOrder/remarkCarStatus.json")
    eq.d_2<HttpResult<ParkingForensicsInfo>> getRemarkCarStatus(@ep.t_2(a = "parkplaceId") String parkplaceId);

    /**
     * Uses the app/parkingOrder path and a map, unlike getParkplaceList, which posts fixed pageNum
     * and pageSize string fields under the jwt path. Paging keys here are whatever the caller puts
     * in params.
     */
    @ep.f_2(a = "app/parkingOrder/parkingPlaceList.json")
    eq.d_2<HttpResult<HttpList<ParkingPlaceList>>> getParkingPlaceList(@ep.u_2 Map<String, Object> params);

}
