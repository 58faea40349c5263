/*
 * Declares the Retrofit endpoints for traffic accident records. Each method returns an RxJava 1
 * Observable that wraps the server's HttpResult envelope, and with Retrofit's Rx adapter the
 * request is sent only when a caller subscribes. Accident counts can be queried by plate, ID
 * number or phone, each with an integer state filter, or through a free-form query map whose
 * result comes back as a String. Ordinary accidents are addressed by a long id for remarks and
 * details. The fastAccident paths cover the quick-handling flow: check permission, read the
 * detail, audit, then handle. addRemark sends its text as a GET query parameter, while image
 * identification and fast-accident handling go out as multipart bodies.
 */
package app.api;

import com.tornerel.trafficpolice.bean.AccidentCause;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.bean.AccidentHandlerPermission;
import com.tornerel.trafficpolice.bean.AccidentHappened;
import com.tornerel.trafficpolice.bean.AccidentRemark;
import com.tornerel.trafficpolice.bean.FastAccidentDetail;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 交通事故相关接口
 *
 */
public interface AccidentService {

	/**
	 * 根据车牌号获取事故发生起数
	 */
	@retrofit2.http.GET("app/accident/countAccidentByCarno.json")
	rx.Observable<HttpResult<AccidentHappened>> countAccidentByCarNo(@retrofit2.http.Query("carNo") String carNo,
	                                                          @retrofit2.http.Query("state") int state);

	/**
	 * 根据身份证号获取事故发生起数
	 */
	@retrofit2.http.GET("app/accident/countAccidentByIdNo.json")
	rx.Observable<HttpResult<AccidentHappened>> countAccidentByIdNo(@retrofit2.http.Query("idNo") String IdNo,
	                                                         @retrofit2.http.Query("state") int state);

	/**
	 * 根据电话获取事故发生起数
	 */
	@retrofit2.http.GET("app/accident/countAccidentByTelNum.json")
	rx.Observable<HttpResult<AccidentHappened>> countAccidentByTelNum(@retrofit2.http.Query("telNum") String telNum,
	                                                           @retrofit2.http.Query("state") int state);

	/**
	 * 获取事故发生起数
	 */
	@retrofit2.http.GET("app/accident/countAccident.json")
	rx.Observable<HttpResult<String>> countAccidents(@retrofit2.http.QueryMap Map<String, Object> params);

	/**
	 * 获取事故的备注列表
	 *
	 * @param id 事故发生的id
	 */
	@retrofit2.http.GET("app/accident/remarkList.json")
	rx.Observable<HttpResult<List<AccidentRemark>>> listRemarks(@retrofit2.http.Query("id") long id);

	/**
	 * 根据事故id获取事故的处理详情
	 *
	 * @param id 事故发生的id
	 */
	@retrofit2.http.GET("app/accident/detailApp.json")
	rx.Observable<HttpResult<AccidentDetail>> getAccidentDetail(@retrofit2.http.Query("id") long id);

	/**
	 * 获取事故原因码
	 */
	@retrofit2.http.GET("app/accident/getCodes.json")
	rx.Observable<HttpResult<AccidentCause>> getAccidentCauses();

	/**
	 * 添加备注
	 */
	@retrofit2.http.GET("app/accident/addRemark.json")
	rx.Observable<HttpResult<Long>> addRemark(@retrofit2.http.Query("id") long id, @retrofit2.http.Query("remark") String remark);

	/**
	 * 图片识别
	 */
	@retrofit2.http.Multipart
	@retrofit2.http.POST("app/common/identify.json")
	rx.Observable<HttpResult<IdentifyResult>> identifyImage(@retrofit2.http.Part("type") RequestBody type, @retrofit2.http.Part MultipartBody.Part file);

	/**
	 * 获取是否有处理快速事故权限信息
	 */
	@retrofit2.http.GET("app/fastAccident/checkPermiss.json")
	rx.Observable<HttpResult<AccidentHandlerPermission>> getHandlerPermission();

	/**
	 * 获取简易事故详情
	 */
	@retrofit2.http.GET("app/fastAccident/detailApp.json")
	rx.Observable<HttpResult<AccidentDetail>> getFastAccidentDetail(@retrofit2.http.Query("id") long id);

	/**
	 * 获取事故详情
	 */
	@retrofit2.http.GET("app/fastAccident/accidentDetail.json")
	rx.Observable<HttpResult<List<FastAccidentDetail>>> getFastAccidentDetailList(@retrofit2.http.Query("id") long id);

	/**
	 * 审核简易事故
	 */
	@retrofit2.http.GET("app/fastAccident/audit.json")
	rx.Observable<HttpResult<Object>> auditFastAccident(@retrofit2.http.Query("id") long id);

	/**
	 * 处理简易事故
	 */
	@retrofit2.http.Multipart
	@retrofit2.http.POST("app/fastAccident/dealAccident.json")
	rx.Observable<HttpResult<Object>> handleFastAccident(@retrofit2.http.PartMap Map<String, String> map);


	/**
	 * Interface fields are implicitly public static final, so this is a shared constant of 8. None
	 * of the methods here take a page size, so it has an effect only where callers read it and
	 * pass it on.
	 */
	int defaultPageSize=8;
}
