package app.api;

import com.tornerel.trafficpolice.bean.AnalsisInfo;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.SigninBean;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

public interface DepartmentApi {
    String DEPARTMENT_PATH = "app/common/getDepartment.json";
    String GROUP_BY_DEPARTMENT_PATH = "app/common/getGroupByDepartmentId.json";

    /**
     * The path comes from url, such as DEPARTMENT_PATH or GROUP_BY_DEPARTMENT_PATH; departmentId
     * is sent with either.
     */
    @ep.f_2
    eq.d_2<HttpResult<List<CommonBean>>> getDepartments(@ep.w_2 String url, @ep.t_2(a = "departmentId") long departmentId);

    @ep.f_2(a = "app/location/policeAnalyzeList.json")
    eq.d_2<HttpResult<HttpList<AnalsisInfo>>> getAnalysisList(@ep.u_2 Map<String, Object> query);

    @ep.f_2(a = "app/common/getUserSignList.json")
    eq.d_2<HttpResult<List<SigninBean>>> getUserSignList(@ep.u_2 Map<String, Object> query);
}
