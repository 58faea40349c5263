/*
 * One action's detail: its header in action and its tasks in actionTaskList.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * Function:行动详情
 */
public class ManagementDetailAction implements Serializable {

    @Expose
    public Action action;
    @Expose
    public List<ActionTaskList> actionTaskList;

    /**
     * Static nested, so it deserializes on its own; it holds the id, name, numeric status and
     * content text.
     */
    public static class Action implements Serializable {
        @Expose
        public int id;
        @Expose
        public String actionName;//行动名称
        @Expose
        public int status;//状态
        @Expose
        public String actionContent;//行动内容

    }

}
