/*
 * Shows a paged list of impounded cars loaded from the car-yard API, using the refresh and
 * load-more hooks of the base recycler activity. Every load goes through requestList, which
 * cancels the previous request, sends the shared start and count paging fields, and applies the
 * reply according to its mode. Broadcasts from other screens keep the list current: an add reloads
 * the first page, and an update marks the row that was last opened, whose adapter position
 * itemPosition keeps from the click. A plate read by the scanner opens the search screen, and so
 * does a tap on the search box.
 */
package com.tornerel.trafficpolice.ui.carParking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.adapter.CarParkingAdapter;

import app.util.AppUtils;
import app.util.PhoneUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.CarParkingInfo;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ToastUtil;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import app.api.CarYardApi;
import app.recycler.RecyclerBaseAdapter;

import java.util.HashMap;

@PageConfig(order = R.layout.actionbar_car_parking)
public class CarListActivity extends RefreshRecyclerViewActivity<CarParkingInfo> {

    /**
     * Request code given to ScanActivity and matched again in onActivityResult to recognise the
     * plate-scan result.
     */
    private final static int REQUESTCODE_PLATE = 3;
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption(required = true)
    private ImageView iv_add;
    @FieldOption(required = true)
    private ImageView iv_scan;
    @FieldOption(required = true)
    private ClearEditText et_search;
    private CarYardApi service;
    /**
     * Request parameters, reused for every call and cleared before each one so that only start and
     * length are sent.
     */
    private HashMap<String, Object> map;
    /**
     * The list request still in flight; it is replaced on each call so that only the newest
     * request can deliver a result.
     */
    private Subscription subscription;
    /**
     * Adapter position of the row opened last; the CAR_PARKING_UPDATA broadcast marks this row, so
     * it must still point at the same car when DetailActivity reports back.
     */
    private int itemPosition;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, CarListActivity.class));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_refresh_recyclerview_gray;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        map = new HashMap<>();
        service = HttpFactory.getInstance(app).create(CarYardApi.class);
    }

    @Override
    protected void bindViews(View parentView) {
        super.bindViews(parentView);
        // The search box takes no text here; taps reach onClick, which opens SearchActivity
        // instead.
        et_search.setFocusable(false);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // A retry does nothing while the network is down, so the error view stays visible until a
        // retry with connectivity succeeds.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    requestList(100);
                }
            }
        });
        // First load uses mode 100, which hides the loading view only when at least one row
        // arrives.
        if (AppUtils.isNetworkAvailable(mContext))
            requestList(100);
        else
            mLoadingView.showError();
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"CAR_PARKING_UPDATA", "CAR_PARKING_ADD"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // A new car resets paging to the first page, and mode 100 replaces the adapter data with
        // that page.
        if ("CAR_PARKING_ADD".equals(action)) {
            start = 0;
            requestList(100);
        } else if ("CAR_PARKING_UPDATA".equals(action)) {
            // Status 1 hides the release button in DetailActivity, which shows it only for status
            // 0; the row is redrawn in place and nothing is reloaded.
            mAdapter.getItem(itemPosition).status = 1;
            mAdapter.notifyItemChanged(itemPosition);
        }
    }

    /**
     * Pull-to-refresh entry point: if a load is already running it only stops the spinner;
     * otherwise it restarts from offset 0 in mode 101.
     */
    @Override
    protected void findLastVisiblePosition() {
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
        } else {
            start = 0;
            requestList(101);
        }
    }

    @Override
    protected void loadData(int current, int total) {
        // The base call runs before the request is built, so requestList reads start and count
        // only after it returns.
        super.loadData(current, total);
        requestList(102);
    }

    // mode: 100 first load, 101 pull to refresh, 102 load more
    private void requestList(final int mode) {
        // Cancelling the previous request keeps a late reply from overwriting newer data, for
        // example a load-more that finishes after a pull-to-refresh.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        map.clear();
        map.put("start", start);
        map.put("length", count);
        // The request runs on the IO scheduler, and the callbacks run on the main thread because
        // they change views.
        subscription = service.listCarYards(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<CarParkingInfo>>>() {
                    // Only refresh mode has a spinner to stop; RxJava does not call onCompleted
                    // after onError, so both paths clear isLoading themselves.
                    @Override
                    public void onCompleted() {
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
                        // A failed first load shows the error page, a failed refresh stops its
                        // spinner, and a failed load-more only shows the toast that every mode
                        // gets.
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

                    @Override
                    public void onNext(HttpResult<HttpList<CarParkingInfo>> result) {
                        handleResult(result);
                    }

                    // A null reply is ignored; a reply with code 0 and data is a success and is
                    // split on whether the page has rows; anything else shows the server message.
                    public void handleResult(HttpResult<HttpList<CarParkingInfo>> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                HttpList<CarParkingInfo> list = result.data;
                                if (list.list != null && !list.list.isEmpty()) {
                                    switch (mode) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(list.list);
                                            // More pages exist while the server total exceeds the
                                            // rows held: with total 25 and 10 rows loaded,
                                            // hasNextPage is true and the footer state is 0; once
                                            // all 25 rows are held it is false and the footer
                                            // state is 1.
                                            hasNextPage = list.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                        case 101:
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(list.list);
                                            hasNextPage = list.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            start = 0;
                                            break;
                                        case 102:
                                            // The page is appended, so the total is compared with
                                            // the combined size of all pages loaded so far.
                                            mAdapter.addAll2(list.list);
                                            hasNextPage = list.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    switch (mode) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.showEmpty();
                                            // An empty first page shows the empty view and drops
                                            // any rows left from before.
                                            if (mAdapter.getItemCount() > 0) {
                                                mAdapter.clear();
                                            }
                                            break;
                                        case 101:
                                            // An empty refresh clears the list and resets the
                                            // footer state to 0.
                                            mAdapter.clear();
                                            mLoadingView.showEmpty();
                                            mAdapter.setFooterState(0);
                                            start = 0;
                                            break;
                                        case 102:
                                            // An empty extra page means the end of the data:
                                            // paging stops and the footer state becomes 1.
                                            hasNextPage = false;
                                            mAdapter.setFooterState(1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                // Code other than 0, or a null data field, counts as a server-side
                                // failure; its msg is shown as a toast.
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
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        CarParkingAdapter adapter = new CarParkingAdapter(this);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Kept so that the update broadcast can later mark this row.
                itemPosition = position;
                CarParkingInfo info = mAdapter.getItem(position);
                DetailActivity.start(CarListActivity.this, info);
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
            case R.id.iv_add:
                AddCarActivity.start(this, null);
                break;
            case R.id.et_search:
                SearchActivity.startSearch(this, null);
                break;
            case R.id.iv_scan:
                // The scanner reports back through onActivityResult under REQUESTCODE_PLATE.
                ScanActivity.start(mContext, 1, false, REQUESTCODE_PLATE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, or one with no result intent, is ignored.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        if (requestCode == REQUESTCODE_PLATE) {
            IdentifyResult identifyResult = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
            if (identifyResult != null) {
                // Only a plate that passes PhoneUtils.isCarNo is searched for; any other
                // recognised text shows a toast instead.
                if (PhoneUtils.isCarNo(identifyResult.carNo)) {
                    SearchActivity.startSearch(this, identifyResult.carNo);
                } else {
                    ToastUtil.show(mContext);
                }
            }
        }
    }
}
