package app.api;

import com.tornerel.trafficpolice.bean.CarParkingDetailInfo;
import com.tornerel.trafficpolice.bean.CarParkingInfo;
import com.tornerel.trafficpolice.bean.CarParkingPoliceInfo;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

public interface CarYardApi {
    /**
     * The lookup lists here take no arguments and return CommonBean items.
     */
    @ep.f_2(a = "app/carYardCollect/syleTo.json")
    eq.d_2<HttpResult<List<CommonBean>>> getIllegalTypes();

    @ep.f_2(a = "app/carYardCollect/detainDetail.json")
    eq.d_2<HttpResult<CarParkingDetailInfo>> getDetainDetail(@ep.t_2(a = "collectId") int collectId);

    /**
     * Same path and signature as listCarYardCollects.
     */
    @ep.f_2(a = "app/carYardCollect/carYardCollectList.json")
    eq.d_2<HttpResult<HttpList<CarParkingInfo>>> listCarYards(@ep.u_2 Map<String, Object> map);

    @ep.f_2(a = "app/carYardCollect/carTypeList.json")
    eq.d_2<HttpResult<List<CommonBean>>> getCarTypeList();

    /**
     * Returns a CarParkingInfo for the released collectId.
     */
    @ep.f_2(a = "app/carYardCollect/updateRelease.json")
    eq.d_2<HttpResult<CarParkingInfo>> releaseCarYard(@ep.t_2(a = "collectId") int collectId);

    /**
     * Every entry of fields is sent as one field.
     */
    @ep.e_2
    @ep.o_2(a = "app/carYardCollect/saveCollect.json")
    eq.d_2<HttpResult<CarParkingInfo>> saveCarYardCollect(@ep.d_2 Map<String, Object> fields);

    @ep.f_2(a = "app/carYardCollect/carYardCollectList.json")
    eq.d_2<HttpResult<HttpList<CarParkingInfo>>> listCarYardCollects(@ep.u_2 Map<String, Object> map);

    @ep.f_2(a = "app/carYardCollect/colorList.json")
    eq.d_2<HttpResult<List<CommonBean>>> getColorList();

    @ep.f_2(a = "app/carYardCollect/queryPoliceList.json")
    eq.d_2<HttpResult<List<CarParkingPoliceInfo>>> getPoliceList(@ep.u_2 Map<String, Object> map);
}
