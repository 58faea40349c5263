/*
 * Retrofit endpoints for shared folders and files: listing, searching, uploading, deleting and
 * saving folders, each returning an RxJava 1 Observable of HttpResult.
 */
package app.api;

import com.tornerel.trafficpolice.bean.DataSharingInfo;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 共享资料相关
 *
 */
public interface DataShareService {

	String folderSavePath = "app/dataShare/folderSaveOrUpdate.json";

	@retrofit2.http.GET
	rx.Observable<HttpResult<DataSharingInfo>> saveFolder(@retrofit2.http.Url String folderPath, @retrofit2.http.QueryMap Map<String, Object> map);

	@retrofit2.http.GET("app/dataShare/list.json")
	rx.Observable<HttpResult<HttpList<DataSharingInfo>>> listDataShares(@retrofit2.http.QueryMap Map<String, Object> map);

	String fileUpdatePath = "app/dataShare/fileUpdate.json";

	@retrofit2.http.Multipart
	@retrofit2.http.POST("app/dataShare/fileUpload.json")
	rx.Observable<HttpResult<DataSharingInfo>> uploadFile(@retrofit2.http.PartMap Map<String, RequestBody> parts, @retrofit2.http.Part List<MultipartBody.Part> files);

	@retrofit2.http.GET("app/dataShare/delete.json")
	rx.Observable<HttpResult<DataSharingInfo>> deleteDataShare(@retrofit2.http.QueryMap Map<String, Object> map);

	/**
	 * Search entries are sent as form fields in the POST body, and the results come back as a
	 * plain List rather than a paged HttpList.
	 */
	@retrofit2.http.FormUrlEncoded
	@retrofit2.http.POST("app/dataShare/search.json")
	rx.Observable<HttpResult<List<DataSharingInfo>>> searchDataShares(@retrofit2.http.FieldMap Map<String, Object> map);

}
