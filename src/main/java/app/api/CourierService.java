package app.api;

import com.tornerel.trafficpolice.bean.CompnyBean;
import com.tornerel.trafficpolice.bean.CourierCarInfo;
import com.tornerel.trafficpolice.bean.CourierIllegalTypeInfo;
import com.tornerel.trafficpolice.bean.CourierInfo;
import com.tornerel.trafficpolice.bean.IllegalTypeInfo;
import com.tornerel.trafficpolice.bean.IllegallDetail;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

/**
 * 快递车接口
 *
 */
public interface CourierService {

	/**
	 * This list and the ones at illegalTypeList.json, typeList.json and reportPage.json share the
	 * element type CourierIllegalTypeInfo but come from four separate paths.
	 */
	@ep.f_2(a = "app/deliveryReport/illegalType.json")
	eq.d_2<HttpResult<List<CourierIllegalTypeInfo>>> listIllegalTypes();

	@ep.f_2(a = "app/deliveryInfo/getCourierInfo.json")
	eq.d_2<HttpResult<CourierInfo>> getCourierInfo(@ep.t_2(a = "id") String id);

	@ep.f_2(a = "app/deliveryInfo/getCourierList.json")
	eq.d_2<HttpResult<HttpList<CourierInfo>>> getCourierList(@ep.u_2 Map<String, Object> map);

	@ep.f_2(a = "app/deliveryReport/illegalTypeList.json")
	eq.d_2<HttpResult<List<CourierIllegalTypeInfo>>> listIllegalTypeList();

	@ep.f_2(a = "app/deliveryInfo/getVehicleInfo.json")
	eq.d_2<HttpResult<CourierCarInfo>> getVehicleInfo(@ep.t_2(a = "id") String id);

	@ep.f_2(a = "app/deliveryReport/typeList.json")
	eq.d_2<HttpResult<List<CourierIllegalTypeInfo>>> listCourierTypes();

	/**
	 * Keyed by a driver string, not by id like the other single-item lookups here.
	 */
	@ep.f_2(a = "app/deliveryReport/reportPage.json")
	eq.d_2<HttpResult<List<CourierIllegalTypeInfo>>> getReportPage(@ep.t_2(a = "driver") String driver);

	@ep.f_2(a = "app/exposureCollect/expTypeList.json")
	eq.d_2<HttpResult<List<IllegalTypeInfo>>> listExposureTypes();

	/**
	 * Only a path constant; no method in this interface is declared against it.
	 */
	String submitReportPath = "app/deliveryReport/submitReport.json";

	@ep.f_2(a = "app/deliveryReport/reportDetail.json")
	eq.d_2<HttpResult<IllegallDetail>> getReportDetail(@ep.t_2(a = "id") String id);

	/**
	 * The id here is bound with c_2 rather than t_2 as in the other id lookups.
	 */
	@ep.e_2
	@ep.o_2(a = "app/deliveryReport/companyList.json")
	eq.d_2<HttpResult<List<CompnyBean>>> listCompanies(@ep.c_2(a = "id") String id);

}
