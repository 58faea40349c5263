/*
 * Edits how an accident is handled: the fact, mediation, record and remark fields are pre-filled
 * from the `AccidentDetail` passed in the intent and can be saved with `saveAccident`. The same
 * form can also close the case; that path adds a "state" part of "1" and is offered only when the
 * account has the privilege "accident-list-06". Text watchers keep four flags of non-blank input.
 * Fact and mediation together enable both the commit and close buttons, and any one of the four
 * flags makes leaving ask for confirmation. Both requests store their `Subscription` in one field,
 * which is unsubscribed in `onDestroy`, and each success broadcasts "ACCIDENT_HANDLER" before
 * finishing.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import app.api.AccidentSubmitService;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.Accident;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.SimpleTextWatcher;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

@PageConfig(order = R.layout.base_actionbar, priority = R.layout.activity_accident_handle)
public class AccidentHandleActivity extends BaseToolbarActivity {
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private EditText et_fact;
    @FieldOption
    private EditText et_mediate;
    @FieldOption
    private EditText et_record;
    @FieldOption
    private EditText et_remark;

    @FieldOption(required = true)
    private View tv_commit;

    @FieldOption(required = true)
    private View tv_close;

    private AccidentSubmitService service;
    private long accidentId;
    /**
     * Details handed over by `start`. They may be null when the extra is absent, which the
     * pre-fill step checks.
     */
    private AccidentDetail accidentDetail;
    /**
     * Bottom edge of the visible window frame from the last layout pass, compared so the root is
     * only resized when the keyboard changes the visible area.
     */
    int mLastHeight;
    boolean isFactEdited;
    boolean isMediatEdited, isRecordEdited, isRemarkEdited;

    private Subscription commitSubscription;

    /**
     * Ids of zero or below return without starting anything. The detail is put as an extra, so it
     * must survive intent marshalling; it is read back with `getSerializableExtra`.
     */
    public static void start(Context context, long accidentId, AccidentDetail detail) {
        if (accidentId <= 0) return;
        Intent i = new Intent(context, AccidentHandleActivity.class);
        i.putExtra("accidentId", accidentId);
        i.putExtra("accidentDetail", detail);
        context.startActivity(i);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With no extra, the id stays at the field's initial 0.
        accidentId = getIntent().getLongExtra("accidentId", accidentId);
        accidentDetail = (AccidentDetail) getIntent().getSerializableExtra("accidentDetail");
        service = HttpFactory.getInstance(app).create(AccidentSubmitService.class);
    }

    @Override
    protected void bindViews(final View root) {
        final View decorView = getWindow().getDecorView();
        // Fit the root view to the visible window area when the soft keyboard shows or hides
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                // Each layout pass reaches here, and the resize itself causes another pass;
                // comparing the bottom edge stops that loop. For example, a keyboard moving the
                // bottom from 1920 to 1100 with the root's top at 200 sets the root height to 900.
                if (mLastHeight != r.bottom) {
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams lp = root.getLayoutParams();
                    lp.height = r.bottom - root.getTop();
                    root.setLayoutParams(lp);
                }
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Without the privilege the close button is GONE, so `closeCase` cannot be reached by a
        // click.
        boolean edit = AccountManager.getInstance().hasPrivilege("accident-list-06");
        tv_close.setVisibility(edit ? View.VISIBLE : View.GONE);
        tv_title.setText(R.string.accidentHandle);
        // The watchers are attached before the pre-fill below, so each `setText` runs them. Stored
        // non-blank values set the flags, enable the buttons, and make leaving ask for
        // confirmation even before the user types.
        et_fact.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so whitespace-only text counts as not entered.
                isFactEdited = !TextUtils.isEmpty(s.toString().trim());
                updateCommitState();
            }
        });
        et_mediate.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                isMediatEdited = !TextUtils.isEmpty(s.toString().trim());
                updateCommitState();
            }
        });
        et_record.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Record and remark only affect the back confirmation, not the buttons.
                isRecordEdited = !TextUtils.isEmpty(s.toString().trim());
            }
        });
        et_remark.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                isRemarkEdited = !TextUtils.isEmpty(s.toString().trim());
            }
        });
        if (accidentDetail != null && accidentDetail.accident != null) {
            Accident accident = accidentDetail.accident;
            if (accident.casualties != null) {
                et_fact.setText(accident.casualties);
                // Moves the cursor to the end of the pre-filled text.
                et_fact.setSelection(et_fact.length());
            }
            if (accident.causes != null) {
                et_mediate.setText(accident.causes);
            }
            if (accident.mediationRecord != null) {
                et_record.setText(accident.mediationRecord);
            }
            if (accident.memo != null) {
                et_remark.setText(accident.memo);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // Any non-blank field, whether typed or pre-filled, routes the exit through the
                // confirmation dialog.
                if (isFactEdited || isMediatEdited || isRecordEdited || isRemarkEdited) {
                    showBackDialog();
                } else {
                    finish();
                }
                break;
            case R.id.tv_close:
                closeCase();
                break;
            case R.id.tv_commit:
                commit();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (isFactEdited || isMediatEdited || isRecordEdited || isRemarkEdited) {
            showBackDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (commitSubscription != null) commitSubscription.unsubscribe();
        super.onDestroy();
    }

    /**
     * The activity finishes only on confirmation; dismissing the dialog keeps the screen and its
     * input.
     */
    private void showBackDialog() {
        EntryBackDialog dialog = new EntryBackDialog(mContext);
        dialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    final boolean updateCommitState() {
        // Commit and close share one rule: both need non-blank fact and mediation text, while
        // record and remark stay optional.
        boolean commit = isFactEdited && isMediatEdited;
        tv_commit.setEnabled(commit);
        tv_close.setEnabled(commit);
        return commit;
    }

    private void commit() {
        Map<String, RequestBody> params = new HashMap<>();
        params.put("id", RequestBody.create(null, String.valueOf(accidentId)));
        // Fact and mediation are always sent trimmed, even when empty. Record and remark below are
        // sent only when non-blank.
        params.put("casualties", RequestBody.create(null, et_fact.getText().toString().trim()));
        params.put("causes", RequestBody.create(null, et_mediate.getText().toString().trim()));
        String record = et_record.getText().toString().trim();
        if (!TextUtils.isEmpty(record)) {
            params.put("mediationRecord", RequestBody.create(null, record));
        }
        String remark = et_remark.getText().toString().trim();
        if (!TextUtils.isEmpty(remark)) {
            params.put("memo", RequestBody.create(null, remark));
        }
        // `onStart` shows the progress dialog before the request. The request runs on the IO
        // scheduler, and callbacks return on the main thread, where the toasts and finish are
        // called.
        commitSubscription = service.saveAccident(params, null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((HttpResult<String>) o);
            }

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
                // Errors are only logged after hiding the progress dialog; the user sees no
                // message and the screen stays.
                dismissProgressDialog();
                Logger.error(e);
            }

            void handleResult(HttpResult<String> result) {
                // A null result leaves the screen unchanged and shows nothing.
                if (result != null) {
                    if (result.code == 0) {
                        showShortToastRes(R.string.handleSuccess);
                        sendBroadcast(new Intent("ACCIDENT_HANDLER"));
                        finish();
                    } else {
                        // A non-zero code shows the server message and keeps the screen open for
                        // another try.
                        showShortToast(result.msg);
                    }
                }
            }
        });
    }

    /**
     * Builds the same parts as `commit`, plus a fixed state of "1", and posts them through the
     * same `saveAccident` call.
     */
    private void closeCase() {
        Map<String, RequestBody> params = new HashMap<>();
        params.put("id", RequestBody.create(null, String.valueOf(accidentId)));
        params.put("state", RequestBody.create(null, "1"));
        params.put("casualties", RequestBody.create(null, et_fact.getText().toString().trim()));
        params.put("causes", RequestBody.create(null, et_mediate.getText().toString().trim()));
        String record = et_record.getText().toString().trim();
        if (!TextUtils.isEmpty(record)) {
            params.put("mediationRecord", RequestBody.create(null, record));
        }
        String remark = et_remark.getText().toString().trim();
        if (!TextUtils.isEmpty(remark)) {
            params.put("memo", RequestBody.create(null, remark));
        }
        // This assigns the same field as `commit`, so `onDestroy` unsubscribes whichever of the
        // two requests started last.
        commitSubscription = service.saveAccident(params, null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((HttpResult<String>) o);
            }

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
                dismissProgressDialog();
                Logger.error(e);
            }

            void handleResult(HttpResult<String> result) {
                if (result != null) {
                    if (result.code == 0) {
                        // Success uses a different message string from a plain save, but sends the
                        // same broadcast and finishes.
                        showShortToastRes(R.string.handleSuccess2);
                        sendBroadcast(new Intent("ACCIDENT_HANDLER"));
                        finish();
                    } else {
                        showShortToast(result.msg);
                        // For code 666, the server message is shown and then the screen behaves as
                        // on success: it broadcasts "ACCIDENT_HANDLER" and finishes. Other
                        // non-zero codes keep the screen open.
                        if (result.code == 666) {
                            sendBroadcast(new Intent("ACCIDENT_HANDLER"));
                            finish();
                        }
                    }
                }
            }
        });
    }
}
