/*
 * Declares Retrofit endpoints for department lookups, police analysis lists and user sign-in
 * lists.
 */
package app.api;

import com.tornerel.trafficpolice.bean.AnalsisInfo;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.SigninBean;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

public interface DepartmentApi {
    /**
     * getDepartments has no fixed path. The caller passes DEPARTMENT_PATH or
     * GROUP_BY_DEPARTMENT_PATH as its Url, so one method serves both lookups with the same
     * departmentId query.
     */
    String DEPARTMENT_PATH = "app/common/getDepartment.json";
    String GROUP_BY_DEPARTMENT_PATH = "app/common/getGroupByDepartmentId.json";

    @retrofit2.http.GET
    rx.Observable<HttpResult<List<CommonBean>>> getDepartments(@retrofit2.http.Url String url, @retrofit2.http.Query("departmentId") long departmentId);

    @retrofit2.http.GET("app/location/policeAnalyzeList.json")
    rx.Observable<HttpResult<HttpList<AnalsisInfo>>> getAnalysisList(@retrofit2.http.QueryMap Map<String, Object> query);

    @retrofit2.http.GET("app/common/getUserSignList.json")
    rx.Observable<HttpResult<List<SigninBean>>> getUserSignList(@retrofit2.http.QueryMap Map<String, Object> query);
}
