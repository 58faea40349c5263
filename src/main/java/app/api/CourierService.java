/*
 * Retrofit endpoints for courier delivery vehicles: courier and vehicle details by string id, a
 * paged courier list, and several lists of report, violation and exposure types, each returned as
 * an RxJava 1 Observable of HttpResult.
 */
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

	@retrofit2.http.GET("app/deliveryReport/illegalType.json")
	rx.Observable<HttpResult<List<CourierIllegalTypeInfo>>> listIllegalTypes();

	@retrofit2.http.GET("app/deliveryInfo/getCourierInfo.json")
	rx.Observable<HttpResult<CourierInfo>> getCourierInfo(@retrofit2.http.Query("id") String id);

	/**
	 * Each map entry becomes a query parameter, so the caller chooses the paging and filter keys.
	 * The result is wrapped in HttpList rather than a plain List.
	 */
	@retrofit2.http.GET("app/deliveryInfo/getCourierList.json")
	rx.Observable<HttpResult<HttpList<CourierInfo>>> getCourierList(@retrofit2.http.QueryMap Map<String, Object> map);

	@retrofit2.http.GET("app/deliveryReport/illegalTypeList.json")
	rx.Observable<HttpResult<List<CourierIllegalTypeInfo>>> listIllegalTypeList();

	@retrofit2.http.GET("app/deliveryInfo/getVehicleInfo.json")
	rx.Observable<HttpResult<CourierCarInfo>> getVehicleInfo(@retrofit2.http.Query("id") String id);

	@retrofit2.http.GET("app/deliveryReport/typeList.json")
	rx.Observable<HttpResult<List<CourierIllegalTypeInfo>>> listCourierTypes();

	@retrofit2.http.GET("app/deliveryReport/reportPage.json")
	rx.Observable<HttpResult<List<CourierIllegalTypeInfo>>> getReportPage(@retrofit2.http.Query("driver") String driver);

	@retrofit2.http.GET("app/exposureCollect/expTypeList.json")
	rx.Observable<HttpResult<List<IllegalTypeInfo>>> listExposureTypes();

	/**
	 * A plain path constant with no annotated method behind it in this interface, so code that
	 * submits reports must supply the path itself.
	 */
	String submitReportPath = "app/deliveryReport/submitReport.json";

	@retrofit2.http.GET("app/deliveryReport/reportDetail.json")
	rx.Observable<HttpResult<IllegallDetail>> getReportDetail(@retrofit2.http.Query("id") String id);

	/**
	 * Sends id as a URL-encoded form field in the POST body, unlike the other lookups here, which
	 * put id in the query string.
	 */
	@retrofit2.http.FormUrlEncoded
	@retrofit2.http.POST("app/deliveryReport/companyList.json")
	rx.Observable<HttpResult<List<CompnyBean>>> listCompanies(@retrofit2.http.Field("id") String id);

}
