/*
 * Retrofit endpoints for joint law enforcement: listing violation rules, uploading images and
 * video as multipart bodies, and saving a record from a map of string parts.
 */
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

	@retrofit2.http.GET("app/jointLaw/getIllegalCodeList.json?token")
	rx.Observable<HttpResult<List<IllegalRule>>> listIllegalRules(@retrofit2.http.Query("@Query") int ruleType);

	@retrofit2.http.Multipart
	@retrofit2.http.POST
	rx.Observable<HttpResult<List<ImgUpload>>> uploadImages(@retrofit2.http.Url String path, @retrofit2.http.PartMap Map<String, RequestBody> map,
			@retrofit2.http.Part List<MultipartBody.Part> pictures);

	@retrofit2.http.Multipart
	@retrofit2.http.POST("app/jointLaw/videoUpload.json")
	rx.Observable<HttpResult<VideoUpload>> uploadVideo(@retrofit2.http.PartMap Map<String, RequestBody> params,
			@retrofit2.http.Part List<MultipartBody.Part> video);

	/**
	 * Each value in the string map is sent as its own multipart part, and no files are attached.
	 */
	@retrofit2.http.Multipart
	@retrofit2.http.POST("app/jointLaw/save.json")
	rx.Observable<HttpResult<String>> saveJointLaw(@retrofit2.http.PartMap Map<String, String> map);
}
