/*
 * Searches couriers by a keyword and a chosen field type and shows the results in the inherited
 * refreshable, paged list. Every request goes through queryCourier, whose mode decides how
 * results, empty lists and errors change the adapter, the footer, the loading view and the refresh
 * spinner: 100 is a new search, 101 a pull refresh and 102 a next page. The inherited start and
 * count are sent as the offset and page length. isLoading stops a refresh from overlapping a
 * running load, and hasNextPage records whether the server total exceeds the rows shown. A QR scan
 * fills the keyword with the text after the last slash, searches once with type 5 and opens the
 * first match's details.
 */
package com.tornerel.trafficpolice.ui.courier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.adapter.CourierAdapter;

import app.api.CourierService;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.CourierInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.QRScanActivity;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import java.util.HashMap;

/**
 * @Title: 物流管理
 * @Description: 快递管理
 */
@PageConfig(priority = R.layout.activity_courier_list)
public class CourierListActivity extends RefreshRecyclerViewActivity<CourierInfo> {

    @FieldOption(required = true)
    private TextView tv_title; // 标题

    @FieldOption(required = true)
    private ImageView iv_return; // 返回

    @FieldOption
    private RadioGroup rg_type; // 类型

    @FieldOption
    private RadioButton rb_name; // 姓名

    @FieldOption
    private RadioButton rb_number; // 工号

    @FieldOption
    private RadioButton rb_carno; // 车牌号

    @FieldOption
    private RadioButton rb_vin; // 车架号

    @FieldOption(required = true)
    private ClearEditText et_keyword; // 搜索框

    @FieldOption(required = true)
    private TextView tv_scan; // 扫描

    @FieldOption(required = true)
    private TextView tv_search; // 搜索

    @FieldOption(required = true)
    private TextView tv_collect; // 证据采集

    private CourierService service;

    private HashMap<String, Object> map;
    private int keyCode = 0; // 1：姓名/2:工号/3:车牌号/4:车架号/5:扫描结果
    private Subscription subscription; // 请求

    private static final int REQUESTCODE_SCAN = 100;

