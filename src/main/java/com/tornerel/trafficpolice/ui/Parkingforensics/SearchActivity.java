/*
 * Shows a paged list of parking places for one parking lot (area), which the user picks from a
 * drop-down popup. When no areas are known yet, loadAreas fetches the lot list and buildTypeList
 * fills the popup entries, then selects the first one. onTypeSelected stores that lot's id in
 * type, and requestData fetches pages of places for it by start and count. Resume,
 * pull-to-refresh, retry and broadcasts all go through reloadData or requestData. Every request
 * replaces the single shared subscription, so only the newest one delivers results.
 */
package com.tornerel.trafficpolice.ui.Parkingforensics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.ParkingForensicsSearchAdapter;
import app.adapter.TypeListAdapter;

import app.api.ParkingApi;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.SpParkinglot;
import com.tornerel.trafficpolice.bean.SpParkplace;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.HttpRows;
import com.tornerel.trafficpolice.http.SmartParkingTokenInterceptor;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the popup's selection callback, so choosing an entry changes which parking lot's
 * places are listed.
 */
@PageConfig(priority = R.layout.activity_management_action)
public class SearchActivity extends RefreshRecyclerViewActivity<SpParkplace> implements TypeListAdapter.OnTypeSelectedListener {


    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    LinearLayout btn_type;

    @FieldOption
    TextView tv_type;

    private TypeSelectPopup popupWindow;
    /**
     * Entries are built from areaList in order, and onTypeSelected reads both lists at the same
     * position.
     */
    private List<TypeBean> mTypeList;
    private List<SpParkinglot> areaList;
    private HashMap<String, Object> map;
    /**
     * Shared by the area request and the place request; starting either one cancels whichever is
     * still pending.
     */
    private Subscription subscription;
    private ParkingApi service;
    private int pos;
    /**
     * Parking lot id sent with each place request; it stays null until onTypeSelected runs.
     */
    private String type = null;
    /**
     * Lets onResume tell the first resume from later ones; initAfterViews clears it when the
     * network is down, so a later resume takes the non-first path.
     */
    private boolean isFirstLoading = true;

