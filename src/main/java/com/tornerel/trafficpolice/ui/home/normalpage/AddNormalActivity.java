/*
 * Lets the user choose which home menu entries are kept as common ones, and saves that choice.
 * loadMenu fetches every menu, keeps the full list in menuInfo and shows the filtered result in
 * the adapter, whose selection callbacks keep the count on tv_menu current. Tapping tv_menu runs
 * save(), which joins the codes of all active items and posts them; on success it broadcasts
 * HOME_ADD_NORMAL and closes. Both requests are cancelled before being restarted and when the
 * activity is destroyed.
 */
package com.tornerel.trafficpolice.ui.home.normalpage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.HomeMenuAddAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.HomeMenuService;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.HomeAllMenuInfo;
import com.tornerel.trafficpolice.bean.HomeMenuInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.functions.Func1;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import home.HomeMenuHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc:添加常用菜单
 */
@PageConfig(order = R.layout.base_actionbar2)
public class AddNormalActivity extends RefreshRecyclerViewActivity<HomeMenuInfo> {
    /**
     * 首页菜单
     */
    private List<HomeMenuInfo> menuInfo = new ArrayList<>();
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption()
    private TextView tv_title;
    @FieldOption(required = true)
    private TextView tv_menu;

    private HomeMenuService homeService;
    /**
     * Kept so each request can be cancelled before a restart and in onDestroy.
     */
    private Subscription getMenuSub, saveSub;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, AddNormalActivity.class));
    }

    /**
     * Paging is off: loadMenu fetches the whole menu set in one request.
     */
    @Override
    protected boolean shouldLoadMore() {
        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        homeService = HttpFactory.getInstance(app).create(HomeMenuService.class);
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        tv_title.setText(R.string.add_normal);
        tv_menu.setTextColor(getColorCompat(R.color.white));

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {

            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadMenu();
                }
            }
        });

        // Fills tv_menu with a count before the menus load; with no data the count is 0.
        refreshCount();
        // Without a network the error view appears at once; the retry listener above loads again
        // later.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadMenu();
        } else {
            mLoadingView.showError();
        }

    }

    @Override
    protected void findLastVisiblePosition() {
        // A refresh while a load runs only stops the spinner; otherwise the full menu set is
        // fetched again.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        loadMenu();
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        return new HomeMenuAddAdapter(mContext, new HomeMenuAddAdapter.MenuSelectListener() {
            @Override
            public void onMenuSelected(HomeMenuInfo item) {
                // Each selection change recounts, so the confirm button shows the current number
                // of active items.
                refreshCount();
            }
        });
    }

    public void loadMenu() {
        // Drops a request still running so only the newest response updates the list.
        cancelMenuLoad();
        getMenuSub = homeService.getAllMenuInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HomeAllMenuInfo>>() {
                    @Override
                    public void onNext(HttpResult<HomeAllMenuInfo> resp) {
                        handleResult(resp);
                    }

                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable arg0) {
                        mRefreshLayout.setRefreshing(false);
                        // A failed reload keeps a list already shown; the error view only appears
                        // when nothing has loaded yet.
                        if (menuInfo.isEmpty()) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    private void handleResult(HttpResult<HomeAllMenuInfo> resp) {
                        // Success replaces menuInfo in place; any other code or a missing list
                        // shows the empty view. The count is refreshed in both cases.
                        if (resp.code == 0 && null != resp.data && null != resp.data.menuList) {
                            menuInfo.clear();
                            menuInfo.addAll(resp.data.menuList);
                            showMenus(menuInfo);
                        } else {
                            mLoadingView.showEmpty();
                        }
                        refreshCount();
                    }
                });
    }

    public void save() {
        cancelSave();
        showProgressDialog();
        // Starting from just(1) on the IO scheduler moves building the code list and sending the
        // request off the main thread.
        saveSub = Observable.just(1).subscribeOn(Schedulers.io()).flatMap(new Func1<Integer, Observable<HttpResult<Object>>>() {
            @Override
            public Observable<HttpResult<Object>> call(Integer arg) {
                String menuCode = "";

                if (null != mAdapter && null != mAdapter.getData()) {
                    for (HomeMenuInfo info : mAdapter.getData()) {
                        if (info.isActive) {
                            // Codes are joined with a trailing comma that is cut below: active
                            // items A and C give "A,C," and then "A,C"; with none active an empty
                            // string is sent.
                            menuCode = menuCode + info.menuCode + ",";
                        }
                    }
                }
                if(menuCode.contains(",")){
                    menuCode = menuCode.substring(0,menuCode.lastIndexOf(","));
                }

                return homeService.savePoliceMenu(menuCode);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<Object>>() {

            @Override
            public void onNext(HttpResult<Object> rslt) {
                handleResult(rslt);
            }

            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable arg0) {
                showShortToastRes(R.string.commitError);
                dismissProgressDialog();
            }

            private void handleResult(HttpResult<Object> rslt) {
                if (rslt.code == 0) {
                    showShortToastRes(R.string.save_success);
                    // Announces the saved change through the HOME_ADD_NORMAL broadcast action
                    // before this screen closes.
                    sendBroadcast(new Intent("HOME_ADD_NORMAL"));
                    finish();
                } else {
                    showShortToastRes(R.string.commitError);
                }
            }
        });

    }

    private void cancelMenuLoad() {
        // Only a live subscription is unsubscribed, and the reference is then dropped.
        if (null != getMenuSub && !getMenuSub.isUnsubscribed()) {
            getMenuSub.unsubscribe();
            getMenuSub = null;
        }
    }

    private void cancelSave() {
        if (null != saveSub && !saveSub.isUnsubscribed()) {
            saveSub.unsubscribe();
            saveSub = null;
        }
    }

    private void showMenus(List<HomeMenuInfo> items) {
        List<HomeMenuInfo> menus = new ArrayList<>();
        // Copies into a new list, so the adapter holds a list separate from menuInfo, which the
        // next load clears.
        menus.addAll(HomeMenuHelper.filterMenus(items));
        // If filtering leaves nothing, the empty view is shown instead of the list.
        if (menus.size() > 0) {
            mLoadingView.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.VISIBLE);
            mAdapter.setData(menus);
        } else {
            mLoadingView.showEmpty();
        }
    }

    private void refreshCount() {
        int count = 0;
        // Guards against an adapter or data not yet set; R.string.ok_num receives the count as its
        // format argument.
        if (null != mAdapter && null != mAdapter.getData()) {
            for (HomeMenuInfo info : mAdapter.getData()) {
                if (info.isActive) {
                    count++;
                }
            }
        }

        tv_menu.setText(String.format(getString(R.string.ok_num),
                count));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_menu:
                save();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that is still showing and cancels both requests, so no callback
        // touches this destroyed screen.
        dismissProgressDialog();
        cancelSave();
        cancelMenuLoad();
    }

}
