/*
 * Declares Retrofit GET endpoints for routine patrols: the shift list, location details for a
 * patrol and shift, point report lists, and sign and location reports. Every identifier and
 * coordinate, including latitude and longitude, is sent as a String query value, so callers format
 * numbers before calling. Most calls are keyed by the pair of patrolId and shiftId.
 */
package app.api;

import com.tornerel.trafficpolice.bean.PatrolPointsList;
import com.tornerel.trafficpolice.bean.RoutinePatrolDetail;
import com.tornerel.trafficpolice.bean.RoutinePatrolList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;

public interface PatrolApi {

    @retrofit2.http.GET("app/patrolInfo/PatrolShiftList.json")
    rx.Observable<HttpResult<List<RoutinePatrolList>>> getPatrolShiftList();

    @retrofit2.http.GET("app/patrolInfo/patrolLocationDetail.json")
    rx.Observable<HttpResult<RoutinePatrolDetail>> getPatrolLocationDetail(@retrofit2.http.Query("patrolId") String patrolId,
                                                                    @retrofit2.http.Query("shiftId") String shiftId);

    /**
     * A sign-in is a GET with every value in the query string, so nothing goes in a request body.
     */
    @retrofit2.http.GET("app/patrolInfo/sendPatrolSign.json")
    rx.Observable<HttpResult<Object>> sendPatrolSign(@retrofit2.http.Query("latitude") String latitude, @retrofit2.http.Query("longitude") String longitude
            , @retrofit2.http.Query("point") String point, @retrofit2.http.Query("patrolId") String patrolId, @retrofit2.http.Query("shiftId") String shiftId);

    /**
     * Sends the same five values as sendPatrolSign plus pointType, on a separate path.
     */
    @retrofit2.http.GET("app/patrolInfo/sendPointSign.json")
    rx.Observable<HttpResult<Object>> sendPointSign(@retrofit2.http.Query("latitude") String latitude,
                                             @retrofit2.http.Query("longitude") String longitude,
                                             @retrofit2.http.Query("point") String point,
                                             @retrofit2.http.Query("patrolId") String patrolId,
                                             @retrofit2.http.Query("shiftId") String shiftId,
                                             @retrofit2.http.Query("pointType") String pointType);

    /**
     * Takes the same patrolId and shiftId as getPatrolLocationDetail and returns the same
     * RoutinePatrolDetail, but from a police-location path.
     */
    @retrofit2.http.GET("app/patrolInfo/policeLocationDetail.json")
    rx.Observable<HttpResult<RoutinePatrolDetail>> getPoliceLocationDetail(@retrofit2.http.Query("patrolId") String patrolId,
                                                                    @retrofit2.http.Query("shiftId") String shiftId);

    @retrofit2.http.GET("app/patrolInfo/pointReportList.json")
    rx.Observable<HttpResult<List<PatrolPointsList>>> getPointReportList(@retrofit2.http.Query("patrolId") String patrolId,
                                                                  @retrofit2.http.Query("shiftId") String shiftId);


    /**
     * Carries only coordinates, with no patrol or shift ids, unlike the sign calls.
     */
    @retrofit2.http.GET("app/patrolInfo/locationReport.json")
    rx.Observable<HttpResult<Object>> sendLocationReport(@retrofit2.http.Query("latitude") String latitude, @retrofit2.http.Query("longitude") String longitude);
}
