package app.api;

import com.tornerel.trafficpolice.bean.AccidentList;
import com.tornerel.trafficpolice.bean.AccidentReportBean;
import com.tornerel.trafficpolice.bean.FastMailInfo;
import com.tornerel.trafficpolice.bean.FastMailListInfo;
import com.tornerel.trafficpolice.bean.IllegallDetail;
import com.tornerel.trafficpolice.bean.IllegallList;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.Map;

public interface AccidentApi {
    /**
     * accidentState is an int here but a String in getAccidentPage.
     */
    @ep.f_2(a = "app/accident/accidentReports.json")
    eq.d_2<HttpResult<AccidentReportBean>> getAccidentReports(@ep.t_2(a = "accidentState") int accidentState);

    @ep.f_2(a = "app/accident/accidentTotalPage.json")
    eq.d_2<HttpResult<HttpList<AccidentList>>> getAccidentPage(@ep.t_2(a = "start") int start, @ep.t_2(a = "length") int length,
                                                               @ep.t_2(a = "timeType") String timeType, @ep.t_2(a = "accidentState") String accidentState);

    /**
     * Uses the throughCollect path, shared with the through-collect calls in IllegalParkApi.
     */
    @ep.f_2(a = "app/throughCollect/detail.json")
    eq.d_2<HttpResult<IllegallDetail>> getIllegalDetail(@ep.t_2(a = "id") long id);

    @ep.f_2(a = "app/courierInfo/courierDetail.json")
    eq.d_2<HttpResult<FastMailInfo>> getCourierDetail(@ep.t_2(a = "vehicleId") String vehicleId);


    /**
     * Filters and paging come from the map as query values; the two list calls below work the same
     * way.
     */
    @ep.f_2(a = "app/throughCollect/list.json")
    eq.d_2<HttpResult<HttpList<IllegallList>>> getSyleTo(@ep.u_2 Map<String, Object> map);

    @ep.f_2(a = "app/courierInfo/queryCouierMessage.json")
    eq.d_2<HttpResult<HttpList<FastMailListInfo>>> getCourierMessageList(@ep.u_2 Map<String, Object> map);


    @ep.f_2(a = "app/accident/accidentList.json")
    eq.d_2<HttpResult<HttpList<AccidentList>>> getAccidentList(@ep.u_2 Map<String, Object> map);

}
