/*
 * Lets the user choose a unit. On creation it fetches the police organisation list in the
 * background, and the institution button switches to the password panel only once that list is
 * non-empty. The next button checks the entered text and, when it matches, opens PoliceOrgActivity
 * with the whole list and closes this page. isNext records whether the password panel is showing,
 * so back and the return icon first go back to the selection panel and only finish from there. The
 * fetch subscription is released in onDestroy.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.api.LoginApi;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.PoliceOrg;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.LoginHttpFactory;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

@PageConfig(priority = R.layout.activity_selection_mode)
public class SelectionModeActivity extends BaseActivity {

    /**
     * True while the password panel is visible; set by the institution button and cleared by
     * handleBack.
     */
    private boolean isNext;
    private Subscription subscription;
    private LoginApi service;
    /**
     * Starts empty, so the institution button sees size 0 until a successful fetch replaces it; it
     * is replaced only by non-null data.
     */
    private List<PoliceOrg> policeOrgList;
    @FieldOption(required = true)
    View iv_return;
    @FieldOption
    LinearLayout ll_eng;
    @FieldOption
    RelativeLayout rl_go;
    @FieldOption
    TextView tv_title;
    @FieldOption(required = true)
    private TextView tv_next;
    @FieldOption
    private EditText et_password;
    @FieldOption(required = true)
    View btn_institution;

    public static void launch(Context context) {
        Intent intent = new Intent(context, SelectionModeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = LoginHttpFactory.create(app);
        policeOrgList = new ArrayList<>();
    }

    @Override
    protected void bindViews(View contentView) {
        // Without a network this returns before panel visibility is set or any fetch starts, so
        // the list stays empty and the institution button does nothing.
        if (!checkNetworkAvailable()) {
            return;
        }

        rl_go.setVisibility(View.VISIBLE);
        ll_eng.setVisibility(View.GONE);

        // The request runs on an IO thread and results are delivered on the main thread, so toasts
        // and the list assignment happen on the UI thread.
        subscription = service.getPoliceOrgs()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<PoliceOrg>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showShortToast(e.getMessage());
                    }

                    @Override
                    public void onNext(HttpResult<List<PoliceOrg>> result) {
                        // Code 0 means success; null data keeps the current list, and any other
                        // code shows the server message.
                        if (result.code == 0) {
                            if (result.data != null) {
                                policeOrgList = result.data;
                            }
                        } else {
                            showShortToast(result.msg);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                handleBack();
                break;
            case R.id.btn_institution:
                //选择单位
                if (policeOrgList == null || policeOrgList.size() <= 0) {
                    return;
                }
                showPasswordInput();
                isNext = true;
                break;
            case R.id.tv_next:
                String pwd = et_password.getText().toString().trim();

                if (policeOrgList.get(0).password.equals(pwd)) {
                    PoliceOrgActivity.start(mContext, policeOrgList);
                    finish();
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.entry_correct_password), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void showPasswordInput() {
        rl_go.setVisibility(View.GONE);
        ll_eng.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back on the password panel returns to the selection panel instead of leaving the page.
        if (isNext) {
            handleBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Null when bindViews returned early for lack of a network.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void handleBack() {
        // From the selection panel this finishes; from the password panel it clears isNext and
        // swaps the panels back.
        if (!isNext) {
            finish();
        } else {
            isNext = false;
            rl_go.setVisibility(View.VISIBLE);
            ll_eng.setVisibility(View.GONE);
        }
    }
}
