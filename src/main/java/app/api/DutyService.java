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

	@ep.f_2(a = "app/policeTask/getCurrentList.json")
	eq.d_2<HttpResult<HttpList<DutyTask>>> listCurrentTasks();

	@ep.f_2(a = "app/actionManage/getActionDetail.json")
	eq.d_2<HttpResult<ManagementDetailAction>> getActionDetail(@ep.t_2(a = "id") int id);

	/**
	 * start and length are passed through unchecked; zero or negative values reach the server as
	 * given.
	 */
	@ep.f_2(a = "app/policeTask/getHistoryList.json")
	eq.d_2<HttpResult<HttpList<DutyTask>>> listHistoryTasks(@ep.t_2(a = "start") int start, @ep.t_2(a = "length") int length);

	/**
	 * Despite setNoticeGroup in the path, this returns a page of team entries; groupId is a long
	 * while userId is a String.
	 */
	@ep.f_2(a = "app/group/setNoticeGroup.json")
	eq.d_2<HttpResult<HttpList<SpecialVehicleManagementTeamBean>>> listNoticeGroup(@ep.t_2(a = "start") int start,
																				   @ep.t_2(a = "length") int length,
																				   @ep.t_2(a = "groupId") long groupId,
																				   @ep.t_2(a = "userId") String userId);

	@ep.f_2(a = "app/group/delete.json")
	eq.d_2<HttpResult<SpecialVehicleManagement>> deleteGroup(@ep.t_2(a = "groupId") long groupId);

	/**
	 * All member ids travel in one ids string, so its separator is decided by the caller.
	 */
	@ep.f_2(a = "app/group/saveNoticeGroup.json")
	eq.d_2<HttpResult<SpecialVehicleManagementTeamBean>> saveNoticeGroup(@ep.t_2(a = "groupId") long groupId,
																		 @ep.t_2(a = "ids") String ids);

	/**
	 * dateStr is sent as an unparsed string; its format is not checked here.
	 */
	@ep.f_2(a = "app/workshift/getHolidayDutyByMonth.json")
	eq.d_2<HttpResult<List<DutyDay>>> getHolidayDutiesByMonth(@ep.t_2(a = "dateStr") String str);

	@ep.f_2(a = "app/actionManage/getActionTaskList.json")
	eq.d_2<HttpResult<HttpList<ActionTaskList>>> listActionTasks(@ep.u_2 Map<String, Object> map);

	/**
	 * Takes no argument, so the detail returned depends on the request context alone.
	 */
	@ep.f_2(a = "app/policeTask/detail.json")
	eq.d_2<HttpResult<TaskDetail>> getTaskDetail();

	/**
	 * The body is a bare Integer rather than a bean.
	 */
	@ep.f_2(a = "app/actionManage/changeActionStatus.json")
	eq.d_2<HttpResult<Integer>> changeActionStatus(@ep.t_2(a = "id") int id, @ep.t_2(a = "status") int status);

	@ep.f_2(a = "app/workshift/getWorkShiftDetailByDay.json")
	eq.d_2<HttpResult<DutyDetail>> getDutyDetailByDay(@ep.t_2(a = "dateStr") String str);

	@ep.f_2(a = "app/actionManage/getActionPageList.json")
	eq.d_2<HttpResult<HttpList<ManagementAction>>> listActions(@ep.u_2 Map<String, Object> map);

	@ep.f_2(a = "app/group/getGroupList.json")
	eq.d_2<HttpResult<HttpList<SpecialVehicleManagementTeamBean>>> listGroups(@ep.u_2 Map<String, Object> map);

	@ep.f_2(a = "app/group/getRecordList.json")
	eq.d_2<HttpResult<HttpList<SpecialVehicleManagement>>> listGroupRecords(@ep.u_2 Map<String, Object> map);

	@ep.f_2(a = "app/group/saveGroup.json")
	eq.d_2<HttpResult<SpecialVehicleManagement>> saveGroup(@ep.u_2 Map<String, Object> map);

}
