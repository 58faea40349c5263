package app.api;

import com.tornerel.trafficpolice.bean.AccidentList;
import com.tornerel.trafficpolice.bean.IllegalExposureList;
import com.tornerel.trafficpolice.bean.IllegallList;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.SsHttpList;

import java.util.Map;

/**
 * <Violation API>
 */

public interface ViolationListApi {

    /**
     * 获取违停清单数据
     *
     * @param start  页码
     * @param length 每页数量
     * @param type   类型
     * @param search 搜索内容
     */
    @ep.f_2(a = "app/illegalPark/list.json")
    eq.d_2<HttpResult<HttpList<IllegallList>>> getIllegalParkList(@ep.t_2(a = "start") int start,
                                                                  @ep.t_2(a = "length") int length,
                                                                  @ep.t_2(a = "type") int type,
                                                                  @ep.t_2(a = "search") String search);


    /**
     * 获取事故处理清单数据
     *
     * @param start  页码
     * @param length 每页数量
     * @param search 搜索内容
     */
    @ep.f_2(a = "app/accident/listPaging.json")
    eq.d_2<HttpResult<HttpList<AccidentList>>> getAccidentList(@ep.t_2(a = "start") int start,
                                                               @ep.t_2(a = "length") int length,
                                                               @ep.t_2(a = "search") String search);

    /**
     * Same path as the other getAccidentList overload and getHandledAccidentList, but the caller
     * builds the parameter map. Use the keys the typed overloads send (start, length, search and,
     * for the handled filter, isHandle), so both forms reach the endpoint with the same names. A
     * misspelled key is not checked here and is sent as given.
     */
    @ep.f_2(a = "app/accident/listPaging.json")
    eq.d_2<HttpResult<HttpList<AccidentList>>> getAccidentList(@ep.u_2 Map<String, Object> params);


    /**
     * 按处理状态获取事故列表
     *
     * @param start    页码
     * @param length   每页数量
     * @param search   搜索内容
     * @param isHandle 是否已处理
     */
    @ep.f_2(a = "app/accident/listPaging.json")
    eq.d_2<HttpResult<HttpList<AccidentList>>> getHandledAccidentList(@ep.t_2(a = "start") int start,
                                                                      @ep.t_2(a = "length") int length,
                                                                      @ep.t_2(a = "search") String search,
                                                                      @ep.t_2(a = "isHandle") int isHandle);

    /**
     * 获取快速事故处理清单数据
     *
     * @param start  页码
     * @param length 每页数量
     * @param search 搜索内容
     */
    @ep.f_2(a = "app/fastAccident/listPaging.json")
    eq.d_2<HttpResult<HttpList<AccidentList>>> getFastAccidentList(@ep.t_2(a = "start") int start,
                                                                   @ep.t_2(a = "length") int length,
                                                                   @ep.t_2(a = "search") String search);

    /**
     * 按处理状态获取快速事故处理清单数据
     *
     * @param start    页码
     * @param length   每页数量
     * @param search   搜索内容
     * @param isHandle 是否已处理
     */
    @ep.f_2(a = "app/fastAccident/listPaging.json")
    eq.d_2<HttpResult<HttpList<AccidentList>>> getHandledFastAccidentList(@ep.t_2(a = "start") int start,
                                                                          @ep.t_2(a = "length") int length,
                                                                          @ep.t_2(a = "search") String search,
                                                                          @ep.t_2(a = "isHandle") int isHandle);


    /**
     * 获取市政违法清单数据
     *
     * @param start  页码
     * @param length 每页数量
     * @param search 查询参数
     * @param state  状态
     */
    @ep.f_2(a = "app/streetIllegal/listPaging.json")
    eq.d_2<HttpResult<SsHttpList<IllegallList>>> getStreetSyleTo(@ep.t_2(a = "start") int start,
                                                                      @ep.t_2(a = "length") int length,
                                                                      @ep.t_2(a = "search") String search,
                                                                      @ep.t_2(a = "state") String state);


    /**
     * 获取闯禁行清单
     *
     * @param start  页码
     * @param length 每页数量
     * @param search 查询参数
     */
    @ep.f_2(a = "app/illegalThrough/list.json")
    eq.d_2<HttpResult<HttpList<IllegallList>>> getIllegalThroughList(@ep.t_2(a = "start") int start,
                                                                     @ep.t_2(a = "length") int length,
                                                                     @ep.t_2(a = "search") String search);


    /**
     * 获取违停索引清单数据
     *
     * @param start       页码
     * @param length      每页数量
     * @param search      查询参数
     * @param ctrlMinutes 布控分钟数
     */
    @ep.f_2(a = "app/illegalPark/listPagingIndex.json")
    eq.d_2<HttpResult<HttpList<IllegallList>>> getIllegalParkIndexList(@ep.t_2(a = "start") int start,
                                                                       @ep.t_2(a = "length") int length,
                                                                       @ep.t_2(a = "search") String search,
                                                                       @ep.t_2(a = "ctrlMinutes") int ctrlMinutes);

    /**
     * 获取违停信息列表数据
     *
     * @param start  页码
     * @param length 每页数量
     * @param search 查询参数
     * @param state  状态
     */
    @ep.f_2(a = "app/parkIllegal/info/list.json")
    eq.d_2<HttpResult<SsHttpList<IllegallList>>> getParkIllegalInfoList(@ep.t_2(a = "start") int start,
                                                                        @ep.t_2(a = "length") int length,
                                                                        @ep.t_2(a = "search") String search,
                                                                        @ep.t_2(a = "state") String state);


    /**
     * 获取随手拍列表
     *
     * @param start  页码
     * @param length 每页数量
     */
    @ep.f_2(a = "app/exposureCollect/exposurePage.json")
    eq.d_2<HttpResult<HttpList<IllegalExposureList>>> getExposurePage(@ep.t_2(a = "start") int start,
                                                                      @ep.t_2(a = "length") int length);

}
