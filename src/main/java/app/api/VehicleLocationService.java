/*
 * Retrofit endpoints for vehicle positions: the points within a range of a coordinate, all points
 * of a car type, and one vehicle's location by plate number.
 */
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
	@retrofit2.http.GET("app/vehicle/getVehicleRangeLocation.json")
	rx.Observable<HttpResult<VehicleGps>> getRangeLocation(@retrofit2.http.Query("lng") double lng,
			@retrofit2.http.Query("lat") double lat, @retrofit2.http.Query("range") int range,
			@retrofit2.http.Query("carType") int carType);

	/**
	 * Overloads the same endpoint without lng, lat or range, so only carType is sent.
	 */
	@retrofit2.http.GET("app/vehicle/getVehicleRangeLocation.json")
	rx.Observable<HttpResult<VehicleGps>> getRangeLocation(@retrofit2.http.Query("carType") int carType);

	@retrofit2.http.GET("app/vehicle/getVehicleLocationByPlateNo.json")
	rx.Observable<HttpResult<KeyVehicle>> getLocationByPlateNo(@retrofit2.http.Query("plateNo") String plateNo);

}
