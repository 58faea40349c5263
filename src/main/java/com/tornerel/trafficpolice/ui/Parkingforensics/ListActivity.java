/*
 * Lists parking places for evidence collection, filtered by parking-lot area and sent with the
 * device position when one is known. Loading happens in two stages. First, loadAreas fetches the
 * lots, and buildTypeList turns them into popup entries headed by an all entry and selects that
 * entry. Then each reload starts a location request, and the location listener fetches a page of
 * places. The loadMode passed to loadPlaces (100 first load, 101 refresh, 102 next page) decides
 * how the reply updates the adapter, footer, loading view and page counter. Resuming, the refresh
 * callback, choosing an area and the SMART_PARK_OBTAIN broadcast all go through reloadData, and
 * tapping a row opens DetailActivity.
 */
package com.tornerel.trafficpolice.ui.Parkingforensics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.ParkingForensicsAdapter;
import app.adapter.TypeListAdapter;

import app.api.LocationHelper;
import app.api.ParkingApi;

import app.util.AppUtils;
import app.util.Logger;

import app.recycler.RecyclerBaseAdapter;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.SpParkinglot;
import com.tornerel.trafficpolice.bean.SpParkplace;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.SmartParkingTokenInterceptor;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 取证主页
 */
@PageConfig(priority = R.layout.activity_parking_forensics)
public class ListActivity extends RefreshRecyclerViewActivity<SpParkplace> implements TypeListAdapter.OnTypeSelectedListener {

    @FieldOption(required = true)
    private View tv_check_the_area;
    /**
     * A null value means all areas, and then no fkParklotId is sent.
     */
    private String type = null; //片区id
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    LinearLayout btn_type;
    @FieldOption
    TextView tv_type;

    private TypeSelectPopup popupWindow;
    /**
     * Popup entries: index 0 is the all entry, and index i > 0 stands for areaList entry i - 1.
     */
    private List<TypeBean> mTypeList;
    private List<SpParkinglot> areaList;
    /**
     * Set only by the location listener; (0, 0) marks a failed fix, and loadPlaces then leaves the
     * coordinates out of the request.
     */
    private LatLng currentLatLng;
    private LocationHelper locationService;
    /**
     * Makes the next location result use mode 100, and is cleared after it. Retry sets it again,
     * and starting without a network clears it, so later loads use refresh mode.
     */
    private boolean isFirstLoading = true; //是否首次加载

    private HashMap<String, Object> map;
    private ParkingApi service;
    /**
     * Shared by the area request and the places request, so starting one of them can cancel the
     * other.
     */
    private Subscription subscription;

    public static void start(Context context) {
        Intent starter = new Intent(context, ListActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Page size of 30, sent as pageSize with every places request.
        count = 30;
        map = new HashMap<>();
        mTypeList = new ArrayList<>();
        service = HttpFactory.getInstance(app).createSmartParking(ParkingApi.class);
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.parking_forensics));
        // Retry marks the next location result as a first load, so its reply replaces the error
        // view through mode 100.
        mLoadingView.setOnRetryListener(() -> {
            if (AppUtils.isNetworkAvailable(mContext)) {
                isFirstLoading = true;
                reloadData(false);
            }
        });

