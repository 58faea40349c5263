/*
 * Shows one task fetched by id and the replies to it, and lets the user forward or handle it.
 * initData reads the launch extras and builds the API. initAfterViews sets up the toolbar buttons
 * and starts loadDetail, whose main-thread result reveals the page and calls showDetail.
 * showDetail sets isAudit, fills the content area through showContent and rebuilds the reply
 * sections. onClick later reads isAudit to choose the handle mode. The broadcasts sent by
 * TaskReplyActivity ("task_reply") and TaskHandleActivity ("task_handle") close this page or
 * reload it.
 */
package com.tornerel.trafficpolice.ui.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.AdviceTaskApi;

import app.util.AppUtils;
import app.util.DateUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.TaskDetail;
import com.tornerel.trafficpolice.bean.TaskToMeList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.task.detailtype.TaskDetailContentNormal;
import com.tornerel.trafficpolice.ui.task.detailtype.TaskDetailContentPic;
import com.tornerel.trafficpolice.ui.task.detailtype.TaskDetailContentPicVoice;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

@PageConfig(priority = R.layout.activity_task_detail)

public class TaskDetailActivity extends BaseToolbarActivity {
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption(required = true)
    private TextView tv_menu;
    @FieldOption(required = true)
    private TextView tv_handle;
    @FieldOption
    NestedScrollView sv_root;
    @FieldOption
    TextView tv_type;
    @FieldOption
    TextView tv_time;
    @FieldOption
    private FrameLayout fl_content_type;
    @FieldOption
    LinearLayout ll_reply_head;
    @FieldOption
    TextView tv_reply_head_num;
    @FieldOption
    LinearLayout ll_reply;
    @FieldOption
    ConstraintLayout cl_handle;
    @FieldOption
    TextView tv_handle_time;
    @FieldOption
    TextView tv_handle_left;
    @FieldOption
    TextView tv_handle_content;

    /**
     * Launch type from the intent; 1 hides the forward and handle buttons, and any other value
     * shows the forward button.
     */
    private int type;
    /**
     * Task id from the intent; the default 0 makes loadDetail show the error view without sending
     * a request.
     */
    private long id;
    private AdviceTaskApi taskService;
    /**
     * The current detail request, kept so a new load or onDestroy can cancel it before it updates
     * views.
     */
    private Subscription taskSubscription;
    private boolean isAudit=false;
    /**
     * Set only when showContent builds type 2 content, so onDestroy knows there is a view to
     * release.
     */
    TaskDetailContentPicVoice taskDetailContentPicVoice;


