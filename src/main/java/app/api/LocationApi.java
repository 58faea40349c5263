package app.api;

import com.tornerel.trafficpolice.bean.CommandGroup;
import com.tornerel.trafficpolice.bean.CommandPolice;
import com.tornerel.trafficpolice.bean.KeyVehicle;
import com.tornerel.trafficpolice.bean.VehicleGps;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;

public interface LocationApi {
    /**
     * Same path as getCommandPoliceInRange, without position and range.
     */
    @ep.f_2(a = "app/location/getList.json")
    eq.d_2<HttpResult<CommandPolice>> getCommandPolice();

    /**
     * lng precedes lat here, and range is an int.
     */
    @ep.f_2(a = "app/location/getList.json")
    eq.d_2<HttpResult<CommandPolice>> getCommandPoliceInRange(@ep.t_2(a = "lng") double lng,
                                                              @ep.t_2(a = "lat") double lat,
                                                              @ep.t_2(a = "range") int range);

    /**
     * Same lng, lat and range as the police lookup, plus carType.
     */
    @ep.f_2(a = "app/vehicle/getVehicleRangeLocation.json")
    eq.d_2<HttpResult<VehicleGps>> getVehicleGpsInRange(@ep.t_2(a = "lng") double lng, @ep.t_2(a = "lat") double lat,
                                                        @ep.t_2(a = "range") int range,
                                                        @ep.t_2(a = "carType") int carType);

    @ep.f_2(a = "app/vehicle/getVehicleLocationByPlateNo.json")
    eq.d_2<HttpResult<KeyVehicle>> getKeyVehicleByPlate(@ep.t_2(a = "plateNo") String plateNo);

    @ep.e_2
    @ep.o_2(a = "app/location/search.json?")
    eq.d_2<HttpResult<CommandPolice>> searchLocation(@ep.c_2(a = "keywords") String keywords, @ep.c_2(a = "type") int type);

    /**
     * idArr carries all ids in one string; this path sits outside the app/ prefix.
     */
    @ep.f_2(a = "identify/notice.json")
    eq.d_2<HttpResult<String>> sendNotice(@ep.t_2(a = "idArr") String idArr, @ep.t_2(a = "msgType") int msgType,
                                          @ep.t_2(a = "message") String message);

    @ep.f_2(a = "app/location/getLocationList.json")
    eq.d_2<HttpResult<CommandPolice>> getLocationList();

    @ep.f_2(a = "app/common/getGroupList.json")
    eq.d_2<HttpResult<List<CommandGroup>>> getGroupList();
}