        /***********************************************
         * 获取当前位置
         ***********************************************/
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                if (mContext.isFinishing()) {
                    // 页面已关闭，不再处理
                    return;
                }
                // A missing or failed fix falls back to (0, 0), which loadPlaces treats as having
                // no position.
                if (location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                } else {
                    currentLatLng = new LatLng(0, 0);
                }
                // After the first load, each location result resets start to 0 and loads in
                // refresh mode.
                if (!isFirstLoading) {
                    start = 0;
                    loadPlaces(101);
                } else {
                    loadPlaces(100);
                    isFirstLoading = false;
                }

            }
        });
        // Without a network no areas are requested and the error view is shown; a later retry
        // starts loading through reloadData.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadAreas();
        } else {
            isFirstLoading = false;
            mLoadingView.showError();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the page comes back into view the list is reloaded, with the loading view
        // shown while the request runs.
        if (AppUtils.isNetworkAvailable(mContext)) {
            reloadData(false);
        }
    }

    @Override
    protected void findLastVisiblePosition() {
        // While a request is still running, this refresh is dropped and only the spinner is
        // stopped.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // If the area list never arrived, it is requested again before the reload.
        if (mTypeList == null || mTypeList.size() <= 0) {
            loadAreas();
        }
        // Passing true keeps the loading view hidden, because the pull-to-refresh spinner already
        // shows progress.
        reloadData(true);
    }

    @Override
    protected void loadData(int page, int pageSize) {
        super.loadData(page, pageSize);
        if (mAdapter.getData() != null) {
            // The next page number comes from the number of loaded rows: 30 rows with page size 30
            // give 30 / 30 + 1 = 2, and 45 rows also give 45 / 30 + 1 = 2.
            start = mAdapter.getData().size() / pageSize + 1;
        }
        loadPlaces(102);
    }

    /**
     * 获取车位列表数据
     *
     * @param loadMode 加载方式：100首次加载，101刷新，102加载更多
     */
    private void loadPlaces(int loadMode) {
        // While the areas are still loading the type list is empty and the field holds the area
        // request, which is left to finish; otherwise it holds the previous places request.
        if (subscription != null && !mTypeList.isEmpty()) {
            subscription.unsubscribe();
        }
        map.clear();
        map.put("pageSize", count);
        map.put("pageNum", start);
        // Coordinates are sent unless both are exactly zero, which is the fallback set on a failed
        // fix.
        if (currentLatLng.latitude != 0 || currentLatLng.longitude != 0) {
            map.put("latitude", currentLatLng.latitude);
            map.put("longitude", currentLatLng.longitude);
        }
        // Leaving out fkParklotId requests places in every area.
        if (type != null) {
            map.put("fkParklotId", type);
        }
        subscription = service.processPark(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<HttpList<SpParkplace>>>() {
            @Override
            public void onNext(HttpResult<HttpList<SpParkplace>> result) {
                if (result != null) {
                    if (result.code == 1 && result.data != null && result.success) {
                        HttpList<SpParkplace> data = result.data;
                        if (data.list != null && !data.list.isEmpty()) {
                            // With rows, mode 100 shows the list and replaces the data, 101
                            // replaces the data and resets start to 0, and 102 appends. Each mode
                            // sets hasNextPage when the total exceeds the loaded count, for
                            // example a total of 75 with 60 loaded. Footer state 1 marks the end
                            // of the list and 0 means more can load.
                            switch (loadMode) {
                                case 100:
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(data.list);
                                    hasNextPage = data.total > mAdapter.getData().size() ? true : false;
                                    mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                    mAdapter.notifyFooterChanged();
                                    break;
                                case 101:
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(data.list);
                                    hasNextPage = data.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                    mAdapter.notifyFooterChanged();
                                    start = 0;
                                    break;
                                case 102:
                                    mAdapter.addAll2(data.list);
                                    hasNextPage = data.total > mAdapter.getData().size() ? true : false;
                                    mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                    mAdapter.notifyFooterChanged();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // With no rows, the first load and the refresh clear the list and show
                            // the empty view, while load-more only marks the end of the list.
                            switch (loadMode) {
                                case 100:
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();
                                    if (mAdapter.getItemCount() > 0) {
                                        mAdapter.clear();
                                    }
                                    break;
                                case 101:
                                    mAdapter.clear();
                                    mLoadingView.showEmpty();
                                    mAdapter.setFooterState(0);
                                    start = 0;
                                    break;
                                case 102:
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // A failure code shows the error view on a first load and stops the
                        // spinner on a refresh; a load-more failure only shows a toast.
                        switch (loadMode) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                            default:
                                break;
                        }
                        if (SmartParkingTokenInterceptor.isToken(result.code)) {
                            showShortToast(SmartParkingTokenInterceptor.tokeString());
                        } else {
                            showShortToast(result.message);
                        }
                    }
                }
            }

            @Override
            public void onCompleted() {
                // isLoading is cleared both here and in onError, so the refresh callback can start
                // a new load after either outcome.
                switch (loadMode) {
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
                switch (loadMode) {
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
        });
    }


    @Override
    protected RecyclerBaseAdapter<SpParkplace> createAdapter() {
        ParkingForensicsAdapter adapter = new ParkingForensicsAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The row's place number and primary key id become the detail page's title and
                // request id.
                SpParkplace item = mAdapter.getItem(position);
                DetailActivity.start(mContext, item.getPlacenum(), item.getPkParkplaceId()); //跳转到详情页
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
                showTypePopup();
                break;
            case R.id.tv_check_the_area: //点击区域框
                SearchActivity.launch(mContext);
                break;
            default:
        }
    }

    /**
     * 加载片区列表数据
     */
    public void loadAreas() {
        // The entries stay empty until the reply arrives, and both loadPlaces and the refresh
        // callback check for that.
        mTypeList.clear();
        if(subscription!=null){
            subscription.unsubscribe();
        }
        subscription = service.getParkingLotList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<HttpResult<List<SpParkinglot>>>() {
                @Override
                public void onNext(HttpResult<List<SpParkinglot>> result) {
                    if (result != null) {
                        if (result.code == 1 && result.data != null && result.success) {
                            List<SpParkinglot> data = result.data;
                            // areaList is kept so that onTypeSelected can map popup indexes back
                            // to lots.
                            areaList = data;
                            buildTypeList(areaList);
                        } else {
                            if (SmartParkingTokenInterceptor.isToken(result.code)) {
                                showShortToast(SmartParkingTokenInterceptor.tokeString());
                            } else {
                                showShortToast(result.message);
                            }
                            mLoadingView.showError();
                        }
                    }
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // A transport error is only logged; the loading view is left as it is.
                    Logger.error(e.getMessage());
                }
            });
    }

    /**
     * 构建TypeList
     */
    private void buildTypeList(List<SpParkinglot> areaList) {
        // The all entry goes first and starts out selected, which makes index 0 mean no area
        // filter.
        TypeBean all = new TypeBean();
        all.type = getString(R.string.all);
        all.isShow = true;
        mTypeList.add(all);
        for (SpParkinglot lot : areaList) {
            // Null lots get no popup entry.
            if (lot == null) {
                continue;
            }
            TypeBean bean = new TypeBean();
            bean.isShow = false;
            bean.type = lot.getParklotname();
            mTypeList.add(bean);
        }

        if (mTypeList.size() > 0) {
            // Selecting index 0 clears the filter and starts the places load through reloadData.
            onTypeSelected(0);
        } else {
            showShortToast("未绑定任何片区，请联系管理员！");
            finish();
        }
    }

    /**
     * 显示区域选择框
     */
    private void showTypePopup() {
        Log.e("showPopupWindow", "mTypeList.size = " + mTypeList.size());
        // The popup is built once, with the current list and this activity as listener, and is
        // reused on later taps.
        if (popupWindow == null) {
            // 首次显示时创建
            popupWindow = new TypeSelectPopup(this, mTypeList, this);
        }
        // 显示在类型选择按钮的下面
        popupWindow.showAsDropDown(btn_type);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the location client after the base teardown.
        locationService.destroy();
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{
            "SMART_PARK_OBTAIN"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);
        // Keeps the list in step with DetailActivity, which reloads on the same action.
        if ("SMART_PARK_OBTAIN".equals(action)) {
            reloadData(false);
        }
    }

    @Override
    public void onTypeSelected(final int index) {
        // Only the chosen entry keeps isShow, so the popup marks a single selection.
        for (TypeBean bean : mTypeList) {
            bean.isShow = false;
        }
        mTypeList.get(index).isShow = true;
        // For index 2 the label and the filter come from areaList.get(1), the second lot.
        if (index == 0) {
            tv_type.setText(getString(R.string.all));
            type = null;
        } else {
            tv_type.setText(areaList.get(index - 1).getParklotname()); //-1 只是要跳过第一个“全部”
            type = areaList.get(index - 1).getPkParklotId();  //-1 只是要跳过第一个“全部”
        }
        // Any selection shows the loading view and starts a new location request; the listener
        // then uses mode 101 unless the first load is still pending.
        reloadData(false);
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void reloadData(boolean isOnlyRefresh) {
        // Location is requested on every reload, and the places request starts only when the
        // listener receives a result.
        locationService.startLocation(); //定位获取经纬度
        if (!isOnlyRefresh) {
            mLoadingView.showLoading();
        }
    }

}