    /**
     * The extra keys "type" and "id" must match the keys initData reads.
     */
    public static void start(Context context, int type, long id) {
        Intent intent = new Intent(context, TaskDetailActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Missing extras fall back to 0: type 0 keeps the forward button and id 0 fails in
        // loadDetail.
        type = getIntent().getIntExtra("type", 0);
        id = getIntent().getLongExtra("id", 0);
        taskService = HttpFactory.getInstance(app).create(AdviceTaskApi.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.task_detail);
        tv_menu.setText(getString(R.string.task_transmit_title));
        tv_menu.setTextColor(getResources().getColor(R.color.white));
        if (type == 1) {
            tv_menu.setVisibility(View.GONE);
            tv_handle.setVisibility(View.GONE);
        } else {
            tv_menu.setVisibility(View.VISIBLE);
        }
        // Retry checks the network again; while offline a tap does nothing and the error view
        // stays.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadDetail();
                }
            }
        });
        // With no network no request is sent and the error view, with its retry, is shown at once.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadDetail();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // The scroll content and every reply section stay hidden until a successful load;
        // handleResult shows sv_root and showDetail shows the reply parts that have data.
        sv_root.setVisibility(View.GONE);
        ll_reply_head.setVisibility(View.GONE);
        ll_reply.setVisibility(View.GONE);
        cl_handle.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_menu:
                // Opens the forward page; a successful forward broadcasts "task_reply", which
                // closes this page.
                TaskReplyActivity.start(TaskDetailActivity.this, id);
                break;
            case R.id.tv_handle:
                // Mode 1 tells TaskHandleActivity to show pass/reject buttons and mode 0 to show a
                // single submit. isAudit is false until details load, so an early tap opens mode
                // 0.
                if (isAudit) {
                    TaskHandleActivity.start(TaskDetailActivity.this, id, 1);
                } else {
                    TaskHandleActivity.start(TaskDetailActivity.this, id, 0);
                }
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending request so its callbacks don't update this destroyed page.
        if (taskSubscription != null) {
            taskSubscription.unsubscribe();
        }
        super.onDestroy();
        if (taskDetailContentPicVoice != null) {
            taskDetailContentPicVoice.release();
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // These strings must match the Intent actions that TaskReplyActivity and
        // TaskHandleActivity broadcast on success.
        return new String[]{"task_reply", "task_handle"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("task_reply".equals(action)) {
            finish();
        } else if ("task_handle".equals(action)) {
            // The reload skips the network check and the loading view and redraws the page in
            // place.
            loadDetail();
        }
    }

    private void loadDetail() {
        // An id of 0 or below means the intent had no valid id, so no request is made.
        if (id <= 0) {
            mLoadingView.showError();
            return;
        }
        // Cancelling the earlier request means only the latest response reaches handleResult, for
        // example when a broadcast reload overlaps a retry.
        if (taskSubscription != null) {
            taskSubscription.unsubscribe();
        }

        taskSubscription = taskService.getTaskDetail(id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object getsSchoolSafeScoreResponse) {
                        handleResult((HttpResult<TaskDetail>) getsSchoolSafeScoreResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error view brings back the retry listener set in initAfterViews.
                        mLoadingView.showError();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    public void handleResult(HttpResult<TaskDetail> result) {
                        if (result != null) {
                            // Only code 0 with data shows the page. A non-zero code or missing
                            // data shows the empty view and the server message. A null result
                            // shows the error view.
                            if (result.code == 0 && result.data != null) {
                                mLoadingView.setVisibility(View.GONE);
                                sv_root.setVisibility(View.VISIBLE);
                                showDetail(result.data);
                            } else {
                                mLoadingView.showEmpty();
                                showShortToast(result.msg);
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }
                });
    }

    /**
     * Rebuilds the page from a fresh TaskDetail. It may run more than once, because the
     * "task_handle" broadcast reloads it.
     */
    private void showDetail( TaskDetail data) {
        if (data == null) {
            return;
        }
        TaskToMeList taskToMeList = null;
        // Without taskDetail the content area is not redrawn, and the reply header count below is
        // left unset.
        if (data.taskDetail != null) {
            // type 3 tasks are handled as an audit (pass / reject)
            isAudit = data.taskDetail.type == 3;
            taskToMeList = data.taskDetail;
            showContent(data, taskToMeList);
        }
        // A null or empty reply list leaves the reply sections as they were.
        if (data.taskReplyList != null && data.taskReplyList.size() > 0) {
            // Clearing and hiding first means a reload does not add duplicate rows or keep a stale
            // handle block.
            ll_reply.removeAllViews();
            ll_reply_head.setVisibility(View.GONE);
            ll_reply.setVisibility(View.GONE);
            cl_handle.setVisibility(View.GONE);
            // A list of one entry is handled here; the loop below handles longer lists the same
            // way, entry by entry.
            if (data.taskReplyList.size() == 1) {
                // replyType 0 is a reply row in ll_reply, and any other replyType is a handling
                // result shown in cl_handle.
                if (data.taskReplyList.get(0).replyType == 0) {
                    ll_reply_head.setVisibility(View.VISIBLE);
                    ll_reply.setVisibility(View.VISIBLE);

                    // The header count comes from the task's replyCount, not from the size of this
                    // list.
                    if (taskToMeList != null) tv_reply_head_num.setText(String.format(getString(R.string.task_to_me_reply), String.valueOf(taskToMeList.replyCount)));
                    // The row is inflated without a parent, so its width and the 10dp top margin
                    // come from the params passed to addView.
                    View view = LayoutInflater.from(this).inflate(R.layout.item_task_detail, null);
                    TextView tv_reply_from= view.findViewById(R.id.tv_reply_from);
                    TextView tv_reply_time= view.findViewById(R.id.tv_reply_time);
                    TextView tv_reply_content= view.findViewById(R.id.tv_reply_content);
                    tv_reply_from.setText(mContext.getString(R.string.task_form_come_from, data.taskReplyList.get(0).sendUser == null ? "" : data.taskReplyList.get(0).sendUser));
                    tv_reply_time.setText(DateUtils.formatDateTime(data.taskReplyList.get(0).createTime));
                    tv_reply_content.setText(data.taskReplyList.get(0).replyContent);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);                    params.topMargin = (int) (getResources().getDimension(R.dimen.size_10dp));
                    ll_reply.addView(view, params);
                } else {
                    // A handling result hides the handle and forward buttons, so a task already
                    // handled can't be handled again from this page.
                    cl_handle.setVisibility(View.VISIBLE);
                    tv_handle_time.setText(DateUtils.formatDateTime(data.taskReplyList.get(0).createTime));
                    // Status 3 is the status pass() in TaskHandleActivity sends, and pass needs no
                    // text. An empty pass reply therefore shows a fixed label instead of blank
                    // text.
                    if(data.taskReplyList.get(0).replyStatus==3&& TextUtils.isEmpty(data.taskReplyList.get(0).replyContent)){
                        tv_handle_content.setText("通过");
                    }else {
                        tv_handle_content.setText(data.taskReplyList.get(0).replyContent);
                    }
                    tv_handle.setVisibility(View.GONE);
                    tv_menu.setVisibility(View.GONE);
                }
            } else {
                // Each replyType 0 entry adds its own row. Every other entry overwrites the single
                // handle block, so the last one wins. For example, the list [reply, handling,
                // reply] gives two rows and shows the second entry's handling.
                for (int i = 0; i < data.taskReplyList.size(); i++) {
                    if (data.taskReplyList.get(i).replyType == 0) {
                        ll_reply_head.setVisibility(View.VISIBLE);
                        ll_reply.setVisibility(View.VISIBLE);
                        if (taskToMeList != null) tv_reply_head_num.setText(String.format(getString(R.string.task_to_me_reply), String.valueOf(taskToMeList.replyCount)));
                        View view = LayoutInflater.from(this).inflate(R.layout.item_task_detail, null);
                        TextView tv_reply_from= view.findViewById(R.id.tv_reply_from);
                        TextView tv_reply_time= view.findViewById(R.id.tv_reply_time);
                        TextView tv_reply_content= view.findViewById(R.id.tv_reply_content);
                        tv_reply_from.setText(mContext.getString(R.string.task_form_come_from, data.taskReplyList.get(i).sendUser == null ? "" : data.taskReplyList.get(i).sendUser));
                        tv_reply_time.setText(DateUtils.formatDateTime(data.taskReplyList.get(i).createTime));
                        tv_reply_content.setText(data.taskReplyList.get(i).replyContent);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.topMargin = (int) (getResources().getDimension(R.dimen.size_10dp));
                        ll_reply.addView(view, params);
                    } else {
                        cl_handle.setVisibility(View.VISIBLE);
                        tv_handle_time.setText(DateUtils.formatDateTime(data.taskReplyList.get(i).createTime));
                        if(data.taskReplyList.get(i).replyStatus==3&& TextUtils.isEmpty(data.taskReplyList.get(i).replyContent)){
                            tv_handle_content.setText("通过");
                        }else {
                            tv_handle_content.setText(data.taskReplyList.get(i).replyContent);
                        }
                        tv_handle.setVisibility(View.GONE);
                        tv_menu.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Fills the content area for the task's type. The area is cleared first so a reload replaces
     * the old view instead of stacking a second one. For a type other than 0 to 3 only the time is
     * set, tv_type keeps its text and the area stays empty.
     */
    private void showContent(TaskDetail data, TaskToMeList taskToMeList) {
        fl_content_type.removeAllViews();
        tv_time.setText(DateUtils.formatDateTime(taskToMeList.createTime));
        // Types 0 and 1 share the plain layout bound from the task alone; they differ only in the
        // label.
        if (taskToMeList.type == 0) {
            tv_type.setText(getString(R.string.task_type_name, "你是我的眼"));
            TaskDetailContentNormal taskDetailContentNormal= (TaskDetailContentNormal) LayoutInflater.from(TaskDetailActivity.this).inflate(R.layout.activity_task_detail_content_normal, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fl_content_type.addView(taskDetailContentNormal, params);
            taskDetailContentNormal.bindData(taskToMeList);

        } else if (taskToMeList.type == 1) {
            tv_type.setText(getString(R.string.task_type_name, "警务任务"));
            TaskDetailContentNormal taskDetailContentNormal= (TaskDetailContentNormal) LayoutInflater.from(TaskDetailActivity.this).inflate(R.layout.activity_task_detail_content_normal, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fl_content_type.addView(taskDetailContentNormal, params);
            taskDetailContentNormal.bindData(taskToMeList);
        } else if (taskToMeList.type == 2) {
            tv_type.setText(getString(R.string.task_type_name, "企业复工助力"));
            // Kept in a field so onDestroy can release this view; it binds the whole TaskDetail
            // rather than only the task.
            taskDetailContentPicVoice = (TaskDetailContentPicVoice) LayoutInflater.from(TaskDetailActivity.this).inflate(R.layout.activity_task_detail_pic_voice, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fl_content_type.addView(taskDetailContentPicVoice, params);
            taskDetailContentPicVoice.bindData(data);
        } else if (taskToMeList.type == 3) {
            tv_type.setText(getString(R.string.task_type_name, "新冠疫情车辆通行证"));
            // The picture layout takes both the whole detail and the task.
            TaskDetailContentPic taskDetailContentPic = (TaskDetailContentPic) LayoutInflater.from(TaskDetailActivity.this).inflate(R.layout.activity_task_detail_pic, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fl_content_type.addView(taskDetailContentPic, params);
            taskDetailContentPic.bindData(data,taskToMeList);
        }
    }



}
