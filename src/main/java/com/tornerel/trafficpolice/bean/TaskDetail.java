/*
 * Full view of one task: its list-row fields as a TaskToMeList, a voice source string, picture
 * strings and the reply history as TaskReplyList items.
 */
package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class TaskDetail implements Serializable {

    @Expose
    public TaskToMeList taskDetail;
    @Expose
    public String voiceSource;
    @Expose
    public List<String> pictureList;
    @Expose
    public List<TaskReplyList> taskReplyList;
}
