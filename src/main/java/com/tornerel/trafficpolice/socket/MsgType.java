/*
 * Integer codes matched against SocketMsg.msgType: 10001 and 10002 are sent on connect and
 * offline, 30002 and 30003 are handled on receipt.
 */
package com.tornerel.trafficpolice.socket;

/**
 * Socket消息类型
 *
 */
public interface MsgType {
    int USER_CONNECTION = 10001;//客户端连接成功,包括断开重连
    int USER_DISCONNECTION = 10002;//客户端断开连接

    int POLICE_LOCATION = 30001;//民警位置信息
    int OPEN_POLICE_LOCATION = 30002;//开启民警上报坐标信息
    int REPORT_POLICE_LOCATION_FREQUENCE = 30003;//上报频率
}
