/*
 * One task with id, title, action status and coordinates, plus a list of display sections. Each
 * section holds content, a name, a type and the people listed under it, each with id, name and
 * phone.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class ActionTaskList implements Serializable {
    @Expose
    public int taskId;//	任务ID
    /**
     * Boxed Double, so a missing coordinate stays null rather than 0.0, and unboxing it into a
     * double throws NullPointerException.
     */
    @Expose
    public Double latitude;//	纬度
    @Expose
    public Double longitude;//	经度
    @Expose
    public String taskTitle;//	标题
    @Expose
    public int actionStatus;
    @Expose
    public List<TaskShowList> taskShowList;

    /**
     * Static nested, so it can be built without an enclosing ActionTaskList instance.
     */
    public static class TaskShowList implements Serializable {
        @Expose
        public String content;
        @Expose
        public String name;
        @Expose
        public int type;
        @Expose
        public List<PeopleArr> peopleArr;

        public static class PeopleArr implements Serializable {
            @Expose
            public int userId;
            @Expose
            public String userName;
            @Expose
            public String userPhone;
        }
    }
}
