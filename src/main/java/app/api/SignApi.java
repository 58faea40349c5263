/*
 * Declares Retrofit GETs that list sign records and that sign in or out with an address and
 * coordinates.
 */
package app.api;

import com.tornerel.trafficpolice.bean.SignList;
import com.tornerel.trafficpolice.http.HttpResult;

public interface SignApi {
    @retrofit2.http.GET("app/common/signList.json")
    rx.Observable<HttpResult<SignList>> getSignList();

    /**
     * signIn and signOut send the same three query values, and each replies with a Long.
     */
    @retrofit2.http.GET("app/common/sign.json")
    rx.Observable<HttpResult<Long>> signIn(@retrofit2.http.Query("address") String address, @retrofit2.http.Query("longitude") double longitude, @retrofit2.http.Query("latitude") double latitude);

    @retrofit2.http.GET("app/common/signOut.json")
    rx.Observable<HttpResult<Long>> signOut(@retrofit2.http.Query("address") String address, @retrofit2.http.Query("longitude") double longitude, @retrofit2.http.Query("latitude") double latitude);

}
