package app.api;

import com.tornerel.trafficpolice.bean.SignList;
import com.tornerel.trafficpolice.http.HttpResult;

public interface SignApi {
    @ep.f_2(a = "app/common/signList.json")
    eq.d_2<HttpResult<SignList>> getSignList();

    /**
     * Longitude comes before latitude here, unlike the patrol calls; signOut takes the same three
     * values.
     */
    @ep.f_2(a = "app/common/sign.json")
    eq.d_2<HttpResult<Long>> signIn(@ep.t_2(a = "address") String address, @ep.t_2(a = "longitude") double longitude, @ep.t_2(a = "latitude") double latitude);

    @ep.f_2(a = "app/common/signOut.json")
    eq.d_2<HttpResult<Long>> signOut(@ep.t_2(a = "address") String address, @ep.t_2(a = "longitude") double longitude, @ep.t_2(a = "latitude") double latitude);

}
