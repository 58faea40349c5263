/*
 * Declares one Retrofit GET that fetches the weather for a location string as an RxJava
 * Observable.
 */
package app.api;

import com.tornerel.trafficpolice.bean.Weather;
import com.tornerel.trafficpolice.http.HttpResult;

public interface WeatherApi {
    @retrofit2.http.GET("app/common/getWeather.json")
    rx.Observable<HttpResult<Weather>> getWeather(@retrofit2.http.Query("location") String location);
}
