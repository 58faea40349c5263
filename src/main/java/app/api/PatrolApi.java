package app.api;

import com.tornerel.trafficpolice.bean.PatrolPointsList;
import com.tornerel.trafficpolice.bean.RoutinePatrolDetail;
import com.tornerel.trafficpolice.bean.RoutinePatrolList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;

public interface PatrolApi {

    @ep.f_2(a = "app/patrolInfo/PatrolShiftList.json")
    eq.d_2<HttpResult<List<RoutinePatrolList>>> getPatrolShiftList();

    /**
     * Same arguments and result type as getPoliceLocationDetail; only the path differs.
     */
    @ep.f_2(a = "app/patrolInfo/patrolLocationDetail.json")
    eq.d_2<HttpResult<RoutinePatrolDetail>> getPatrolLocationDetail(@ep.t_2(a = "patrolId") String patrolId,
                                                                    @ep.t_2(a = "shiftId") String shiftId);

    /**
     * Coordinates travel as text, so the caller decides their formatting; latitude comes before
     * longitude.
     */
    @ep.f_2(a = "app/patrolInfo/sendPatrolSign.json")
    eq.d_2<HttpResult<Object>> sendPatrolSign(@ep.t_2(a = "latitude") String latitude, @ep.t_2(a = "longitude") String longitude
            , @ep.t_2(a = "point") String point, @ep.t_2(a = "patrolId") String patrolId, @ep.t_2(a = "shiftId") String shiftId);

    /**
     * Same query values as sendPatrolSign plus pointType, sent to sendPointSign.json instead.
     */
    @ep.f_2(a = "app/patrolInfo/sendPointSign.json")
    eq.d_2<HttpResult<Object>> sendPointSign(@ep.t_2(a = "latitude") String latitude,
                                             @ep.t_2(a = "longitude") String longitude,
                                             @ep.t_2(a = "point") String point,
                                             @ep.t_2(a = "patrolId") String patrolId,
                                             @ep.t_2(a = "shiftId") String shiftId,
                                             @ep.t_2(a = "pointType") String pointType);

    @ep.f_2(a = "app/patrolInfo/policeLocationDetail.json")
    eq.d_2<HttpResult<RoutinePatrolDetail>> getPoliceLocationDetail(@ep.t_2(a = "patrolId") String patrolId,
                                                                    @ep.t_2(a = "shiftId") String shiftId);

    @ep.f_2(a = "app/patrolInfo/pointReportList.json")
    eq.d_2<HttpResult<List<PatrolPointsList>>> getPointReportList(@ep.t_2(a = "patrolId") String patrolId,
                                                                  @ep.t_2(a = "shiftId") String shiftId);


    /**
     * Takes only a position, with no patrol or shift id.
     */
    @ep.f_2(a = "app/patrolInfo/locationReport.json")
    eq.d_2<HttpResult<Object>> sendLocationReport(@ep.t_2(a = "latitude") String latitude, @ep.t_2(a = "longitude") String longitude);
}
