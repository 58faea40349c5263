package app.api;

import com.tornerel.trafficpolice.bean.AppUpdate;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public interface CommonApi {
    /**
     * 获取App版本信息
     */
    @ep.f_2(a = "app/common/versionUpdate.json")
    eq.d_2<HttpResult<AppUpdate>> getAppVersion();

    @ep.f_2(a = "app/common/advice.json")
    eq.d_2<HttpResult<String>> getAdvice(@ep.t_2(a = "msg") String msg);

    /**
     * Shares the advice.json path with getAdvice; here the message goes as a part beside any
     * attached files.
     */
    @ep.l_2
    @ep.o_2(a = "app/common/advice.json")
    eq.d_2<HttpResult<String>> postAdvice(@ep.q_2(a = "msg") RequestBody msg, @ep.q_2 List<MultipartBody.Part> fileList);
}
