package app.api;

import com.tornerel.trafficpolice.bean.KeyVehicle;
import com.tornerel.trafficpolice.bean.VehicleGps;
import com.tornerel.trafficpolice.http.HttpResult;

/**
 * 车辆位置相关
 *
 */
public interface VehicleLocationService {

	/**
	 * 获取范围内的车辆坐标点
	 */
	@ep.f_2(a = "app/vehicle/getVehicleRangeLocation.json")
	eq.d_2<HttpResult<VehicleGps>> getRangeLocation(@ep.t_2(a = "lng") double lng,
			@ep.t_2(a = "lat") double lat, @ep.t_2(a = "range") int range,
			@ep.t_2(a = "carType") int carType);

	/**
	 * Same path as the overload above but sends only carType, leaving out lng, lat and range.
	 */
	@ep.f_2(a = "app/vehicle/getVehicleRangeLocation.json")
	eq.d_2<HttpResult<VehicleGps>> getRangeLocation(@ep.t_2(a = "carType") int carType);

	/**
	 * Returns a single KeyVehicle, not the VehicleGps range result.
	 */
	@ep.f_2(a = "app/vehicle/getVehicleLocationByPlateNo.json")
	eq.d_2<HttpResult<KeyVehicle>> getLocationByPlateNo(@ep.t_2(a = "plateNo") String plateNo);

}
