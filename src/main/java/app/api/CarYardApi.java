/*
 * Declares Retrofit endpoints for car-yard collections. They cover lookup lists of illegal types,
 * car types and colors as CommonBean lists, detain detail and release by collectId, a form POST
 * that saves a collection, paged collection lists and a police list. Query and form maps let the
 * caller supply whatever keys the server expects.
 */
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
    @retrofit2.http.GET("app/carYardCollect/syleTo.json")
    rx.Observable<HttpResult<List<CommonBean>>> getIllegalTypes();

    @retrofit2.http.GET("app/carYardCollect/detainDetail.json")
    rx.Observable<HttpResult<CarParkingDetailInfo>> getDetainDetail(@retrofit2.http.Query("collectId") int collectId);

    @retrofit2.http.GET("app/carYardCollect/carYardCollectList.json")
    rx.Observable<HttpResult<HttpList<CarParkingInfo>>> listCarYards(@retrofit2.http.QueryMap Map<String, Object> map);

    @retrofit2.http.GET("app/carYardCollect/carTypeList.json")
    rx.Observable<HttpResult<List<CommonBean>>> getCarTypeList();

    /**
     * Release is a GET that carries collectId in the query and returns a CarParkingInfo.
     */
    @retrofit2.http.GET("app/carYardCollect/updateRelease.json")
    rx.Observable<HttpResult<CarParkingInfo>> releaseCarYard(@retrofit2.http.Query("collectId") int collectId);

    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("app/carYardCollect/saveCollect.json")
    rx.Observable<HttpResult<CarParkingInfo>> saveCarYardCollect(@retrofit2.http.FieldMap Map<String, Object> fields);

    /**
     * listCarYards and listCarYardCollects use the same path and signature, so they send identical
     * requests.
     */
    @retrofit2.http.GET("app/carYardCollect/carYardCollectList.json")
    rx.Observable<HttpResult<HttpList<CarParkingInfo>>> listCarYardCollects(@retrofit2.http.QueryMap Map<String, Object> map);

    @retrofit2.http.GET("app/carYardCollect/colorList.json")
    rx.Observable<HttpResult<List<CommonBean>>> getColorList();

    @retrofit2.http.GET("app/carYardCollect/queryPoliceList.json")
    rx.Observable<HttpResult<List<CarParkingPoliceInfo>>> getPoliceList(@retrofit2.http.QueryMap Map<String, Object> map);
}
