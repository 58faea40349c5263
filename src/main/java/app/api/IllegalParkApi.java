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
     * Meant as the url argument of uploadAbnormalReport, which has no path of its own.
     */
    String REPORT_ABNORMAL_PATH = "app/illegalPark/reportAbnormal.json";

    /**
     * 道路列表
     */
    @ep.f_2(a = "app/common/getRoad.json")
    eq.d_2<HttpResult<List<CommonBean>>> getRoadList();

    /**
     * Uses the parkIllegal/info path; getThroughSecAdd serves the illegalThrough counterpart.
     */
    @ep.f_2(a = "app/parkIllegal/info/secAdd.json")
    eq.d_2<HttpResult<BanbreakCollected>> getSecAddInfo(@ep.t_2(a = "id") long id);

    /**
     * 检查路段是否被采集
     */
    @ep.e_2
    @ep.o_2(a = "app/illegalPark/checkRoadCollect.json")
    eq.d_2<HttpResult<RepeatCollect>> checkRoadCollect(@ep.c_2(a = "roadId") String roadId);

    /**
     * 检查车牌是否有违法记录
     */
    @ep.f_2(a = "app/illegalThrough/queryCarNoSec.json")
    eq.d_2<HttpResult<BanbreakQueryRecord>> queryThroughCarNo(@ep.t_2(a = "carNo") String carNo, @ep.t_2(a = "roadId") long id);

    /**
     * 检查车牌是否有违停记录
     */
    @ep.f_2(a = "app/illegalPark/queryCarNoRecord.json")
    eq.d_2<HttpResult<BanbreakQueryRecord>> queryParkCarNoRecord(@ep.t_2(a = "carNo") String carNo, @ep.t_2(a = "roadId") long id, @ep.t_2(a = "type") int type);

    /**
     * 上传异常举报
     */
    @ep.l_2
    @ep.o_2
    eq.d_2<HttpResult<String>> uploadAbnormalReport(@ep.w_2 String url, @ep.r_2 Map<String, RequestBody> fieldMap,
                                                    @ep.q_2 List<MultipartBody.Part> fileList);

    /**
     * 违停车辆类数列表
     */
    @ep.f_2(a = "app/illegalPark/carTypeList.json")
    eq.d_2<HttpResult<List<CommonBean>>> getParkCarTypes();

    /**
     * 闯禁区采集二次信息
     */
    @ep.f_2(a = "app/illegalThrough/secAdd.json")
    eq.d_2<HttpResult<BanbreakCollected>> getThroughSecAdd(@ep.t_2(a = "id") long id);

    /**
     * Returns its count as a String; countIdentNo does the same for an identNo.
     */
    @ep.f_2(a = "app/throughCollect/countCollect.json")
    eq.d_2<HttpResult<String>> countCollect(@ep.t_2(a = "carNo") String carNo);


    /**
     * The Java parameter id is sent as roadId; the other carNo lookups use the same mapping.
     */
    @ep.f_2(a = "app/parkIllegal/info/queryCarNoSec.json")
    eq.d_2<HttpResult<BanbreakQueryRecord>> queryParkInfoCarNoSec(@ep.t_2(a = "carNo") String carNo, @ep.t_2(a = "roadId") long id);

    /**
     * 违停查询详情
     */
    @ep.f_2(a = "app/illegalPark/detail.json")
    eq.d_2<HttpResult<IllegallDetail>> getParkDetail(@ep.t_2(a = "id") long id);

    @ep.f_2(a = "app/throughCollect/countIdentNo.json")
    eq.d_2<HttpResult<String>> countIdentNo(@ep.t_2(a = "identNo") String identNo);

    /**
     * Unlike queryParkCarNoRecord, takes no type value.
     */
    @ep.f_2(a = "app/streetIllegal/queryCarNoRecord.json")
    eq.d_2<HttpResult<BanbreakQueryRecord>> queryStreetCarNoRecord(@ep.t_2(a = "carNo") String carNo, @ep.t_2(a = "roadId") long id);

    /**
     * 闯禁区详情
     */
    @ep.f_2(a = "app/illegalThrough/detail.json")
    eq.d_2<HttpResult<IllegallDetail>> getThroughDetail(@ep.t_2(a = "id") long id);

    /**
     * 检查车牌有无记录
     */
    @ep.f_2(a = "app/throughCollect/queryCarNoSec.json")
    eq.d_2<HttpResult<BanbreakQueryRecord>> queryThroughCollectCarNo(@ep.t_2(a = "carNo") String carNo, @ep.t_2(a = "roadId") long id);

    @ep.f_2(a = " app/parkIllegal/info/detail.json")
    eq.d_2<HttpResult<IllegallDetail>> getParkInfoDetail(@ep.t_2(a = "id") long id);

    /**
     * Returns BanBreakDetail, while the other detail calls return IllegallDetail.
     */
    @ep.f_2(a = "app/illegalPark/illegalDetail.json")
    eq.d_2<HttpResult<BanBreakDetail>> getIllegalParkDetail(@ep.t_2(a = "id") long id);

    /**
     * Passes only the id.
     */
    @ep.f_2(a = "app/parkIllegal/info/confirmAbnormal.json")
    eq.d_2<HttpResult<String>> confirmAbnormal(@ep.t_2(a = "id") long id);
}
