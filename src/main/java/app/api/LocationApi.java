/*
 * Declares Retrofit endpoints for the command map: police and group locations, vehicles near a
 * point, a key vehicle by plate, keyword search, and notices sent to a set of ids. Range queries
 * send a centre as lng and lat plus an int range, and the vehicle query adds a carType filter.
 */
package app.api;

import com.tornerel.trafficpolice.bean.CommandGroup;
import com.tornerel.trafficpolice.bean.CommandPolice;
import com.tornerel.trafficpolice.bean.KeyVehicle;
import com.tornerel.trafficpolice.bean.VehicleGps;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;

public interface LocationApi {
    @retrofit2.http.GET("app/location/getList.json")
    rx.Observable<HttpResult<CommandPolice>> getCommandPolice();

    /**
     * Uses the same path as getCommandPolice but adds lng, lat and range to the request. Both
     * replies parse into CommandPolice.
     */
    @retrofit2.http.GET("app/location/getList.json")
    rx.Observable<HttpResult<CommandPolice>> getCommandPoliceInRange(@retrofit2.http.Query("lng") double lng,
                                                              @retrofit2.http.Query("lat") double lat,
                                                              @retrofit2.http.Query("range") int range);

    @retrofit2.http.GET("app/vehicle/getVehicleRangeLocation.json")
    rx.Observable<HttpResult<VehicleGps>> getVehicleGpsInRange(@retrofit2.http.Query("lng") double lng, @retrofit2.http.Query("lat") double lat,
                                                        @retrofit2.http.Query("range") int range,
                                                        @retrofit2.http.Query("carType") int carType);

    @retrofit2.http.GET("app/vehicle/getVehicleLocationByPlateNo.json")
    rx.Observable<HttpResult<KeyVehicle>> getKeyVehicleByPlate(@retrofit2.http.Query("plateNo") String plateNo);

    /**
     * A form POST with keywords and type in the body, returning the same CommandPolice shape as
     * the list calls.
     */
    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("app/location/search.json?")
    rx.Observable<HttpResult<CommandPolice>> searchLocation(@retrofit2.http.Field("keywords") String keywords, @retrofit2.http.Field("type") int type);

    /**
     * idArr is one string that holds every target id. This path sits outside the app/ prefix used
     * by the other calls.
     */
    @retrofit2.http.GET("identify/notice.json")
    rx.Observable<HttpResult<String>> sendNotice(@retrofit2.http.Query("idArr") String idArr, @retrofit2.http.Query("msgType") int msgType,
                                          @retrofit2.http.Query("message") String message);

    @retrofit2.http.GET("app/location/getLocationList.json")
    rx.Observable<HttpResult<CommandPolice>> getLocationList();

    @retrofit2.http.GET("app/common/getGroupList.json")
    rx.Observable<HttpResult<List<CommandGroup>>> getGroupList();
}
