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
	@ep.f_2(a = "app/accident/countAccidentByCarno.json")
	eq.d_2<HttpResult<AccidentHappened>> countAccidentByCarNo(@ep.t_2(a = "carNo") String carNo,
	                                                          @ep.t_2(a = "state") int state);

	/**
	 * 根据身份证号获取事故发生起数
	 */
	@ep.f_2(a = "app/accident/countAccidentByIdNo.json")
	eq.d_2<HttpResult<AccidentHappened>> countAccidentByIdNo(@ep.t_2(a = "idNo") String IdNo,
	                                                         @ep.t_2(a = "state") int state);

	/**
	 * 根据电话获取事故发生起数
	 */
	@ep.f_2(a = "app/accident/countAccidentByTelNum.json")
	eq.d_2<HttpResult<AccidentHappened>> countAccidentByTelNum(@ep.t_2(a = "telNum") String telNum,
	                                                           @ep.t_2(a = "state") int state);

	/**
	 * 获取事故发生起数
	 */
	@ep.f_2(a = "app/accident/countAccident.json")
	eq.d_2<HttpResult<String>> countAccidents(@ep.u_2 Map<String, Object> params);

	/**
	 * 获取事故的备注列表
	 *
	 * @param id 事故发生的id
	 */
	@ep.f_2(a = "app/accident/remarkList.json")
	eq.d_2<HttpResult<List<AccidentRemark>>> listRemarks(@ep.t_2(a = "id") long id);

	/**
	 * 根据事故id获取事故的处理详情
	 *
	 * @param id 事故发生的id
	 */
	@ep.f_2(a = "app/accident/detailApp.json")
	eq.d_2<HttpResult<AccidentDetail>> getAccidentDetail(@ep.t_2(a = "id") long id);

	/**
	 * 获取事故原因码
	 */
	@ep.f_2(a = "app/accident/getCodes.json")
	eq.d_2<HttpResult<AccidentCause>> getAccidentCauses();

	/**
	 * 添加备注
	 */
	@ep.f_2(a = "app/accident/addRemark.json")
	eq.d_2<HttpResult<Long>> addRemark(@ep.t_2(a = "id") long id, @ep.t_2(a = "remark") String remark);

	/**
	 * 图片识别
	 */
	@ep.l_2
	@ep.o_2(a = "app/common/identify.json")
	eq.d_2<HttpResult<IdentifyResult>> identifyImage(@ep.q_2(a = "type") RequestBody type, @ep.q_2 MultipartBody.Part file);

	/**
	 * 获取是否有处理快速事故权限信息
	 */
	@ep.f_2(a = "app/fastAccident/checkPermiss.json")
	eq.d_2<HttpResult<AccidentHandlerPermission>> getHandlerPermission();

	/**
	 * 获取简易事故详情
	 */
	@ep.f_2(a = "app/fastAccident/detailApp.json")
	eq.d_2<HttpResult<AccidentDetail>> getFastAccidentDetail(@ep.t_2(a = "id") long id);

	/**
	 * 获取事故详情
	 */
	@ep.f_2(a = "app/fastAccident/accidentDetail.json")
	eq.d_2<HttpResult<List<FastAccidentDetail>>> listFastAccidentDetails(@ep.t_2(a = "id") long id);

	/**
	 * 审核简易事故
	 */
	@ep.f_2(a = "app/fastAccident/audit.json")
	eq.d_2<HttpResult<Object>> auditFastAccident(@ep.t_2(a = "id") long id);

	/**
	 * 处理简易事故
	 */
	@ep.l_2
	@ep.o_2(a = "app/fastAccident/dealAccident.json")
	eq.d_2<HttpResult<Object>> dealFastAccident(@ep.r_2 Map<String, String> map);


	/**
	 * Interface fields are implicitly public static final, so 8 is a compile-time constant inlined
	 * wherever it is read.
	 */
	int defaultPageSize=8;
}