    public static void launch(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        map = new HashMap<>();
        // Page size sent as the count parameter, and also used by hasNextPage checks against the
        // server's total.
        count = 30;
        service = HttpFactory.getInstance(app).createSmartParking(ParkingApi.class);
        mTypeList = new ArrayList<>();
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.district));
        popupWindow = new TypeSelectPopup(this, mTypeList, this);
        // Retry loads places again if areas are already known; otherwise it starts over from the
        // area list, whose success selects the first area and loads its places.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    if (mTypeList.size() > 0) {
                        mLoadingView.showLoading();
                        requestData(100);
                    } else{
                        loadAreas();
                    }
                }
            }
        });
        if(!AppUtils.isNetworkAvailable(mContext)){
            isFirstLoading=false;
            mLoadingView.showError();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppUtils.isNetworkAvailable(mContext)) {
            // The first resume refreshes from page 0; later resumes reload as an initial load
            // from page 0.
            if (isFirstLoading) {
               isFirstLoading = false;
                reloadData(false, true);
            } else{
                start = 0;
                reloadData(false, false);
            }
        }
    }

    @Override
    protected void findLastVisiblePosition() {
        // A pull while a request is running only stops the spinner, so two place requests never
        // overlap from this path.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // Refreshes from page 0 without covering the list with the loading view, or loads the
        // areas first if none exist.
        reloadData(true, true);
    }

    @Override
    protected void loadData(final int page, final int pageSize) {
        super.loadData(page, pageSize);
        if (mAdapter.getData() != null) {
            // Derives the next page from the rows already shown, e.g. 60 rows with pageSize 30
            // gives start 3; when the adapter has no data, start is left as it was.
            start = mAdapter.getData().size() / pageSize +1;
        }
        requestData(102);
    }

    // mode: 100 initial load, 101 refresh, 102 load more
    private void requestData(final int mode) {
        // Cancels the previous request so a late response cannot overwrite the list for a newly
        // selected area or page.
        if (subscription != null)
            subscription.unsubscribe();
        subscription = service.getParkplaceList(type,String.valueOf(start),String.valueOf(count))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpRows<SpParkplace>>>() {
                    @Override
                    public void onNext(HttpResult<HttpRows<SpParkplace>> httpResult) {
                        handleResult(httpResult);
                    }

                    @Override
                    public void onCompleted() {
                        // Only a refresh has a spinner to stop here; isLoading is cleared in every
                        // mode so the next load or pull can run.
                        switch (mode) {
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                            default:
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed initial load shows the error view and a failed refresh stops
                        // the spinner; a failed load-more keeps the current rows and only shows
                        // the toast.
                        switch (mode) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                            default:
                                break;
                        }
                        isLoading = false;
                        showShortToastRes(R.string.refreshError);
                    }

                    public void handleResult(HttpResult<HttpRows<SpParkplace>> data) {
                        if (data == null) {
                            return;
                        }
                        // A response counts as success only when code is 1, data is present and
                        // success is true; anything else goes to the error branch below.
                        if (data.code == 1 && data.data != null&&data.success) {
                            HttpRows<SpParkplace> trails = data.data;
                            if (trails.rows != null && !trails.rows.isEmpty()) {
                                switch (mode) {
                                    case 100:
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.setVisibility(View.GONE);
                                        mAdapter.setData(trails.rows);
                                        // More pages exist while the server total exceeds the rows
                                        // held, e.g. total 45 with 30 rows gives footer state 0,
                                        // and total 30 gives footer state 1.
                                        hasNextPage = trails.total > mAdapter.getData().size();
                                        mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                    case 101:
                                        mLoadingView.setVisibility(View.GONE);
                                        mAdapter.setData(trails.rows);
                                        hasNextPage = trails.total > mAdapter.getData().size();
                                        mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                        mAdapter.notifyFooterChanged();
                                        // After a refresh replaces the list, start goes back to 0,
                                        // so the next load-more recomputes the page from the row
                                        // count.
                                        start = 0;
                                        break;
                                    case 102:
                                        // Load-more appends to the existing rows instead of
                                        // replacing them, and the total is then compared with the
                                        // combined count.
                                        mAdapter.addAll2(trails.rows);
                                        hasNextPage = trails.total > mAdapter.getData().size();
                                        mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                    default:
                                        break;
                                }
                            }else{
                                switch (mode) {
                                    case 100:
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.showEmpty();
                                        // An empty first page for a newly selected area must not
                                        // leave the previous area's rows on screen.
                                        if(mAdapter.getItemCount()>0)
                                        mAdapter.clear();
                                        break;
                                    case 101:
                                        mAdapter.clear();
                                        mLoadingView.showEmpty();
                                        mAdapter.setFooterState(0);
                                        start = 0;
                                        break;
                                    case 102:
                                        // An empty load-more page means the list is complete, so
                                        // the footer switches to its end state.
                                        hasNextPage = false;
                                        mAdapter.setFooterState(1);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }else{
                            switch (mode) {
                                case 100:
                                    mLoadingView.showError();
                                    break;
                                case 101:
                                    mRefreshLayout.setRefreshing(false);
                                    break;
                                default:
                                    break;
                            }
                            // Token failure codes get the interceptor's own text; other failures
                            // show the server's message.
                            if(SmartParkingTokenInterceptor.isToken(data.code)){
                                showShortToast(SmartParkingTokenInterceptor.tokeString());
                            }else{
                                showShortToast(data.message);
                            }
                        }
                    }
                });
    }

    public void loadAreas() {
        // Cleared first so a repeated area load does not duplicate popup entries.
        mTypeList.clear();
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = service.getParkingLotList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<SpParkinglot>>>() {

                    @Override
                    public void onNext(HttpResult<List<SpParkinglot>> data) {
                        handleAreas(data);
                    }

                    @Override
                    public void onError(Throwable e) {
                       // There is no list to fall back to yet, so any failure here shows the error
                       // view and Retry can try the areas again.
                       Logger.error(e.getMessage());
                       mLoadingView.showError();

                    }

                    @Override
                    public void onCompleted() {

                    }

                    public void handleAreas(HttpResult<List<SpParkinglot>> data) {
                        if (data == null) {
                            return;
                        }
                        if (data.code==1&&data.data!=null&&data.success) {
                            // Kept so onTypeSelected can read the lot name and id by popup
                            // position.
                            areaList = data.data;
                            buildTypeList(areaList);
                        } else {
                            if(SmartParkingTokenInterceptor.isToken(data.code)){
                                showShortToast(SmartParkingTokenInterceptor.tokeString());
                            }else
                            {
                                showShortToast(data.message);
                            }
                            mLoadingView.showError();
                        }
                    }
                });
    }

    private void buildTypeList(List<SpParkinglot> data) {
        for (SpParkinglot bean : data) {
            // Null lots are skipped and get no popup entry.
            if(bean == null) {
                continue;
            }
            TypeBean typeBean = new TypeBean();
            typeBean.isShow = false;
            typeBean.type = bean.getParklotname();
            mTypeList.add(typeBean);
        }
        // Selecting the first area right away triggers the initial place load, so the user sees
        // data without opening the popup.
        if (mTypeList.size() > 0) {
            onTypeSelected(0);
        } else {
            // With no areas bound there is nothing to list, so the activity shows a message and
            // closes.
            showShortToast("未绑定任何片区，请联系管理员！");
            finish();
        }
    }

    @Override
    protected RecyclerBaseAdapter<SpParkplace> createAdapter() {
        ParkingForensicsSearchAdapter adapter = new ParkingForensicsSearchAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Opens the detail screen with the tapped place's number and id, and remembers the
                // position in pos.
                SpParkplace plec=mAdapter.getItem(position);
                DetailActivity.start(mContext,plec.getPlacenum(),plec.getPkParkplaceId());
                pos = position;
            }
        });
        return adapter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.btn_type:
                showPopupWindow();
                break;
            default:
                break;
        }
    }

    private void showPopupWindow() {
        // Creates the popup again if it is missing; it is shown anchored below the area button.
        if (popupWindow == null) {
            popupWindow = new TypeSelectPopup(this, mTypeList, this);
        }
        popupWindow.showAsDropDown(btn_type);
    }

    @Override
    public void onTypeSelected(int position) {
        // Only one entry is marked as shown at a time; all flags are cleared before the chosen one
        // is set.
        for (TypeBean bean : mTypeList) {
            bean.isShow = false;
        }
        mTypeList.get(position).isShow = true;
        tv_type.setText(areaList.get(position).getParklotname());
        type = areaList.get(position).getPkParklotId();
        // A new area always starts from page 0 in initial-load mode, which replaces or clears the
        // current rows.
        start = 0;
        requestData(100);
        popupWindow.dismiss();
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"SMART_PARK_OBTAIN"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);
        // This broadcast shows the loading view and refreshes from page 0, or loads the areas when
        // none are known.
        if ("SMART_PARK_OBTAIN".equals(action)) {
            reloadData(false,true);
        }
    }

    private void reloadData(boolean isLoad, boolean isRe) {
        // isLoad false covers the list with the loading view; pulls pass true and keep the list
        // visible.
        if (!isLoad) {
            mLoadingView.showLoading();
        }
        // isRe selects refresh mode with start reset to 0; otherwise it uses initial-load mode
        // with the current start. Both paths fall back to loadAreas while the popup list is empty.
        if (isRe) {
            if (mTypeList.size() > 0) {
                start = 0;
                requestData(101);
            } else{
                loadAreas();
            }
        } else{
            if (mTypeList.size() > 0) {
                requestData(100);
            } else{
                loadAreas();
            }
        }
    }
}
