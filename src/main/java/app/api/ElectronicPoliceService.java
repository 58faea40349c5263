package app.api;

import com.tornerel.trafficpolice.bean.EPoliceList;
import com.tornerel.trafficpolice.bean.EPoliceType;
import com.tornerel.trafficpolice.bean.PicList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;

/**
 * 电子警察相关
 *
 */
public interface ElectronicPoliceService {

	@ep.f_2(a = "app/trafficManage/elecTypeList.json")
	eq.d_2<HttpResult<List<EPoliceType>>> listElectronicPoliceTypes();

	/**
	 * The id is a long here, unlike the String ids in other services.
	 */
	@ep.f_2(a = "app/trafficManage/picList.json")
	eq.d_2<HttpResult<List<PicList>>> listPictures(@ep.t_2(a = "id") long id);

	/**
	 * cameraType is sent as a String, not an int.
	 */
	@ep.f_2(a = "app/trafficManage/cameraPoliceList.json")
	eq.d_2<HttpResult<List<EPoliceList>>> listCameraPolice(@ep.t_2(a = "cameraType") String cameraType);

}
