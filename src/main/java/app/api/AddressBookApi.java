package app.api;

import com.tornerel.trafficpolice.bean.Contacts;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

public interface AddressBookApi {
    /**
     * Takes no paging arguments although the result is an HttpList.
     */
    @ep.f_2(a = "app/addressBook/getList.json")
    eq.d_2<HttpResult<HttpList<Contacts>>> getContactsList();


}
