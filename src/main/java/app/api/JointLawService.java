package app.api;

import com.tornerel.trafficpolice.bean.IllegalRule;
import com.tornerel.trafficpolice.bean.ImgUpload;
import com.tornerel.trafficpolice.bean.VideoUpload;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 协同执法相关
 *
 */
public interface JointLawService {

	@ep.f_2(a = "app/jointLaw/getIllegalCodeList.json?token")
	eq.d_2<HttpResult<List<IllegalRule>>> listIllegalRules(@ep.t_2(a = "@Query") int token);

	/**
	 * There is no fixed path; the path argument supplies it on each call.
	 */
	@ep.l_2
	@ep.o_2
	eq.d_2<HttpResult<List<ImgUpload>>> uploadImages(@ep.w_2 String path, @ep.r_2 Map<String, RequestBody> map,
			@ep.q_2 List<MultipartBody.Part> pictures);

	@ep.l_2
	@ep.o_2(a = "app/jointLaw/videoUpload.json")
	eq.d_2<HttpResult<VideoUpload>> uploadVideo(@ep.r_2 Map<String, RequestBody> params,
			@ep.q_2 List<MultipartBody.Part> video);

	/**
	 * Takes plain String values, unlike the RequestBody maps of the upload calls.
	 */
	@ep.l_2
	@ep.o_2(a = "app/jointLaw/save.json")
	eq.d_2<HttpResult<String>> saveJointLaw(@ep.r_2 Map<String, String> map);
}
