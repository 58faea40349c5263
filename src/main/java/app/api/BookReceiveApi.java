/*
 * Declares Retrofit endpoints that save a booking receive, list bookings with caller-built query
 * parameters, and delete a booking by id.
 */
package app.api;

import com.tornerel.trafficpolice.bean.QueueListItem;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.Map;

public interface BookReceiveApi {


    /**
     * nameArrArray is sent as one form field, so any set of names must already be joined into a
     * single string.
     */
    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("app/bookReceive/saveBookingReceive.json")
    rx.Observable<HttpResult<Object>> saveBookingReceive(@retrofit2.http.Field("nameArr") String nameArrArray);


    @retrofit2.http.GET("app/bookReceive/bookinglist.json")
    rx.Observable<HttpResult<HttpList<QueueListItem>>> getBookingList(@retrofit2.http.QueryMap Map<String, Object> map);

    @retrofit2.http.GET("app/bookReceive/delBookReceive.json")
    rx.Observable<HttpResult<Object>> deleteBookReceive(@retrofit2.http.Query("id") String id);

}
