/*
 * Bundles the current and history task pages in one object; neither field has @Expose, so a Gson
 * instance that requires the annotation skips both.
 */
package com.tornerel.trafficpolice.bean;

import com.tornerel.trafficpolice.http.HttpList;

import java.io.Serializable;

/**
 * Function: 我的任务（当前任务与历史任务）
 */
public class MineTask implements Serializable {
    public HttpList<DutyTask> currentTask;
    public HttpList<DutyTask> historyTask;

    public MineTask() {
    }

    public MineTask(HttpList<DutyTask> currentTask, HttpList<DutyTask> historyTask) {
        this.currentTask = currentTask;
        this.historyTask = historyTask;
    }
}
