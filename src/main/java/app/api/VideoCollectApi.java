package app.api;

import com.tornerel.trafficpolice.bean.VideoBean;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public interface VideoCollectApi {
    /**
     * The parameter named stat is sent as the start value.
     */
    @ep.f_2(a = "app/videoColect/listPaging.json")
    eq.d_2<HttpResult<HttpList<VideoBean>>> getVideoList(@ep.t_2(a = "start") int stat,
                                                         @ep.t_2(a = "length") int length,
                                                         @ep.t_2(a = "search") String search);

    /**
     * Text fields go as named parts from map; files follow as separate parts in fileList.
     */
    @ep.l_2
    @ep.o_2(a = "app/videoColect/save.json")
    eq.d_2<HttpResult<String>> saveVideo(@ep.r_2 Map<String, RequestBody> map,
                                         @ep.q_2 List<MultipartBody.Part> fileList);
}
