/*
 * Records how responsibility was settled for a quickly handled accident: the user types a required
 * responsibility text and an optional remark, and these are submitted for the accident id that
 * `start` placed in the launching intent. The commit button's enabled state follows whether the
 * responsibility field holds non-blank text, and leaving the screen asks for confirmation while
 * either field does. The fields are sent as multipart `RequestBody` parts through
 * `AccidentSubmitService.saveFastAccident` on the IO scheduler, with results handled on the main
 * thread. A successful save broadcasts "ACCIDENT_HANDLER_FAST" and closes the screen.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import app.api.AccidentSubmitService;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

@PageConfig(order = R.layout.base_actionbar, priority = R.layout.activity_accidentfast_handle)
public class AccidentFastHandleActivity extends BaseToolbarActivity {
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private EditText et_fact;
    @FieldOption
    private EditText et_remark;

    @FieldOption(required = true)
    private View tv_commit;

    private AccidentSubmitService service;
    /**
     * Id of the accident being handled, read from the launching intent and sent as the "id" part.
     */
    private long accidentId;
    /**
     * Bottom edge of the visible window frame seen on the last layout pass. It starts at 0, so the
     * first pass with a non-zero bottom resizes the root.
     */
    private int mLastHeight;
    /**
     * True while the responsibility field has text after trimming. It drives the commit button
     * and, together with isRemarkEdited, the back confirmation.
     */
    private boolean isFactEdited;
    private boolean isRemarkEdited;

    private Subscription commitSubscription;

    /**
     * Ids of zero or below return without starting anything, so this entry point never opens the
     * screen without a positive id.
     */
    public static void start(Context context, long accidentId) {
        if (accidentId <= 0) return;
        Intent i = new Intent(context, AccidentFastHandleActivity.class);
        i.putExtra("accidentId", accidentId);
        context.startActivity(i);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The default is the field's current value, which is 0 on a new instance, so a missing
        // extra leaves the id at 0.
        accidentId = getIntent().getLongExtra("accidentId", accidentId);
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

                // Global layout fires on every layout pass, and setting layout params causes
                // another one, so the resize only runs when the bottom edge really moved. For
                // example, when the keyboard opens and the bottom drops from 1920 to 1100 with the
                // root's top at 0, the root height becomes 1100.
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
        tv_title.setText(R.string.accidentHandle);
        et_fact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes whitespace-only input count as empty.
                isFactEdited = !TextUtils.isEmpty(s.toString().trim());
                updateCommitState();
            }
        });
        et_remark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The remark never changes the commit button; it only decides whether leaving
                // needs confirmation.
                isRemarkEdited = !TextUtils.isEmpty(s.toString().trim());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                if (isFactEdited || isRemarkEdited) {
                    showBackDialog();
                } else {
                    finish();
                }
                break;
            case R.id.tv_commit:
                commit();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (isFactEdited || isRemarkEdited) {
            showBackDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops a pending request from toasting, broadcasting or calling finish
        // after the activity is gone.
        if (commitSubscription != null) commitSubscription.unsubscribe();
        super.onDestroy();
    }

    /**
     * The screen is finished only when the user confirms in the dialog; otherwise it stays with
     * its input intact.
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

    private boolean updateCommitState() {
        boolean enabled = isFactEdited;
        tv_commit.setEnabled(enabled);
        return enabled;
    }

    private void commit() {
        Map<String, RequestBody> params = new HashMap<>();
        // Every part is created with a null media type, so each is plain text without a content
        // type.
        params.put("id", RequestBody.create(null, String.valueOf(accidentId)));
        // A fixed "9" is sent as the state along with the id.
        params.put("state", RequestBody.create(null, "9"));
        params.put("responsibility", RequestBody.create(null, et_fact.getText().toString().trim()));

        String remark = et_remark.getText().toString().trim();
        // A blank remark is left out of the request rather than sent as an empty part.
        if (!TextUtils.isEmpty(remark)) {
            params.put("memo", RequestBody.create(null, remark));
        }
        // `onStart` shows the progress dialog before the request runs. The call runs on the IO
        // scheduler and every callback runs on the main thread, so the UI calls below are made
        // there.
        commitSubscription = service.saveFastAccident(params, null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object o) {
                // The subscriber is untyped, so each emitted item is cast to the expected result
                // type.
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
                // Failures are only logged; the progress dialog closes and the screen stays open
                // with no message.
                dismissProgressDialog();
                Logger.error(e);
            }

            void handleResult(HttpResult<String> result) {
                // A null result leaves the screen as it is, with no message.
                if (result != null) {
                    if (result.code == 0) {
                        showShortToastRes(R.string.handleSuccess);
                        sendBroadcast(new Intent("ACCIDENT_HANDLER_FAST"));
                        finish();
                    } else {
                        // A non-zero code shows the server's message and keeps the screen open, so
                        // the user can edit and commit again.
                        showShortToast(result.msg);
                    }
                }
            }
        });
    }
}
