/*
 * Lists IllegalityInfo records in a refreshable list and opens IllegalityOperatuinsInfoActivity
 * when one is tapped. The records come from an Observable built in this class rather than from a
 * network service: each load fills the shared list field with ten default-constructed
 * IllegalityInfo objects on the io scheduler and delivers them on the main thread. initAfterViews
 * starts the first load, or shows the error view if offline, and a retry listener repeats the load
 * once the network is back. A showLoading flag decides whether a load may also switch the
 * full-screen loading and empty views.
 */
package com.tornerel.trafficpolice.ui.keycar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.adapter.IllegalityAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.IllegalityInfo;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public class IllegalityOperationsActivity extends RefreshRecyclerViewActivity<IllegalityInfo> implements RecyclerBaseAdapter.OnItemClickListener{

    /**
     * The list the Observable fills and emits. It is created in initAfterViews, so it is null
     * before that runs.
     */
    private List<IllegalityInfo> list;

    private Subscription subscription;

    public static void launch(Context context){
        context.startActivity(new Intent(context, IllegalityOperationsActivity.class));
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        list = new ArrayList<>();
        mLoadingView.setOnRetryListener(() -> {
            if (AppUtils.isNetworkAvailable(mContext)) {
                mLoadingView.showLoading();
                loadIllegalities(true);
            }
        });
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadIllegalities(true);
        } else {
            mLoadingView.showError();
        }
    }

    private void loadIllegalities(boolean showLoading){
        // Cancelling the previous subscription stops an earlier load from delivering its list
        // after this one.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = Observable.create(new Observable.OnSubscribe<List<IllegalityInfo>>() {
            @Override
            public void call(Subscriber<? super List<IllegalityInfo>> subscriber) {
                // The list is cleared before it is refilled, so the emitted list holds exactly ten
                // items on every load.
                list.clear();
                for(int i = 0;i < 10;i++){
                    IllegalityInfo info = new IllegalityInfo();
                    list.add(info);
                }
                subscriber.onNext(list);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (showLoading) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(Object o) {
                        // The cast is needed because the Subscriber is raw; handleList then
                        // decides which views to change.
                        List<IllegalityInfo> list = (List<IllegalityInfo>)o;
                        handleList(list);
                    }

                    public void handleList(List<IllegalityInfo> list){
                        if (list != null) {
                            // Only a load started with showLoading true swaps the full-screen
                            // loading view for the list.
                            if (showLoading) {
                                mRefreshLayout.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                            }
                            mAdapter.addAll2(list);
                            // The footer is set to state 1 after every delivered list, whatever
                            // its size.
                            mAdapter.setFooterState(1);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            if (showLoading) {
                                mRefreshLayout.setVisibility(View.VISIBLE);
                                mLoadingView.showEmpty();
                            }
                        }
                    }
                });
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
    }

    @Override
    protected void findLastVisiblePosition() {

    }

    @Override
    protected RecyclerBaseAdapter<IllegalityInfo> createAdapter() {
        // The adapter is built raw and returned as the typed RecyclerBaseAdapter; this activity
        // receives its item clicks.
        RecyclerBaseAdapter adapter = new IllegalityAdapter(this);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void loadData(int pageIndex, int pageSize) {
        // Only the base class runs here, so a load-more request starts no new load in this screen.
        super.loadData(pageIndex, pageSize);

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(View view, int position) {
        // No item data or position is passed, so every row opens the same detail screen.
        IllegalityOperatuinsInfoActivity.launch(this);
    }
}
