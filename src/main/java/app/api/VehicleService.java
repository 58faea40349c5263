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

	/**
	 * Although the path is getDetailInfo.json, the lookup is by qrCode.
	 */
	@ep.f_2(a = "app/vehicle/getDetailInfo.json")
	eq.d_2<HttpResult<KeyCarInfo>> getDetailByQrCode(@ep.t_2(a = "qrCode") String qrCode);

	@ep.f_2(a = "app/vehicle/getDetailInfoByPlateNo.json")
	eq.d_2<HttpResult<KeyCarInfo>> getDetailByPlateNo(@ep.t_2(a = "plateNo") String plateNo);

	/**
	 * searchType is an int while content is free text.
	 */
	@ep.f_2(a = "app/vehicle/getVehicleList.json")
	eq.d_2<HttpResult<KeyVehicleResult>> searchVehicles(@ep.t_2(a = "content") String content, @ep.t_2(a = "searchType") int searchType);

	/**
	 * start and length page the alarms; no bounds are checked here.
	 */
	@ep.o_2(a = "app/vehicle/getVehicleSpeedAlarmListPage.json")
	eq.d_2<HttpResult<HttpList<IntervalSpeedInfo>>> getSpeedAlarmPage(@ep.t_2(a = "vehicleId") long vehicleId, @ep.t_2(a = "alarmType") String alarmType,
			@ep.t_2(a = "start") int start, @ep.t_2(a = "length") int length);

	@ep.o_2(a = "app/vehicle/getVehicleAlarmRecordByVehicleId.json")
	eq.d_2<HttpResult<AlarmRecordAllBean>> getAlarmRecord(@ep.t_2(a = "vehicleId") long vehicleId);

	/**
	 * startTime and endTime are plain strings, so their format is set by the caller.
	 */
	@ep.o_2(a = "app/vehicle/getFatigueAlarmImageList.json")
	eq.d_2<HttpResult<AlarmImageBean>> getFatigueAlarmImages(@ep.t_2(a = "plateNo") String plateNo, @ep.t_2(a = "startTime") String startTime,
			@ep.t_2(a = "endTime") String endTime);

	/**
	 * Sent under the field name vehicelId, not vehicleId as in the other vehicle calls, so
	 * renaming the string changes the request.
	 */
	@ep.e_2
	@ep.o_2(a = "app/vehicle/getRouteApproval.json")
	eq.d_2<HttpResult<List<TrafficInfo>>> getRouteApproval(@ep.c_2(a = "vehicelId") long vehicelId);

	@ep.o_2(a = "app/illegalController/getCodeType.json")
	eq.d_2<HttpResult<List<CodeInfoBean>>> listCodeTypes();

	/**
	 * Sends both carId and plateNo together with start and length.
	 */
	@ep.f_2(a = "app/illegalController/getIllegalEntry.json")
	eq.d_2<HttpResult<HttpList<ReportRecord>>> listIllegalEntries(@ep.t_2(a = "carId") long carId, @ep.t_2(a = "plateNo") String plateNo,
			@ep.t_2(a = "start") int start, @ep.t_2(a = "length") int length);

	/**
	 * The id is a String here, while the vehicle ids in this interface are long.
	 */
	@ep.f_2(a = "app/illegalController/getDetail.json")
	eq.d_2<HttpResult<ReportRecord>> getReportDetail(@ep.t_2(a = "id") String id);

	// 上报相关接口

	@ep.l_2
	@ep.o_2(a = "app/vehicle/updateVehicleReportInfo.json")
	eq.d_2<HttpResult<KeyCarInfo.KeyCarImg>> updateReportInfo(@ep.r_2 Map<String, RequestBody> parts,
															  @ep.q_2 MultipartBody.Part image);

	/**
	 * Takes a list of file parts, whereas updateReportInfo takes a single image part.
	 */
	@ep.l_2
	@ep.o_2(a = "app/illegalController/saveIllegalEntry.json")
	eq.d_2<HttpResult<String>> saveIllegalEntry(@ep.r_2 Map<String, RequestBody> parts,
												@ep.q_2 List<MultipartBody.Part> files);

}
