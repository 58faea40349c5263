/*
 * Shows the sign-in records of one user on one work date, taken from an AnalsisInfo handed over by
 * the analysis list. launch passes the record as an intent extra and initData reads it back.
 * bindViews puts the user's real name in the title. loadSigninList then queries the server by date
 * and user id, and either fills the adapter or shows an error or empty state.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.recycler.RecyclerBaseAdapter;

import app.adapter.SigninAdapter2;

import app.api.DepartmentApi;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.AnalsisInfo;
import com.tornerel.trafficpolice.bean.SigninBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;

@PageConfig(priority = R.layout.base_recyclerview_5dp)
public class AnalysisDetailActivity extends RecyclerViewActivity<SigninBean> {
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption
    private TextView tv_title;
    private AnalsisInfo info;
    private DepartmentApi service;
    private Subscription subscription;
    private HashMap<String, Object> map;

    /**
     * Nothing starts when workDateStr is null or empty, because that date is a key of the later
     * query. The record travels as a serializable extra under "info".
     */
    public static void launch(Context context, AnalsisInfo info) {
        if (TextUtils.isEmpty(info.workDateStr)) return;

        Intent intent = new Intent(context, AnalysisDetailActivity.class);
        intent.putExtra("info", info);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(DepartmentApi.class);
        map = new HashMap<>();
        // Read back from the "info" extra. bindViews and loadSigninList dereference it, so it must
        // be set before they run and the extra must be present.
        info = (AnalsisInfo) getIntent().getSerializableExtra("info");
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);
        tv_title.setText(info.realName);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Retry reloads only when the network is up; otherwise the error view stays.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadSigninList();
                }
            }
        });

        if (AppUtils.isNetworkAvailable(mContext)) {
            loadSigninList();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View v) {
        // Any click routed here closes the screen, whatever view sent it.
        finish();
    }

    @Override
    protected RecyclerBaseAdapter<SigninBean> createAdapter() {
        return new SigninAdapter2(this);
    }

    /**
     * The list is hidden and the loading view shown before each request, so old rows are not
     * visible while a new query runs.
     */
    private void loadSigninList() {
        mRecyclerView.setVisibility(View.GONE);
        mLoadingView.showLoading();

        if (subscription != null) {
            subscription.isUnsubscribed();
        }

        // The map is cleared first so the request carries only the record's work date and user id.
        map.clear();
        map.put("workDateStr", info.workDateStr);
        map.put("userId", info.userId);
        subscription = service.getUserSignList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    // A network or parsing failure gives the error state plus a generic
                    // refresh-error toast.
                    @Override
                    public void onError(Throwable e) {
                        mLoadingView.setVisibility(View.GONE);
                        mLoadingView.showError();
                        showShortToastRes(R.string.refreshError);
                    }

                    @Override
                    public void onNext(Object o) {
                        onResult((HttpResult<List<SigninBean>>) o);
                    }

                    public void onResult(HttpResult<List<SigninBean>> result) {
                        // A null reply or a non-zero code shows the error state. The server
                        // message is toasted only when a reply exists.
                        if (result == null || result.code != 0) {
                            mRecyclerView.setVisibility(View.GONE);
                            mLoadingView.showError();
                            if (result != null) showShortToast(result.msg);
                            return;
                        }

                        // Any non-null list, even an empty one, shows the list view. Only a null
                        // data field shows the empty view.
                        if (result.data != null) {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            mAdapter.setData(result.data);
                        } else {
                            mRecyclerView.setVisibility(View.GONE);
                            mLoadingView.showEmpty();
                        }
                    }
                });
    }
}
