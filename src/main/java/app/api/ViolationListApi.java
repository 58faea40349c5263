/*
 * Declares, as a Retrofit service, the paged list queries for illegal parking, accidents, fast
 * accidents, municipal violations, restricted-entry violations and quick-snap reports. Each method
 * takes start and length for paging, and most also take a search string. Retrofit leaves out a
 * @Query parameter whose value is null, so passing a null search sends no search field at all.
 * Several methods share one path and differ only in the extra query they add, such as isHandle on
 * the accident lists. Two endpoints return SsHttpList instead of HttpList and take their state
 * filter as a String.
 */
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
    @retrofit2.http.GET("app/illegalPark/list.json")
    rx.Observable<HttpResult<HttpList<IllegallList>>> getIllegalParkList(@retrofit2.http.Query("start") int start,
                                                                  @retrofit2.http.Query("length") int length,
                                                                  @retrofit2.http.Query("type") int type,
                                                                  @retrofit2.http.Query("search") String search);


    /**
     * 获取事故处理清单数据
     *
     * @param start  页码
     * @param length 每页数量
     * @param search 搜索内容
     */
    @retrofit2.http.GET("app/accident/listPaging.json")
    rx.Observable<HttpResult<HttpList<AccidentList>>> getAccidentList(@retrofit2.http.Query("start") int start,
                                                               @retrofit2.http.Query("length") int length,
                                                               @retrofit2.http.Query("search") String search);

    /**
     * Overload for the same accident list path as the fixed-argument getAccidentList and
     * getHandledAccidentList, with the query built entirely from the map. For example, a map
     * holding start 0, length 20 and isHandle 1 produces a request with those three parameters and
     * no search. Parameter order follows the map's iteration order, and each value is written with
     * toString. A null key or value makes Retrofit throw, so any unused filter must be left out of
     * the map.
     */
    @retrofit2.http.GET("app/accident/listPaging.json")
    rx.Observable<HttpResult<HttpList<AccidentList>>> getAccidentList(@retrofit2.http.QueryMap Map<String, Object> params);


    /**
     * 按处理状态获取事故列表
     *
     * @param start    页码
     * @param length   每页数量
     * @param search   搜索内容
     * @param isHandle 是否已处理
     */
    @retrofit2.http.GET("app/accident/listPaging.json")
    rx.Observable<HttpResult<HttpList<AccidentList>>> getHandledAccidentList(@retrofit2.http.Query("start") int start,
                                                                      @retrofit2.http.Query("length") int length,
                                                                      @retrofit2.http.Query("search") String search,
                                                                      @retrofit2.http.Query("isHandle") int isHandle);

    /**
     * 获取快速事故处理清单数据
     *
     * @param start  页码
     * @param length 每页数量
     * @param search 搜索内容
     */
    @retrofit2.http.GET("app/fastAccident/listPaging.json")
    rx.Observable<HttpResult<HttpList<AccidentList>>> getFastAccidentList(@retrofit2.http.Query("start") int start,
                                                                   @retrofit2.http.Query("length") int length,
                                                                   @retrofit2.http.Query("search") String search);

    /**
     * 按处理状态获取快速事故处理清单数据
     *
     * @param start    页码
     * @param length   每页数量
     * @param search   搜索内容
     * @param isHandle 是否已处理
     */
    @retrofit2.http.GET("app/fastAccident/listPaging.json")
    rx.Observable<HttpResult<HttpList<AccidentList>>> getHandledFastAccidentList(@retrofit2.http.Query("start") int start,
                                                                          @retrofit2.http.Query("length") int length,
                                                                          @retrofit2.http.Query("search") String search,
                                                                          @retrofit2.http.Query("isHandle") int isHandle);


    /**
     * 获取市政违法清单数据
     *
     * @param start  页码
     * @param length 每页数量
     * @param search 查询参数
     * @param state  状态
     */
    @retrofit2.http.GET("app/streetIllegal/listPaging.json")
    rx.Observable<HttpResult<SsHttpList<IllegallList>>> getStreetSyleTo(@retrofit2.http.Query("start") int start,
                                                                      @retrofit2.http.Query("length") int length,
                                                                      @retrofit2.http.Query("search") String search,
                                                                      @retrofit2.http.Query("state") String state);


    /**
     * 获取闯禁行清单
     *
     * @param start  页码
     * @param length 每页数量
     * @param search 查询参数
     */
    @retrofit2.http.GET("app/illegalThrough/list.json")
    rx.Observable<HttpResult<HttpList<IllegallList>>> getIllegalThroughList(@retrofit2.http.Query("start") int start,
                                                                     @retrofit2.http.Query("length") int length,
                                                                     @retrofit2.http.Query("search") String search);


    /**
     * 获取违停索引清单数据
     *
     * @param start       页码
     * @param length      每页数量
     * @param search      查询参数
     * @param ctrlMinutes 布控分钟数
     */
    @retrofit2.http.GET("app/illegalPark/listPagingIndex.json")
    rx.Observable<HttpResult<HttpList<IllegallList>>> getIllegalParkIndexList(@retrofit2.http.Query("start") int start,
                                                                       @retrofit2.http.Query("length") int length,
                                                                       @retrofit2.http.Query("search") String search,
                                                                       @retrofit2.http.Query("ctrlMinutes") int ctrlMinutes);

    /**
     * 获取违停信息列表数据
     *
     * @param start  页码
     * @param length 每页数量
     * @param search 查询参数
     * @param state  状态
     */
    @retrofit2.http.GET("app/parkIllegal/info/list.json")
    rx.Observable<HttpResult<SsHttpList<IllegallList>>> getParkIllegalInfoList(@retrofit2.http.Query("start") int start,
                                                                        @retrofit2.http.Query("length") int length,
                                                                        @retrofit2.http.Query("search") String search,
                                                                        @retrofit2.http.Query("state") String state);


    /**
     * 获取随手拍列表
     *
     * @param start  页码
     * @param length 每页数量
     */
    @retrofit2.http.GET("app/exposureCollect/exposurePage.json")
    rx.Observable<HttpResult<HttpList<IllegalExposureList>>> getExposurePage(@retrofit2.http.Query("start") int start,
                                                                      @retrofit2.http.Query("length") int length);

}
