/*
 * Forwards a task to a contact the user picks, with an optional voice flag. Tapping the select
 * field opens ContactsActivity for a result, and onActivityResult stores the returned contact. The
 * voice views toggle isSelect. submit checks the input, sends the forward and, on code 0,
 * broadcasts "task_reply", which closes TaskDetailActivity, then finishes. It reuses the
 * task-creation layout and relabels its texts in initAfterViews.
 */
package com.tornerel.trafficpolice.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.AdviceTaskApi;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.Contacts;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

@PageConfig(priority = R.layout.activity_task_create)

public class TaskReplyActivity extends BaseToolbarActivity {
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private EditText etv_content;
    @FieldOption
    private TextView tv_task_title;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_execute;
    @FieldOption(required = true)
    private TextView tv_submit;
    @FieldOption(required = true)
    private EditText tv_select;
    @FieldOption(required = true)
    private TextView tv_voice;
    @FieldOption(required = true)
    private ImageView iv_voice;
    @FieldOption(required = true)
    private ImageView iv_select;


    long taskId;

    /**
     * Voice toggle state, sent as 1 when on and 0 when off.
     */
    boolean isSelect;
    /**
     * Null until a contact comes back from ContactsActivity; submit refuses to send without one.
     */
    private Contacts contacts;
    /**
     * Sent with ContactsActivity.start; onActivityResult accepts a result only when its request
     * code matches this value.
     */
    private static final int REQUSTCODE = 0x1;
    private AdviceTaskApi taskService;
    private Subscription taskSubscription;


    public static void start(Context context, long taskId) {
        Intent intent = new Intent(context, TaskReplyActivity.class);
        intent.putExtra("taskId", taskId);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        taskService = HttpFactory.getInstance(app).create(AdviceTaskApi.class);
        taskId = getIntent().getLongExtra("taskId", 0);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_execute.setText(R.string.task_execute_sender);
        tv_task_title.setText(R.string.task_transmit);
        tv_title.setText(R.string.task_transmit_title);
        etv_content.setHint(R.string.task_transmit_hit);
        tv_submit.setText(R.string.commit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for our own request is read; a cancelled pick leaves any earlier
        // contact in place.
        if (requestCode == REQUSTCODE && resultCode == Activity.RESULT_OK) {
            contacts = (Contacts) data.getSerializableExtra("contact");
            tv_select.setText(contacts.realName);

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
            case R.id.tv_select:
            case R.id.iv_select:
                ContactsActivity.start(TaskReplyActivity.this, REQUSTCODE);
                break;
            case R.id.iv_voice:
            case R.id.tv_voice:
                // Each tap flips the flag and swaps the icon so the icon always shows the current
                // state.
                if (isSelect) {
                    isSelect = false;
                    iv_voice.setImageResource(R.mipmap.ic_task_voice_un_select);
                } else {
                    isSelect = true;
                    iv_voice.setImageResource(R.mipmap.ic_task_voice_select);
                }
                break;
            case R.id.tv_submit:
                submit();
                break;
        }
    }

    public void submit() {
        // A missing contact or a negative userId both count as no contact chosen.
        if (contacts == null || contacts.userId < 0) {
            showShortToastRes(R.string.task_execute_un_null);
            return;
        }
        // Blank text, after trimming, is refused, but the text is sent untrimmed.
        if (TextUtils.isEmpty(etv_content.getText().toString().trim())) {
            showShortToastRes(R.string.task_transmit_content_un_null);
            return;
        }
        // Cancels a submit still in flight so a double tap handles only the latest response.
        if (taskSubscription != null) {
            taskSubscription.unsubscribe();
        }

        // The fourth argument is always 0 here; the voice flag becomes 1 or 0.
        taskSubscription = taskService.replyTaskForUser(etv_content.getText().toString(), contacts.userId, isSelect ? 1 : 0, 0, taskId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object getsSchoolSafeScoreResponse) {
                        handleResult((HttpResult<Object>) getsSchoolSafeScoreResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // onError and onCompleted never both run, so each dismisses the dialog
                        // itself.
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
                            // A non-zero code shows the server message and keeps the page open for
                            // a retry.
                            if (result.code == 0) {
                                dismissProgressDialog();
                                showShortToastRes(R.string.commitSuccess);
                                // TaskDetailActivity closes itself when it receives this action,
                                // so the user doesn't go back to the task they just forwarded.
                                sendBroadcast(new Intent("task_reply"));
                                finish();
                            } else {
                                showShortToast(result.msg);
                            }
                        }
                    }
                });

    }
}