    public static void start(Context context) {
        context.startActivity(new Intent(context, CourierListActivity.class));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Page size, sent as "length" with each request.
        count = 30;
        map = new HashMap<>();
        service = HttpFactory.getInstance(app).create(CourierService.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.courier_supervise));
        // The radio button is checked before the listener is attached, so no search fires at
        // startup; keyCode is set by hand to match.
        rg_type.check(R.id.rb_name);
        keyCode = 1;
        rg_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_name:
                        keyCode = 1;
                        break;
                    case R.id.rb_number:
                        keyCode = 2;
                        break;
                    case R.id.rb_carno:
                        keyCode = 3;
                        break;
                    case R.id.rb_vin:
                        keyCode = 4;
                        break;
                }
                // Changing the field type restarts from offset 0 and searches the current keyword
                // again.
                start = 0;
                requestList(100);
            }
        });
        // The loading view starts hidden because nothing is requested until the user searches.
        mLoadingView.setVisibility(View.GONE);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    requestList(100);
                }
            }
        });
    }

    /**
     * 请求数据
     *
     * @param mode 模式（100：搜索，101：刷新，102：加载更多）
     */
    private void requestList(int mode) {
        queryCourier(mode, false);
    }

    /**
     * 查询快递员
     *
     * @param mode   模式（100：搜索，101：刷新，102：加载更多）
     * @param isScan 是否为扫码查询
     */
    private void queryCourier(final int mode, final boolean isScan) {
        AppUtils.hideKeyboard(et_keyword);
        // The key is read before the scan path clears the box, so the scanned value is still the
        // one sent.
        String key = et_keyword.getText().toString().trim();
        if (isScan) {
            et_keyword.setText("");
        }
        // An empty keyword sends no request, but it still stops the refresh spinner and clears
        // isLoading, so later pulls and page loads are not blocked.
        if (TextUtils.isEmpty(key)) {
            mRefreshLayout.setRefreshing(false);
            isLoading = false;
            return;
        }
        // Only a positive type code leads to a request.
        if (keyCode <= 0) {
            return;
        }
        // subscription holds only the newest list request; unsubscribe() is called on an earlier
        // one first.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        map.clear();
        // The map is shared and rebuilt for each request, so a pending request never mixes keys
        // with an older one.
        map.put("type", keyCode);
        map.put("key", key);
        map.put("start", start);
        map.put("length", count);
        subscription = service.getCourierList(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<HttpList<CourierInfo>>>() {
            @Override
            public void onCompleted() {
                // Only a refresh stops the spinner here, and isLoading is cleared in every mode
                // once the request finishes.
                switch (mode) {
                    case 100:
                        break;
                    case 101:
                        mRefreshLayout.setRefreshing(false);
                        break;
                    case 102:
                        break;
                }
                isLoading = false;
            }

            @Override
            public void onError(Throwable e) {
                // A failed search shows the error view and empties the list. A failed refresh only
                // stops the spinner, and a failed page load is ignored.
                switch (mode) {
                    case 100:
                        mLoadingView.showError();
                        if (mAdapter.getItemCount() > 0) {
                            mAdapter.clear();
                        }
                        break;
                    case 101:
                        mRefreshLayout.setRefreshing(false);
                        break;
                    case 102:
                        break;
                }
                isLoading = false;
            }

            @Override
            public void onNext(HttpResult<HttpList<CourierInfo>> httpListHttpResult) {
                handleResult(httpListHttpResult);
            }

            public void handleResult(HttpResult<HttpList<CourierInfo>> result) {
                // A null result changes nothing in the list or loading view.
                if (result != null) {
                    if (result.code == 0 && result.data != null) {
                        HttpList<CourierInfo> data = result.data;
                        if (data.list != null && !data.list.isEmpty()) {
                            switch (mode) {
                                case 100:
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(data.list);
                                    // For example, with total 45 and count 30, the first page
                                    // shows 30 rows, 45 > 30 gives footer 0; after the next 15 are
                                    // appended, 45 > 45 is false and the footer becomes 1.
                                    hasNextPage = data.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                    // A scan search jumps straight to the first match's detail
                                    // screen and still fills the list behind it.
                                    if (isScan && data.list.size() > 0) {
                                        CourierDetailActivity.start(mContext, data.list.get(0).id);
                                    }
                                    break;
                                case 101:
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(data.list);
                                    hasNextPage = data.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                    // Refresh always reloads from the first page, so the offset
                                    // goes back to 0.
                                    start = 0;
                                    break;
                                case 102:
                                    // A next page is appended to the rows already shown instead of
                                    // replacing them.
                                    mAdapter.addAll2(data.list);
                                    hasNextPage = data.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                    break;
                            }
                        } else {
                            // An empty page means different things by mode: no matches for a
                            // search or refresh, and no further pages for a load more.
                            switch (mode) {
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
                                    // No rows came back, so paging stops and the footer shows
                                    // state 1.
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                    break;
                            }
                        }
                    } else {
                        // A non-zero code or null data on a search shows the server's msg in the
                        // empty state and removes old rows.
                        switch (mode) {
                            case 100:
                                mLoadingView.setEmptyState(result.msg);
                                if (mAdapter.getItemCount() > 0) {
                                    mAdapter.clear();
                                }
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                            case 102:
                                break;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void findLastVisiblePosition() {
        // While a load is running, the pull is not turned into a second request; the spinner is
        // just dismissed after 500 ms.
        if (isLoading) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRefreshLayout.setRefreshing(false);
                }
            }, 500L);
            return;
        }
        // A refresh always asks again from offset 0 with the current keyword and type.
        start = 0;
        requestList(101);
    }

    @Override
    protected void loadData(int page, int pageSize) {
        super.loadData(page, pageSize);
        // The base class's loadData runs first, and then the next page is requested in mode 102.
        requestList(102);
    }

    @Override
    protected RecyclerBaseAdapter<CourierInfo> createAdapter() {
        CourierAdapter adapter = new CourierAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The row's courier id is passed to the detail screen, which loads its own copy.
                CourierInfo courierInfo = mAdapter.getItem(position);
                CourierDetailActivity.start(mContext, courierInfo.id);
            }
        });
        return adapter;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_return) {
            finish();
        } else if (id == R.id.tv_scan) {
            // REQUESTCODE_SCAN is matched in onActivityResult to handle the returned QR text.
            QRScanActivity.startForResult(mContext, REQUESTCODE_SCAN);
        } else if (id == R.id.tv_search) {
            start = 0;
            requestList(100);
        } else if (id == R.id.tv_collect) {
            TemporaryObtainEvidenceActivity.start(mContext, 3014);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without an intent are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        //处理扫描结果（在界面上显示）
        if (requestCode == REQUESTCODE_SCAN) {
            String QRcode = data.getStringExtra("QRcode");
            if (QRcode == null) {
                Logger.log("Cancelled");
                showShortToast("扫描结果为空");
            } else {
                // The keyword is the text after the last slash; with no slash, lastIndexOf gives
                // -1, so the whole code is used, as in "x/y/123" becoming "123".
                int start = QRcode.lastIndexOf("/");
                Logger.log("Scanned: " + QRcode);
                et_keyword.setText(QRcode.substring(start + 1, QRcode.length()));
                // keyCode is switched to 5 only for this call. queryCourier puts the type into the
                // request map before it returns, so restoring the user's choice right after does
                // not change the scan request.
                int lastKeyCode = keyCode;
                keyCode = 5;
                // REQUESTCODE_SCAN equals 100, so the switches inside queryCourier handle this as
                // a new search, with isScan true.
                queryCourier(REQUESTCODE_SCAN, true);
                keyCode = lastKeyCode;
            }
        }
    }
}
