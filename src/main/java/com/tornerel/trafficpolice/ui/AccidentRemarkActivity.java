/*
 * Lets the user type a remark for one accident, submit it, and then close the page. Typing updates
 * isEdited, which enables the commit button and makes both the back key and the return button ask
 * for confirmation through EntryBackDialog before leaving. On commit, submitRemark sends the
 * accident id and the trimmed text. On success it broadcasts an "ACCIDENT_REMARK" intent carrying
 * a locally built AccidentRemark, so listeners can show the new entry without reloading. A global
 * layout listener keeps the content view's height matched to the visible window area as the
 * keyboard opens and closes.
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

import app.api.AccidentService;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.AccidentRemark;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import java.util.Date;

/**
 * 添加处置记录
 */
@PageConfig(priority = R.layout.activity_accident_remark, order = R.layout.base_actionbar)
public class AccidentRemarkActivity extends BaseToolbarActivity {

    @FieldOption
    private TextView tv_title;

    @FieldOption(required = true)
    private View iv_return;

    @FieldOption(required = true)
    private View tv_commit;

    @FieldOption
    private EditText et_remark;

    /**
     * True only while the box holds non-whitespace text; it drives the commit button and the exit
     * prompt.
     */
    private boolean isEdited;// 是否编辑了输入框

    private AccidentService service;

    private long accidentId;// 事故编号
    /**
     * Read from the launching intent in initData.
     */
    private boolean isQuickEntry;// 是否是快速进入

    private Subscription subscription;

    /**
     * Starts at 0, so the first layout pass always sizes the content view.
     */
    private int mLastHeight;// 上次记录的可见区域底部位置


    public static void start(Context context, long accidentId, boolean isQuickEntry) {
        // An id of zero or below starts nothing.
        if (accidentId <= 0) {
            return;
        }
        Intent intent = new Intent(context, AccidentRemarkActivity.class);
        intent.putExtra("accidentId", accidentId);
        intent.putExtra("accidentId", accidentId);
        intent.putExtra("isQuickEntry", isQuickEntry);
        context.startActivity(intent);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        // With no extra, the id keeps its default of 0.
        accidentId = getIntent().getLongExtra("accidentId", accidentId);
        isQuickEntry = getIntent().getBooleanExtra("isQuickEntry", isQuickEntry);
    }


    @Override
    protected void bindViews(final View contentView) {
        // 监听视图树变化，按窗口可见区域调整contentView的高度
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);

                // 可见区域底部位置变化时才调整高度
                if (mLastHeight != rect.bottom) {
                    mLastHeight = rect.bottom;
                    ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                    layoutParams.height = rect.bottom - contentView.getTop();
                    contentView.setLayoutParams(layoutParams);
                }
            }
        });
    }


    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.addRemark);

        et_remark.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty, so it neither enables commit nor triggers
                // the exit prompt.
                isEdited = !TextUtils.isEmpty(s.toString().trim());// 编辑状态
                tv_commit.setEnabled(isEdited);// 是否有输入内容
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // Text that has not been submitted leads to the confirmation dialog instead of
                // closing at once.
                if (isEdited) {
                    showExitDialog();
                } else {
                    finish();
                }
                break;

            // 点击提交按钮
            case R.id.tv_commit:
                String remark = et_remark.getText().toString().trim();
                // The network check runs first; the empty check repeats what the disabled button
                // already guards.
                if (checkNetworkAvailable() && !TextUtils.isEmpty(remark)) {
                    submitRemark(remark);
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        if (isEdited) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showExitDialog() {
        EntryBackDialog backDialog = new EntryBackDialog(mContext);
        backDialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                // Only the confirm callback closes the page; the dialog is cancelled first.
                dialog.cancel();
                finish();
            }
        });
        backDialog.show();
    }

    /**
     * 发送备注
     *
     * @param remark 备注内容
     */
    private void submitRemark(final String remark) {
        // Any earlier submit still pending is dropped, so only one remark request is held.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        subscription = service.addRemark(accidentId, remark)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<Long>>() {
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable error) {
                        // A failure only logs the error; the page stays open with the text kept
                        // for another try.
                        dismissProgressDialog();
                        Logger.error(error);
                    }

                    @Override
                    public void onNext(HttpResult<Long> result) {
                        if (result != null) {
                            if (result.code == 0) {
                                showShortToastRes(R.string.commitSuccess1);
                                // 通知处置记录添加了新数据
                                if (result.data != null) {
                                    Intent intent = new Intent("ACCIDENT_REMARK");
                                    String realName = AccountManager.getInstance().getRealName();
                                    String time = String.valueOf(new Date().getTime());
                                    AccidentRemark accidentRemark = new AccidentRemark(result.data, realName, time, remark);
                                    intent.putExtra("remark", accidentRemark);
                                    sendBroadcast(intent);
                                }
                                // The page closes after success whether or not a broadcast was
                                // sent.
                                dismissProgressDialog();
                                finish();
                            } else {
                                // A non-zero code keeps the page open; onCompleted closes the
                                // progress dialog afterwards.
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }

}
