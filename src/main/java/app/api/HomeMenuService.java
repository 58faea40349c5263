/*
 * Retrofit endpoints for the home screen: menu data, menu types, police menus, banner images and
 * the police announcement, each as an RxJava 1 Observable of HttpResult.
 */
package app.api;

import com.tornerel.trafficpolice.bean.HomeAllMenuInfo;
import com.tornerel.trafficpolice.bean.HomeBanner;
import com.tornerel.trafficpolice.bean.HomeMenuInfo;
import com.tornerel.trafficpolice.bean.MenuInfo;
import com.tornerel.trafficpolice.bean.MenuType;
import com.tornerel.trafficpolice.bean.PoliceAnnouncement;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;

/**
 * 首页菜单相关
 *
 */
public interface HomeMenuService {

	@retrofit2.http.GET("app/policeMenu/getMenuInfo.json")
	rx.Observable<HttpResult<HomeAllMenuInfo>> getHomeMenuInfo(@retrofit2.http.Query("menuType") int menuType);

	/**
	 * Uses the same path as getHomeMenuInfo but without the menuType parameter, so the server
	 * receives no type filter.
	 */
	@retrofit2.http.GET("app/policeMenu/getMenuInfo.json")
	rx.Observable<HttpResult<HomeAllMenuInfo>> getAllMenuInfo();

	@retrofit2.http.GET("app/common/getMenu.json")
	rx.Observable<HttpResult<MenuInfo>> getMenuInfo();

	@retrofit2.http.GET("app/policeMenu/menuType.json")
	rx.Observable<HttpResult<List<MenuType>>> listMenuTypes();

	@retrofit2.http.GET("app/policeMenu/policeMenuList.json")
	rx.Observable<HttpResult<List<HomeMenuInfo>>> listPoliceMenus();

	@retrofit2.http.GET("app/common/getImgPlay.json")
	rx.Observable<HttpResult<List<HomeBanner>>> listHomeBanners();

	/**
	 * Unlike the other paths here, this one sits under app2 rather than app.
	 */
	@retrofit2.http.GET("app2/policeAnounce/getAnounce.json")
	rx.Observable<HttpResult<PoliceAnnouncement>> getPoliceAnnouncement();

	/**
	 * The chosen menu ids reach the server as one string in the menuListArr form field, so the
	 * caller must serialise the list first.
	 */
	@retrofit2.http.FormUrlEncoded
	@retrofit2.http.POST("app/policeMenu/savePoliceMenu.json")
	rx.Observable<HttpResult<Object>> savePoliceMenu(@retrofit2.http.Field("menuListArr") String ids);

}
