package app.api;

import com.tornerel.trafficpolice.bean.TaskDetail;
import com.tornerel.trafficpolice.bean.TaskToMeList;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;

public interface AdviceTaskApi {

    /**
     * start and length page the list; getSelfTaskList takes the same pair.
     */
    @ep.f_2(a = "app/adviceTask/taskList.json")
    eq.d_2<HttpResult<HttpList<TaskToMeList>>> getTaskList(@ep.t_2(a = "start") int start, @ep.t_2(a = "length") int length);

    @ep.f_2(a = "app/adviceTask/taskDetail.json")
    eq.d_2<HttpResult<TaskDetail>> getTaskDetail(@ep.t_2(a = "id") long id);

    /**
     * replyTask, replyTaskWithStatus and replyTaskForUser all go to replyTask.json and differ only
     * in which fields they send.
     */
    @ep.e_2
    @ep.o_2(a = "app/adviceTask/replyTask.json")
    eq.d_2<HttpResult<Object>> replyTask(@ep.c_2(a = "replyContent") String replyContent,
                                         @ep.c_2(a = "replyType") int replyType, @ep.c_2(a = "taskId") long taskId);

    /**
     * Adds replyStatus to the fields of replyTask.
     */
    @ep.e_2
    @ep.o_2(a = "app/adviceTask/replyTask.json")
    eq.d_2<HttpResult<Object>> replyTaskWithStatus(@ep.c_2(a = "replyContent") String replyContent,
                                                   @ep.c_2(a = "replyType") int replyType, @ep.c_2(a = "taskId") long taskId, @ep.c_2(a = "replyStatus") int replyStatus);


    @ep.e_2
    @ep.o_2(a = "app/adviceTask/saveTask.json")
    eq.d_2<HttpResult<Object>> saveTask(@ep.c_2(a = "content") String content,
                                        @ep.c_2(a = "userId") long userId, @ep.c_2(a = "sendNotice") int sendNotice);


    /**
     * Sends receiveUserId and sendNotice in place of replyStatus.
     */
    @ep.e_2
    @ep.o_2(a = "app/adviceTask/replyTask.json")
    eq.d_2<HttpResult<Object>> replyTaskForUser(@ep.c_2(a = "replyContent") String replyContent,
                                                @ep.c_2(a = "receiveUserId") long receiveUserId, @ep.c_2(a = "sendNotice") int sendNotice, @ep.c_2(a = "replyType") int replyType, @ep.c_2(a = "taskId") long taskId);

    @ep.f_2(a = "app/adviceTask/selftaskList.json")
    eq.d_2<HttpResult<HttpList<TaskToMeList>>> getSelfTaskList(@ep.t_2(a = "start") int start,
                                                               @ep.t_2(a = "length") int length);
}
