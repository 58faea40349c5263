/*
 * Declares one Retrofit GET that takes no parameters and fetches the address book contacts as an
 * RxJava Observable of a paged HttpList.
 */
package app.api;

import com.tornerel.trafficpolice.bean.Contacts;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

public interface AddressBookApi {
    @retrofit2.http.GET("app/addressBook/getList.json")
    rx.Observable<HttpResult<HttpList<Contacts>>> getContactsList();


}
