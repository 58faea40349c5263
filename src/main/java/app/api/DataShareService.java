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

	/**
	 * The annotation has no path, so the request path comes from the folderPath argument.
	 */
	@ep.f_2
	eq.d_2<HttpResult<DataSharingInfo>> saveFolder(@ep.w_2 String folderPath, @ep.u_2 Map<String, Object> map);

	@ep.f_2(a = "app/dataShare/list.json")
	eq.d_2<HttpResult<HttpList<DataSharingInfo>>> listDataShares(@ep.u_2 Map<String, Object> map);

	/**
	 * Differs from uploadFile's fileUpload.json; no method here is declared against this path.
	 */
	String fileUpdatePath = "app/dataShare/fileUpdate.json";

	@ep.l_2
	@ep.o_2(a = "app/dataShare/fileUpload.json")
	eq.d_2<HttpResult<DataSharingInfo>> uploadFile(@ep.r_2 Map<String, RequestBody> parts, @ep.q_2 List<MultipartBody.Part> files);

	@ep.f_2(a = "app/dataShare/delete.json")
	eq.d_2<HttpResult<DataSharingInfo>> deleteDataShare(@ep.u_2 Map<String, Object> map);

	/**
	 * The map is bound with d_2, unlike the u_2 maps used by list and delete.
	 */
	@ep.e_2
	@ep.o_2(a = "app/dataShare/search.json")
	eq.d_2<HttpResult<List<DataSharingInfo>>> searchDataShares(@ep.d_2 Map<String, Object> map);

}
