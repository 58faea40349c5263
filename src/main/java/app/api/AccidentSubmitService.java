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
	@retrofit2.http.Multipart
	@retrofit2.http.POST("app/accident/saveApp.json")
	rx.Observable<HttpResult<String>> saveAccident(@retrofit2.http.PartMap Map<String, RequestBody> parts,
	                                        @retrofit2.http.Part List<MultipartBody.Part> files);

	/**
	 * 提交事故认定书(简易事故)
	 */
	@retrofit2.http.Multipart
	@retrofit2.http.POST("app/fastAccident/saveApp.json")
	rx.Observable<HttpResult<String>> saveFastAccident(@retrofit2.http.PartMap Map<String, RequestBody> parts,
												@retrofit2.http.Part List<MultipartBody.Part> files);
	
}
