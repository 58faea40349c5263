/*
 * Shows every home-menu entry the server returns for the account in a four-column grid. initView
 * wires up retry and starts loadMenu when the network is available. loadMenu stores the raw list
 * in menuInfo, and showMenus passes it through HomeMenuHelper.filterMenus before handing it to the
 * adapter. The broadcast can therefore refresh the grid without a new request. Entries flagged
 * isJudge 1 go through a permission check before opening, and all other entries open directly.
 */
package com.tornerel.trafficpolice.fragment.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.adapter.HomeMenuAdapter;

import app.api.HomeMenuService;
import app.api.ParkingApi;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.base.fragment.RecyclerViewFragment;
import com.tornerel.trafficpolice.bean.HomeAllMenuInfo;
import com.tornerel.trafficpolice.bean.HomeMenuInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import home.HomeMenuHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页"全部"页：当前账号的全部菜单，点击按HomeMenuHelper的规则打开模块
 */
public class HomePageAllFragment extends RecyclerViewFragment<HomeMenuInfo> {

    public static HomePageAllFragment newInstance() {
        return new HomePageAllFragment();
    }

    /**
     * 服务端返回的菜单，未过滤
     */
    private List<HomeMenuInfo> menuInfo = new ArrayList<>();
    private HomeMenuService homeService;
    /**
     * Created through createSmartParking rather than create. It is used only for the permission
     * check on isJudge entries.
     */
    private ParkingApi parkingApi;
    /**
     * menuSubscription tracks the menu load and checkSubscription the latest permission check;
     * both are cancelled in onDestroy.
     */
    private Subscription menuSubscription, checkSubscription;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        homeService = HttpFactory.getInstance(app).create(HomeMenuService.class);
        parkingApi = HttpFactory.getInstance(app).createSmartParking(ParkingApi.class);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Four menu cells per row.
        return new GridLayoutManager(mContext, 4);
    }

    @Override
    protected RecyclerBaseAdapter<HomeMenuInfo> createAdapter() {
        // addMode 1: every cell is a menu, there is no "add" cell
        HomeMenuAdapter adapter = new HomeMenuAdapter(mContext, 1);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                HomeMenuInfo info = mAdapter.getItem(position);
                // isJudge 1 (智能停车) opens only after the registration check
                if (info.isJudge == 1) {
                    // Cancels the previous check, so two quick taps never leave two checks
                    // running.
                    if (checkSubscription != null) checkSubscription.unsubscribe();
                    // The helper returns the subscription, which is kept so a later tap or
                    // onDestroy can cancel it.
                    checkSubscription = HomeMenuHelper.checkPermission(parkingApi, mContext, info);
                } else {
                    HomeMenuHelper.openMenu(mContext, info);
                }
            }
        });
        return adapter;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry does not show the loading view itself; loadMenu's onStart does.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    loadMenu();
                }
            }
        });
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadMenu();
        } else {
            // No request is made offline; the retry listener is the only way to load the menu.
            mLoadingView.showError();
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"HOME_ACTION"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // filterMenus copies the current 随手办 push count into its entry
        showMenus();
    }

    private void loadMenu() {
        // Cancels an earlier load so that only the latest response fills menuInfo.
        if (menuSubscription != null) menuSubscription.unsubscribe();
        menuSubscription = homeService.getAllMenuInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HomeAllMenuInfo>>() {
                    @Override
                    public void onStart() {
                        // Runs when subscribe is called, so the loading view appears before the
                        // request goes out.
                        mLoadingView.showLoading();
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(HttpResult<HomeAllMenuInfo> result) {
                        // A non-zero code, missing data or a missing menu list all count as
                        // failure and show the error view.
                        if (result.code == 0 && result.data != null && result.data.menuList != null) {
                            // Replaces rather than appends, so a retry never duplicates entries.
                            menuInfo.clear();
                            menuInfo.addAll(result.data.menuList);
                            showMenus();
                        } else {
                            mLoadingView.showError();
                        }
                    }
                });
    }

    private void showMenus() {
        // Filtering runs on every call, so both a load and a broadcast show the current filtered
        // result from menuInfo.
        List<HomeMenuInfo> menus = HomeMenuHelper.filterMenus(menuInfo);
        // An empty filtered list shows the empty view, even when the server did return entries.
        if (menus.isEmpty()) {
            mLoadingView.showEmpty();
        } else {
            mLoadingView.setVisibility(View.GONE);
            mAdapter.setData(menus);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelled in onDestroy rather than onDestroyView, so a result can still arrive while the
        // fragment's view is torn down.
        if (menuSubscription != null) menuSubscription.unsubscribe();
        if (checkSubscription != null) checkSubscription.unsubscribe();
        super.onDestroy();
    }
}
