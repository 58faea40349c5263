/*
 * Declares Retrofit endpoints for accident reports and lists, through-collect records and courier
 * data, each returning an RxJava Observable of HttpResult. Nothing is sent until a caller
 * subscribes. Paged calls either pass start and length as explicit query parameters or take a map
 * the caller builds, in which each entry becomes one query parameter.
 */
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
    @retrofit2.http.GET("app/accident/accidentReports.json")
    rx.Observable<HttpResult<AccidentReportBean>> getAccidentReports(@retrofit2.http.Query("accidentState") int accidentState);

    /**
     * start and length page the results. timeType and accidentState go as strings here, unlike the
     * int accidentState that getAccidentReports sends.
     */
    @retrofit2.http.GET("app/accident/accidentTotalPage.json")
    rx.Observable<HttpResult<HttpList<AccidentList>>> getAccidentPage(@retrofit2.http.Query("start") int start, @retrofit2.http.Query("length") int length,
                                                               @retrofit2.http.Query("timeType") String timeType, @retrofit2.http.Query("accidentState") String accidentState);

    @retrofit2.http.GET("app/throughCollect/detail.json")
    rx.Observable<HttpResult<IllegallDetail>> getIllegalDetail(@retrofit2.http.Query("id") long id);

    @retrofit2.http.GET("app/courierInfo/courierDetail.json")
    rx.Observable<HttpResult<FastMailInfo>> getCourierDetail(@retrofit2.http.Query("vehicleId") String vehicleId);


    /**
     * Each map entry becomes one query parameter, so the caller chooses the filter and paging
     * keys. The reply is a paged HttpList.
     */
    @retrofit2.http.GET("app/throughCollect/list.json")
    rx.Observable<HttpResult<HttpList<IllegallList>>> getSyleTo(@retrofit2.http.QueryMap Map<String, Object> map);

    @retrofit2.http.GET("app/courierInfo/queryCouierMessage.json")
    rx.Observable<HttpResult<HttpList<FastMailListInfo>>> getCourierMessageList(@retrofit2.http.QueryMap Map<String, Object> map);


    @retrofit2.http.GET("app/accident/accidentList.json")
    rx.Observable<HttpResult<HttpList<AccidentList>>> getAccidentList(@retrofit2.http.QueryMap Map<String, Object> map);

}
