package app.api;

import com.tornerel.trafficpolice.bean.BanbreakCollect;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public interface IllegalCollectApi {
    /**
     * Candidate values for the url argument of uploadParkIllegal and uploadParkCarNo, which carry
     * no path.
     */
    String SAVE_PARK_PATH = "app/illegalPark/save.json";
    String SAVE_CAR_NO_PATH = "app/illegalPark/saveCarNo.json";
    String SAVE_PARKING_ORDER_PATH = "app/parkingOrder/saveParkingOrder.json";

    /**
     * Text fields go as named parts from map and files as parts in fileList; the other saves here
     * take the same pair.
     */
    @ep.l_2
    @ep.o_2
    eq.d_2<HttpResult<String>> uploadParkIllegal(@ep.w_2 String url, @ep.r_2 Map<String, RequestBody> map,
                                                 @ep.q_2 List<MultipartBody.Part> fileList);

    /**
     * Returns a BanbreakCollect, while the secondary saves such as saveThroughSec return a String.
     */
    @ep.l_2
    @ep.o_2(a = "app/illegalThrough/save.json")
    eq.d_2<HttpResult<BanbreakCollect>> saveThroughIllegal(@ep.r_2 Map<String, RequestBody> map,
                                                           @ep.q_2 List<MultipartBody.Part> fileList);

    @ep.l_2
    @ep.o_2
    eq.d_2<HttpResult<String>> uploadParkCarNo(@ep.w_2 String url, @ep.r_2 Map<String, RequestBody> map,
                                               @ep.q_2 List<MultipartBody.Part> fileList);

    /**
     * 保存闯禁区采集二次信息
     */
    @ep.l_2
    @ep.o_2(a = "app/illegalThrough/secSave.json")
    eq.d_2<HttpResult<String>> saveThroughSec(@ep.r_2 Map<String, RequestBody> map,
                                              @ep.q_2 List<MultipartBody.Part> fileList);

    /**
     * 保存违章停车采集
     */
    @ep.l_2
    @ep.o_2(a = "app/parkIllegal/info/save.json")
    eq.d_2<HttpResult<BanbreakCollect>> saveParkInfo(@ep.r_2 Map<String, RequestBody> map,
                                                     @ep.q_2 List<MultipartBody.Part> fileList);

    @ep.l_2
    @ep.o_2(a = "app/streetIllegal/save.json")
    eq.d_2<HttpResult<BanbreakCollect>> saveStreetIllegal(@ep.r_2 Map<String, RequestBody> map,
                                                          @ep.q_2 List<MultipartBody.Part> fileList);

    @ep.l_2
    @ep.o_2(a = " app/parkIllegal/info/secSave.json")
    eq.d_2<HttpResult<String>> saveParkInfoSec(@ep.r_2 Map<String, RequestBody> map,
                                               @ep.q_2 List<MultipartBody.Part> fileList);

    /**
     * 闯禁区采集
     */
    @ep.l_2
    @ep.o_2(a = "app/throughCollect/save.json")
    eq.d_2<HttpResult<BanbreakCollect>> saveThroughCollect(@ep.r_2 Map<String, RequestBody> map,
                                                           @ep.q_2 List<MultipartBody.Part> fileList);

    /**
     * Goes to throughCollect, not illegalThrough as saveThroughSec does.
     */
    @ep.l_2
    @ep.o_2(a = "app/throughCollect/secSave.json")
    eq.d_2<HttpResult<String>> saveThroughCollectSecondary(@ep.r_2 Map<String, RequestBody> map,
                                                           @ep.q_2 List<MultipartBody.Part> fileList);
}
