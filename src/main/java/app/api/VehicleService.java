/*
 * Retrofit endpoints for key vehicles: detail lookups by QR code or plate, search, speed and
 * fatigue alarms, route approvals, violation entries and their codes, and multipart report
 * uploads. Each returns an RxJava 1 Observable of HttpResult, and KeyCarRepository subscribes to
 * the two detail lookups.
 */
package app.api;

import com.tornerel.trafficpolice.bean.AlarmImageBean;
import com.tornerel.trafficpolice.bean.AlarmRecordAllBean;
import com.tornerel.trafficpolice.bean.CodeInfoBean;
import com.tornerel.trafficpolice.bean.IntervalSpeedInfo;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.bean.KeyVehicleResult;
import com.tornerel.trafficpolice.bean.ReportRecord;
import com.tornerel.trafficpolice.bean.TrafficInfo;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 车辆相关接口
 *
 */
public interface VehicleService {

	@retrofit2.http.GET("app/vehicle/getDetailInfo.json")
	rx.Observable<HttpResult<KeyCarInfo>> getDetailByQrCode(@retrofit2.http.Query("qrCode") String qrCode);

	@retrofit2.http.GET("app/vehicle/getDetailInfoByPlateNo.json")
	rx.Observable<HttpResult<KeyCarInfo>> getDetailByPlateNo(@retrofit2.http.Query("plateNo") String plateNo);

	/**
	 * content and searchType are sent together as query parameters, and the result is a single
	 * KeyVehicleResult rather than a list.
	 */
	@retrofit2.http.GET("app/vehicle/getVehicleList.json")
	rx.Observable<HttpResult<KeyVehicleResult>> searchVehicles(@retrofit2.http.Query("content") String content, @retrofit2.http.Query("searchType") int searchType);

	/**
	 * Declared as POST, but every argument is a query parameter, so the values travel in the URL
	 * rather than the body. start and length page the alarm list.
	 */
	@retrofit2.http.POST("app/vehicle/getVehicleSpeedAlarmListPage.json")
	rx.Observable<HttpResult<HttpList<IntervalSpeedInfo>>> getSpeedAlarmPage(@retrofit2.http.Query("vehicleId") long vehicleId, @retrofit2.http.Query("alarmType") String alarmType,
			@retrofit2.http.Query("start") int start, @retrofit2.http.Query("length") int length);

	@retrofit2.http.POST("app/vehicle/getVehicleAlarmRecordByVehicleId.json")
	rx.Observable<HttpResult<AlarmRecordAllBean>> getAlarmRecord(@retrofit2.http.Query("vehicleId") long vehicleId);

	@retrofit2.http.POST("app/vehicle/getFatigueAlarmImageList.json")
	rx.Observable<HttpResult<AlarmImageBean>> getFatigueAlarmImages(@retrofit2.http.Query("plateNo") String plateNo, @retrofit2.http.Query("startTime") String startTime,
			@retrofit2.http.Query("endTime") String endTime);

	/**
	 * The form field is named vehicelId, and that exact name is what goes to the server.
	 */
	@retrofit2.http.FormUrlEncoded
	@retrofit2.http.POST("app/vehicle/getRouteApproval.json")
	rx.Observable<HttpResult<List<TrafficInfo>>> getRouteApproval(@retrofit2.http.Field("vehicelId") long vehicelId);

	@retrofit2.http.POST("app/illegalController/getCodeType.json")
	rx.Observable<HttpResult<List<CodeInfoBean>>> listCodeTypes();

	/**
	 * Filters by both carId and plateNo, and pages the results by start and length.
	 */
	@retrofit2.http.GET("app/illegalController/getIllegalEntry.json")
	rx.Observable<HttpResult<HttpList<ReportRecord>>> listIllegalEntries(@retrofit2.http.Query("carId") long carId, @retrofit2.http.Query("plateNo") String plateNo,
			@retrofit2.http.Query("start") int start, @retrofit2.http.Query("length") int length);

	/**
	 * Takes the id as a String, unlike the long ids used by the vehicle calls above.
	 */
	@retrofit2.http.GET("app/illegalController/getDetail.json")
	rx.Observable<HttpResult<ReportRecord>> getReportDetail(@retrofit2.http.Query("id") String id);

	// 上报相关接口

	@retrofit2.http.Multipart
	@retrofit2.http.POST("app/vehicle/updateVehicleReportInfo.json")
	rx.Observable<HttpResult<KeyCarInfo.KeyCarImg>> updateReportInfo(@retrofit2.http.PartMap Map<String, RequestBody> parts,
															  @retrofit2.http.Part MultipartBody.Part image);

	/**
	 * Text fields come from the RequestBody map and any number of files from the part list, all
	 * sent in one multipart POST.
	 */
	@retrofit2.http.Multipart
	@retrofit2.http.POST("app/illegalController/saveIllegalEntry.json")
	rx.Observable<HttpResult<String>> saveIllegalEntry(@retrofit2.http.PartMap Map<String, RequestBody> parts,
												@retrofit2.http.Part List<MultipartBody.Part> files);

}
