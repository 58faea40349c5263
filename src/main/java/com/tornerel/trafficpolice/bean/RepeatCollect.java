/*
 * Holds one private int flag, isCollect, which has no @Expose and is reached through its getter
 * and setter.
 */
package com.tornerel.trafficpolice.bean;

/**
 * Function:收集采集请求返回类
 */
public class RepeatCollect {
    //该车是否被采集过
    private int isCollect;

    public int getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(int isCollect) {
        this.isCollect = isCollect;
    }
}
