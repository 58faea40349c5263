/*
 * Handles a task in one of two modes, chosen by the "type" extra: mode 0 shows one submit button
 * for a free-text reply, and any other value shows pass and reject buttons. commit, pass and
 * reject each send through one shared subscription and show a progress dialog from onStart until
 * the stream ends. On code 0 each broadcasts "task_handle", which makes TaskDetailActivity reload,
 * and then closes.
 */
package com.tornerel.trafficpolice.ui.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.AdviceTaskApi;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

@PageConfig(priority = R.layout.activity_task_handle)

public class TaskHandleActivity extends BaseToolbarActivity {
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private EditText etv_content;
    @FieldOption(required = true)
    private TextView tv_un_pass;
    @FieldOption(required = true)
    private TextView tv_pass;
    @FieldOption(required = true)
    private TextView tv_submit;
    @FieldOption
    private LinearLayout ll_audit;

    private AdviceTaskApi taskService;
    /**
     * Shared by all three actions; a new action cancels any request still in flight, so only the
     * latest one is handled.
     */
    private Subscription taskSubscription;
    int type;
    long taskId;
    /**
     * Mode 0 matches the value TaskDetailActivity passes when the task is not an audit.
     */
    private int TYPE_COMMIT = 0;


    public static void start(Context context, long taskId, int type) {
        Intent intent = new Intent(context, TaskHandleActivity.class);
        intent.putExtra("taskId", taskId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        taskService = HttpFactory.getInstance(app).create(AdviceTaskApi.class);
        // A missing type extra falls back to 0, so the page opens in submit mode.
        taskId = getIntent().getLongExtra("taskId", 0);
        type = getIntent().getIntExtra("type", 0);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.handle);
        if (type == TYPE_COMMIT) {
            tv_submit.setVisibility(View.VISIBLE);
            ll_audit.setVisibility(View.GONE);
        } else {
            tv_submit.setVisibility(View.GONE);
            ll_audit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        if (taskSubscription != null) {
            taskSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_pass:
                pass();
                break;
            case R.id.tv_un_pass:
                reject();
                break;
            case R.id.tv_submit:
                commit();
                break;
        }
    }

    public void commit() {
        // The check trims the text, but the untrimmed text is what gets sent.
        if (TextUtils.isEmpty(etv_content.getText().toString().trim())) {
            showShortToastRes(R.string.task_content_un_null);
            return;
        }
        if (taskSubscription != null) {
            taskSubscription.unsubscribe();
        }

        taskSubscription = taskService.replyTask(etv_content.getText().toString(), 1, taskId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object getsSchoolSafeScoreResponse) {
                        handleResult((HttpResult<Object>) getsSchoolSafeScoreResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // RxJava calls either onError or onCompleted, never both, so the dialog is
                        // dismissed here as well as in onCompleted.
                        showShortToastRes(R.string.commitError);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    public void handleResult(HttpResult<Object> result) {
                        if (result != null) {
                            // A non-zero code shows the server message and leaves the page open so
                            // the user can try again. A null result shows nothing and only the
                            // dialog closes.
                            if (result.code == 0) {
                                dismissProgressDialog();
                                showShortToastRes(R.string.commitSuccess);
                                // TaskDetailActivity listens for this action and reloads, which
                                // shows the new handling result and hides its handle button.
                                sendBroadcast(new Intent("task_handle"));
                                finish();
                            } else {
                                showShortToast(result.msg);
                            }
                        }
                    }
                });

    }

    // Passing an audit does not require a comment
    private void pass() {
        if (taskSubscription != null) {
            taskSubscription.unsubscribe();
        }

        // Status 3 marks a pass. TaskDetailActivity shows a fixed label for a status 3 reply whose
        // text is empty, so the text here may be blank.
        taskSubscription = taskService.replyTaskWithStatus(etv_content.getText().toString(), 1, taskId, 3).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object getsSchoolSafeScoreResponse) {
                        handleResult((HttpResult<Object>) getsSchoolSafeScoreResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showShortToast("通过失败");
                        dismissProgressDialog();
                    }

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    public void handleResult(HttpResult<Object> result) {
                        if (result != null) {
                            if (result.code == 0) {
                                dismissProgressDialog();
                                showShortToast("通过成功");
                                sendBroadcast(new Intent("task_handle"));
                                finish();
                            } else {
                                showShortToast(result.msg);
                            }
                        }
                    }
                });


    }

    private void reject() {
        // Unlike pass, a reject must carry text.
        if (TextUtils.isEmpty(etv_content.getText().toString().trim())) {
            showShortToastRes(R.string.task_content_un_null);
            return;
        }

        if (taskSubscription != null) {
            taskSubscription.unsubscribe();
        }

        // Status 2 marks a reject. Apart from its status and its toast texts the request works
        // like pass.
        taskSubscription = taskService.replyTaskWithStatus(etv_content.getText().toString(), 1, taskId, 2).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object getsSchoolSafeScoreResponse) {
                        handleResult((HttpResult<Object>) getsSchoolSafeScoreResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showShortToast("不通过失败");
                        dismissProgressDialog();
                    }

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    public void handleResult(HttpResult<Object> result) {
                        if (result != null) {
                            if (result.code == 0) {
                                dismissProgressDialog();
                                showShortToast("不通过成功");
                                sendBroadcast(new Intent("task_handle"));
                                finish();
                            } else {
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }


}
