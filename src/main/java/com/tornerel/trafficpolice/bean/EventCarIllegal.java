/*
 * Read-only record of one report: plate, creation time, upload status and type, with getters only.
 */
package com.tornerel.trafficpolice.bean;

/**
 * 我的上报记录
 */
public class EventCarIllegal {
    private String carNo;
    private String creatTime;
    /**
     * 0待上传 1上传中 2已上传 3上传失败 4取消上传
     */
    private int status;
    private int type;

    public String getCarNo() {
        return carNo;
    }

    public String getCreatTime() {
        return creatTime;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }
}
