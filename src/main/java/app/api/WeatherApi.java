package app.api;

import com.tornerel.trafficpolice.bean.Weather;
import com.tornerel.trafficpolice.http.HttpResult;

public interface WeatherApi {
    /**
     * The location is passed through as one text value.
     */
    @ep.f_2(a = "app/common/getWeather.json")
    eq.d_2<HttpResult<Weather>> getWeather(@ep.t_2(a = "location") String location);
}
