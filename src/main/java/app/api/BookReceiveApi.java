package app.api;

import com.tornerel.trafficpolice.bean.QueueListItem;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.Map;

public interface BookReceiveApi {


    /**
     * All names go in one string under the field nameArr, not as repeated fields.
     */
    @ep.e_2
    @ep.o_2(a = "app/bookReceive/saveBookingReceive.json")
    eq.d_2<HttpResult<Object>> saveBookingReceive(@ep.c_2(a = "nameArr") String nameArrArray);


    @ep.f_2(a = "app/bookReceive/bookinglist.json")
    eq.d_2<HttpResult<HttpList<QueueListItem>>> getBookingList(@ep.u_2 Map<String, Object> map);

    /**
     * The id is sent as text here.
     */
    @ep.f_2(a = "app/bookReceive/delBookReceive.json")
    eq.d_2<HttpResult<Object>> deleteBookReceive(@ep.t_2(a = "id") String id);

}
