/*
 * Shows the installed version on the About page and, on request, asks the server for the latest
 * release. Tapping tv_checkUpdate runs checkUpdate(), which sends the request on an io thread and
 * shows a progress dialog until it ends. handleUpdateResult then opens AppUpdateDialog only when
 * the server's versionCode is higher than the installed one, and otherwise shows a toast. Any
 * pending request is unsubscribed in onDestroy.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.api.CommonApi;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.AppUpdate;
import com.tornerel.trafficpolice.dialog.AppUpdateDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

import rx.Subscriber;
import rx.Subscription;

@PageConfig(priority = R.layout.activity_about, order = R.layout.base_actionbar)
public class AboutActivity extends BaseToolbarActivity{
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_version;
    @FieldOption(required = true)
    private TextView tv_function;
    @FieldOption(required = true)
    private TextView tv_weclome;
    @FieldOption(required = true)
    private TextView tv_checkUpdate;
    @FieldOption(required = true)
    private View iv_return;

    private CommonApi service;
    private Subscription subscription;

    public static void launch(Context ctx){
        ctx.startActivity(new Intent(ctx, AboutActivity.class));
    }

    @Override
    protected void onDestroy() {
        if (subscription != null){
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The API service is built here, after the views, and checkUpdate() depends on it.
        service = HttpFactory.getInstance(app).create(CommonApi.class);
        tv_title.setText(R.string.about);
        tv_version.setText(getString(R.string.versionNum, AppUtils.getAppVersionName(mContext)));
    }

    @Override
    public void onClick(View v) {
        // Only the return and check-update views are handled; clicks on other views do nothing.
        switch (v.getId()){
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_checkUpdate:
                checkUpdate();
                break;
        }
    }

    /**
     * Only the latest request is kept in subscription; any earlier one is handed to unsubscribe()
     * first.
     */
    private void checkUpdate() {
        if (subscription != null){
            subscription.unsubscribe();
        }
        // The request runs on an io thread and its callbacks on the main thread, whatever order
        // the two scheduler calls come in.
        subscription = service.getAppVersion()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Subscriber() {
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error only hides the dialog; the user gets no message.
                        dismissProgressDialog();
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public void onNext(Object o) {
                        // The Subscriber is raw, so every response is cast to
                        // HttpResult<AppUpdate>.
                        handleUpdateResult((HttpResult<AppUpdate>) o);
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * 校验检测更新结果
     */
    private void handleUpdateResult(HttpResult<AppUpdate> result){
        // A null result shows nothing. A code of 0 with data counts as success, and any other
        // result toasts the server's msg.
        if (result != null) {
            if (result.code == 0  && result.data != null){
                AppUpdate appUpdate = result.data ;
                int versionCode = AppUtils.getAppVersionCode(mContext) ;
                // For example, server versionCode 12 against installed 11 opens the dialog, while
                // 11 against 11 shows the up-to-date toast.
                if (appUpdate.versionCode > versionCode){
                    // The progress dialog is hidden before the update dialog opens; onCompleted
                    // hides it again.
                    dismissProgressDialog();
                    new AppUpdateDialog(mContext, appUpdate).show();
                }else{
                    showShortToastRes(R.string.currentVersionIsNewest);
                }
            } else {
                showShortToast(result.msg);
            }

        }

    }
}
