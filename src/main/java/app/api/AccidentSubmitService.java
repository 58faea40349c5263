package app.api;

import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 事故认定书上传
 *
 */
public interface AccidentSubmitService {

	/**
	 * 提交事故认定书(普通事故)
	 */
	@ep.l_2
	@ep.o_2(a = "app/accident/saveApp.json")
	eq.d_2<HttpResult<String>> saveAccident(@ep.r_2 Map<String, RequestBody> parts,
	                                        @ep.q_2 List<MultipartBody.Part> files);

	/**
	 * 提交事故认定书(简易事故)
	 */
	@ep.l_2
	@ep.o_2(a = "app/fastAccident/saveApp.json")
	eq.d_2<HttpResult<String>> saveFastAccident(@ep.r_2 Map<String, RequestBody> parts,
												@ep.q_2 List<MultipartBody.Part> files);
	
}
