/*
 * Declares Retrofit endpoints for advice tasks: paged lists of tasks and self tasks, a task detail
 * by id, and form-encoded POSTs that save a task or reply to one. Three reply methods post to the
 * same replyTask path and differ only in which form fields they send, so the server tells the
 * reply kinds apart by the fields present.
 */
package app.api;

import com.tornerel.trafficpolice.bean.TaskDetail;
import com.tornerel.trafficpolice.bean.TaskToMeList;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

public interface AdviceTaskApi {

    /**
     * start and length are sent as query parameters to page the list.
     */
    @retrofit2.http.GET("app/adviceTask/taskList.json")
    rx.Observable<HttpResult<HttpList<TaskToMeList>>> getTaskList(@retrofit2.http.Query("start") int start, @retrofit2.http.Query("length") int length);

    @retrofit2.http.GET("app/adviceTask/taskDetail.json")
    rx.Observable<HttpResult<TaskDetail>> getTaskDetail(@retrofit2.http.Query("id") long id);

    /**
     * Sends only the content, the type and the task id. FormUrlEncoded puts each Field in the POST
     * body, with ints and longs written as decimal text.
     */
    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("app/adviceTask/replyTask.json")
    rx.Observable<HttpResult<Object>> replyTask(@retrofit2.http.Field("replyContent") String replyContent,
                                         @retrofit2.http.Field("replyType") int replyType, @retrofit2.http.Field("taskId") long taskId);

    /**
     * Uses the same path as replyTask and adds a replyStatus field.
     */
    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("app/adviceTask/replyTask.json")
    rx.Observable<HttpResult<Object>> replyTaskWithStatus(@retrofit2.http.Field("replyContent") String replyContent,
                                                   @retrofit2.http.Field("replyType") int replyType, @retrofit2.http.Field("taskId") long taskId, @retrofit2.http.Field("replyStatus") int replyStatus);


    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("app/adviceTask/saveTask.json")
    rx.Observable<HttpResult<Object>> saveTask(@retrofit2.http.Field("content") String content,
                                        @retrofit2.http.Field("userId") long userId, @retrofit2.http.Field("sendNotice") int sendNotice);


    /**
     * Adds receiveUserId and sendNotice, which name a recipient for the reply.
     */
    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("app/adviceTask/replyTask.json")
    rx.Observable<HttpResult<Object>> replyTaskForUser(@retrofit2.http.Field("replyContent") String replyContent,
                                                @retrofit2.http.Field("receiveUserId") long receiveUserId, @retrofit2.http.Field("sendNotice") int sendNotice, @retrofit2.http.Field("replyType") int replyType, @retrofit2.http.Field("taskId") long taskId);

    @retrofit2.http.GET("app/adviceTask/selftaskList.json")
    rx.Observable<HttpResult<HttpList<TaskToMeList>>> getSelfTaskList(@retrofit2.http.Query("start") int start,
                                                               @retrofit2.http.Query("length") int length);
}
