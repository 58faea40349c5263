/*
 * Form for creating a task: the user chooses an executor through ContactsActivity, enters the
 * content and toggles a voice flag, then submits. The chosen contact comes back in
 * onActivityResult and is kept in a field until submit checks it. submit sends the task through
 * AdviceTaskApi on an IO thread and shows a progress dialog. On a success code it broadcasts
 * "task_create" and closes.
 */
package com.tornerel.trafficpolice.ui.task;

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

/**
 *
 * 任务创建
 */

@PageConfig(priority = R.layout.activity_task_create)
public class TaskCreateActivity extends BaseToolbarActivity {

    /**
     * Set only by a successful return from ContactsActivity; submit refuses to send while it is
     * null.
     */
    private Contacts contacts;

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private TextView tv_submit;
    @FieldOption(required = true)
    private EditText tv_select;
    @FieldOption
    private EditText etv_content;
    @FieldOption(required = true)
    private ImageView iv_select;
    @FieldOption(required = true)
    private ImageView iv_voice;
    @FieldOption(required = true)
    private TextView tv_voice;

    @FieldOption
    private TextView tv_title;
    private AdviceTaskApi taskService;
    private Subscription taskSubscription;
    /**
     * Matches the code passed to ContactsActivity.start, so onActivityResult can recognise that
     * reply.
     */
    private static final int REQUSTCODE = 1;


    public static void start(Context context) {
        Intent i = new Intent(context, TaskCreateActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        taskService = HttpFactory.getInstance(app).create(AdviceTaskApi.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.task_create);
        tv_submit.setText(R.string.commit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK reply for the picker's request is read, and the chosen person's realName is
        // shown in the selector field.
        if (requestCode == REQUSTCODE && resultCode == RESULT_OK) {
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
            case R.id.tv_submit:
                submit();
                break;
            case R.id.tv_select:
            // The text field and the icon both open the contact picker.
            case R.id.iv_select:
                ContactsActivity.start(this, REQUSTCODE);
                break;
            case R.id.iv_voice:
            case R.id.tv_voice:
                // Flips the voice flag and swaps the icon to match it; the flag is read when the
                // task is submitted.
                if (isSelect) {
                    isSelect = false;
                    iv_voice.setImageResource(R.mipmap.ic_task_voice_un_select);
                } else {
                    isSelect = true;
                    iv_voice.setImageResource(R.mipmap.ic_task_voice_select);

                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts as false, so the voice icon begins unselected until tapped.
     */
    boolean isSelect;

    public void submit() {
        // A missing contact or a negative userId blocks submission with a toast.
        if (contacts == null || contacts.userId < 0) {
            showShortToastRes(R.string.task_execute_un_null);
            return;
        }
        String content = etv_content.getText().toString().trim();
        // Content is checked after trimming, so whitespace-only input is rejected, although the
        // untrimmed text is what gets sent.
        if (TextUtils.isEmpty(content)) {
            showShortToastRes(R.string.task_content_un_null);
            return;
        }
        // Cancels an earlier submit still in flight, so only the latest one reports back.
        if (taskSubscription != null) {
            taskSubscription.unsubscribe();
        }
        // The voice flag is sent as 0 when selected and 1 otherwise.
        taskSubscription = taskService.saveTask(etv_content.getText().toString(), contacts.userId, isSelect ? 0 : 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure a toast is shown and the dialog closed; the form stays filled
                        // for another attempt.
                        showShortToastRes(R.string.commitError);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult<Object>) o);
                    }

                    public void handleResult(HttpResult<Object> objectHttpResult) {
                        if (objectHttpResult != null) {
                            // Code 0 closes the dialog, notifies listeners via the "task_create"
                            // broadcast and finishes; any other code shows the server message, and
                            // onCompleted closes the dialog.
                            if (objectHttpResult.code == 0) {
                                dismissProgressDialog();
                                showShortToastRes(R.string.commitSuccess);
                                sendBroadcast(new Intent("task_create"));
                                finish();

                            } else {
                                showShortToast(objectHttpResult.msg);
                            }
                        }
                    }
                });
    }

}
