/*
 * Retrofit endpoints for police duty: current and historical tasks, shift details and holiday
 * duties looked up by date string, management actions and their tasks, and notice groups with
 * their members and records. Paged calls either take explicit start and length query values or
 * accept a query map built by the caller. Each returns an RxJava 1 Observable of HttpResult, and
 * paged results are wrapped in HttpList.
 */
package app.api;

import com.tornerel.trafficpolice.bean.ActionTaskList;
import com.tornerel.trafficpolice.bean.DutyDay;
import com.tornerel.trafficpolice.bean.DutyDetail;
import com.tornerel.trafficpolice.bean.DutyTask;
import com.tornerel.trafficpolice.bean.ManagementAction;
import com.tornerel.trafficpolice.bean.ManagementDetailAction;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagement;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagementTeamBean;
import com.tornerel.trafficpolice.bean.TaskDetail;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

/**
 * 值班相关
 *
 */
public interface DutyService {

	/**
	 * Takes no paging arguments, unlike listHistoryTasks, yet still returns an HttpList.
	 */
	@retrofit2.http.GET("app/policeTask/getCurrentList.json")
	rx.Observable<HttpResult<HttpList<DutyTask>>> listCurrentTasks();

	@retrofit2.http.GET("app/actionManage/getActionDetail.json")
	rx.Observable<HttpResult<ManagementDetailAction>> getActionDetail(@retrofit2.http.Query("id") int id);

	/**
	 * start and length are forwarded unchanged as query parameters; no page arithmetic happens
	 * here.
	 */
	@retrofit2.http.GET("app/policeTask/getHistoryList.json")
	rx.Observable<HttpResult<HttpList<DutyTask>>> listHistoryTasks(@retrofit2.http.Query("start") int start, @retrofit2.http.Query("length") int length);

	/**
	 * Combines paging with the target group id and a user id string, all sent as query parameters.
	 */
	@retrofit2.http.GET("app/group/setNoticeGroup.json")
	rx.Observable<HttpResult<HttpList<SpecialVehicleManagementTeamBean>>> listNoticeGroup(@retrofit2.http.Query("start") int start,
																				   @retrofit2.http.Query("length") int length,
																				   @retrofit2.http.Query("groupId") long groupId,
																				   @retrofit2.http.Query("userId") String userId);

	@retrofit2.http.GET("app/group/delete.json")
	rx.Observable<HttpResult<SpecialVehicleManagement>> deleteGroup(@retrofit2.http.Query("groupId") long groupId);

	/**
	 * All member ids travel as one string in a single query parameter, so the caller must join
	 * them in the format the server expects.
	 */
	@retrofit2.http.GET("app/group/saveNoticeGroup.json")
	rx.Observable<HttpResult<SpecialVehicleManagementTeamBean>> saveNoticeGroup(@retrofit2.http.Query("groupId") long groupId,
																		 @retrofit2.http.Query("ids") String ids);

	@retrofit2.http.GET("app/workshift/getHolidayDutyByMonth.json")
	rx.Observable<HttpResult<List<DutyDay>>> getHolidayDutiesByMonth(@retrofit2.http.Query("dateStr") String str);

	@retrofit2.http.GET("app/actionManage/getActionTaskList.json")
	rx.Observable<HttpResult<HttpList<ActionTaskList>>> listActionTasks(@retrofit2.http.QueryMap Map<String, Object> map);

	/**
	 * No id is sent, so the request parameters do not choose which task's detail is returned.
	 */
	@retrofit2.http.GET("app/policeTask/detail.json")
	rx.Observable<HttpResult<TaskDetail>> getTaskDetail();

	/**
	 * Sends both the action id and the new status code in the query string of a GET, and the
	 * response carries an Integer.
	 */
	@retrofit2.http.GET("app/actionManage/changeActionStatus.json")
	rx.Observable<HttpResult<Integer>> changeActionStatus(@retrofit2.http.Query("id") int id, @retrofit2.http.Query("status") int status);

	@retrofit2.http.GET("app/workshift/getWorkShiftDetailByDay.json")
	rx.Observable<HttpResult<DutyDetail>> getDutyDetailByDay(@retrofit2.http.Query("dateStr") String str);

	@retrofit2.http.GET("app/actionManage/getActionPageList.json")
	rx.Observable<HttpResult<HttpList<ManagementAction>>> listActions(@retrofit2.http.QueryMap Map<String, Object> map);

	@retrofit2.http.GET("app/group/getGroupList.json")
	rx.Observable<HttpResult<HttpList<SpecialVehicleManagementTeamBean>>> listGroups(@retrofit2.http.QueryMap Map<String, Object> map);

	@retrofit2.http.GET("app/group/getRecordList.json")
	rx.Observable<HttpResult<HttpList<SpecialVehicleManagement>>> listGroupRecords(@retrofit2.http.QueryMap Map<String, Object> map);

	/**
	 * Saving a group also uses a GET with a query map, so every field ends up in the URL.
	 */
	@retrofit2.http.GET("app/group/saveGroup.json")
	rx.Observable<HttpResult<SpecialVehicleManagement>> saveGroup(@retrofit2.http.QueryMap Map<String, Object> map);

}
