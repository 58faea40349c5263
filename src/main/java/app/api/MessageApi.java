package app.api;

import com.tornerel.trafficpolice.bean.IllOperation;
import com.tornerel.trafficpolice.bean.MsgBean;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

/**
 * <提醒消息的远程接口>
 */

public interface MessageApi {

    /**
     * 获取提醒消息列表
     *
     * @param start  页码
     * @param length 每页数量
     * @param type   消息类型
     */
    @retrofit2.http.GET("identify/identifyMsgList.json")
    rx.Observable<HttpResult<HttpList<MsgBean>>> getMsgList(@retrofit2.http.Query("start") int start,
                                                     @retrofit2.http.Query("length") int length,
                                                     @retrofit2.http.Query("type") int type);

    /**
     * 获取提醒消息详情
     *
     * @param id 消息ID
     */
    @retrofit2.http.GET("identify/msgDetail.json")
    rx.Observable<HttpResult<MsgBean>> getMsgDetail(@retrofit2.http.Query("id") long id);


    /**
     * 待布控车牌
     *
     * @param carno 车牌号
     * @return String
     */
    @retrofit2.http.GET("app/illOperation/toBeSupervisedCarno.json")
    rx.Observable<HttpResult<String>> getToBeSupervisedCarno(@retrofit2.http.Query("carno") String carno);


    /**
     * 设置消息为已读状态
     *
     * @param id 消息ID
     * @return String
     */
    @retrofit2.http.GET("identify/setMsgRead.json")
    rx.Observable<HttpResult<String>> setMsgRead(@retrofit2.http.Query("id") long id);


    /**
     * 豁免的车辆
     *
     * @param carno 车牌号
     * @return String
     */
    @retrofit2.http.GET("app/illOperation/exemptCarno.json")
    rx.Observable<HttpResult<String>> exemptCarno(@retrofit2.http.Query("carno") String carno);


    /**
     * 提醒完成
     *
     * @param id 消息ID
     * @return String
     */
    @retrofit2.http.GET("identify/finishPoliceCall.json")
    rx.Observable<HttpResult<String>> finishPoliceCall(@retrofit2.http.Query("id") long id);

    /**
     * 获取任务详情
     *
     * @param id 任务Id
     * @return IllOperation
     */
    @retrofit2.http.GET("app/illOperation/detail.json")
    rx.Observable<HttpResult<IllOperation>> getIllOperationDetail(@retrofit2.http.Query("id") long id);

}
