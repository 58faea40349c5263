/*
 * Retrofit endpoints for electronic police cameras: the list of camera types, cameras filtered by
 * a type string, and pictures for a long id, each as an RxJava 1 Observable of HttpResult.
 */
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

	@retrofit2.http.GET("app/trafficManage/elecTypeList.json")
	rx.Observable<HttpResult<List<EPoliceType>>> listElectronicPoliceTypes();

	@retrofit2.http.GET("app/trafficManage/picList.json")
	rx.Observable<HttpResult<List<PicList>>> listPictures(@retrofit2.http.Query("id") long id);

	@retrofit2.http.GET("app/trafficManage/cameraPoliceList.json")
	rx.Observable<HttpResult<List<EPoliceList>>> listCameraPolice(@retrofit2.http.Query("cameraType") String cameraType);

}
