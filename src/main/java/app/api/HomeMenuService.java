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

	/**
	 * Shares getMenuInfo.json with getAllMenuInfo; only this overload adds menuType.
	 */
	@ep.f_2(a = "app/policeMenu/getMenuInfo.json")
	eq.d_2<HttpResult<HomeAllMenuInfo>> getHomeMenuInfo(@ep.t_2(a = "menuType") int menuType);

	@ep.f_2(a = "app/policeMenu/getMenuInfo.json")
	eq.d_2<HttpResult<HomeAllMenuInfo>> getAllMenuInfo();

	/**
	 * A different endpoint from getMenuInfo.json despite the similar method name.
	 */
	@ep.f_2(a = "app/common/getMenu.json")
	eq.d_2<HttpResult<MenuInfo>> getMenuInfo();

	@ep.f_2(a = "app/policeMenu/menuType.json")
	eq.d_2<HttpResult<List<MenuType>>> listMenuTypes();

	@ep.f_2(a = "app/policeMenu/policeMenuList.json")
	eq.d_2<HttpResult<List<HomeMenuInfo>>> listPoliceMenus();

	@ep.f_2(a = "app/common/getImgPlay.json")
	eq.d_2<HttpResult<List<HomeBanner>>> listHomeBanners();

	/**
	 * Lives under app2/ rather than app/ like every other path here.
	 */
	@ep.f_2(a = "app2/policeAnounce/getAnounce.json")
	eq.d_2<HttpResult<PoliceAnnouncement>> getPoliceAnnouncement();

	/**
	 * The whole menu selection goes as one string under the field name menuListArr.
	 */
	@ep.e_2
	@ep.o_2(a = "app/policeMenu/savePoliceMenu.json")
	eq.d_2<HttpResult<Object>> savePoliceMenu(@ep.c_2(a = "menuListArr") String ids);

}
