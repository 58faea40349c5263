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
    @ep.f_2(a = "identify/identifyMsgList.json")
    eq.d_2<HttpResult<HttpList<MsgBean>>> getMsgList(@ep.t_2(a = "start") int start,
                                                     @ep.t_2(a = "length") int length,
                                                     @ep.t_2(a = "type") int type);

    /**
     * 获取提醒消息详情
     *
     * @param id 消息ID
     */
    @ep.f_2(a = "identify/msgDetail.json")
    eq.d_2<HttpResult<MsgBean>> getMsgDetail(@ep.t_2(a = "id") long id);


    /**
     * 待布控车牌
     *
     * @param carno 车牌号
     * @return String
     */
    @ep.f_2(a = "app/illOperation/toBeSupervisedCarno.json")
    eq.d_2<HttpResult<String>> getToBeSupervisedCarno(@ep.t_2(a = "carno") String carno);


    /**
     * 设置消息为已读状态
     *
     * @param id 消息ID
     * @return String
     */
    @ep.f_2(a = "identify/setMsgRead.json")
    eq.d_2<HttpResult<String>> setMsgRead(@ep.t_2(a = "id") long id);


    /**
     * 豁免的车辆
     *
     * @param carno 车牌号
     * @return String
     */
    @ep.f_2(a = "app/illOperation/exemptCarno.json")
    eq.d_2<HttpResult<String>> exemptCarno(@ep.t_2(a = "carno") String carno);


    /**
     * 提醒完成
     *
     * @param id 消息ID
     * @return String
     */
    @ep.f_2(a = "identify/finishPoliceCall.json")
    eq.d_2<HttpResult<String>> finishPoliceCall(@ep.t_2(a = "id") long id);

    /**
     * 获取任务详情
     *
     * @param id 任务Id
     * @return IllOperation
     */
    @ep.f_2(a = "app/illOperation/detail.json")
    eq.d_2<HttpResult<IllOperation>> getIllOperationDetail(@ep.t_2(a = "id") long id);

}
