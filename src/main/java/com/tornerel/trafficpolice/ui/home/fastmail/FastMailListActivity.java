/*
 * Searches a paged courier message list and shows the results in the inherited refreshable list. A
 * search is keyed by the text in et_keyword plus keyCode, which the radio group, a QR scan result
 * or the initial default sets. Every request goes through search(), which cancels any earlier
 * request and sends start and count with it. The mode passed in (100 new search, 101 refresh, 102
 * load more) decides whether a response replaces, appends to or clears the adapter, and which
 * loading, empty or error view is shown. Tapping a row, or a scan search with hits, opens
 * FastMailDetailActivity for that item's id.
 */
package com.tornerel.trafficpolice.ui.home.fastmail;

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

import app.adapter.CourierListAdapter;

import app.api.AccidentApi;

import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.FastMailListInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.QRScanActivity;
import com.tornerel.trafficpolice.ui.courier.TemporaryObtainEvidenceActivity;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import app.recycler.RecyclerBaseAdapter;

import java.util.HashMap;

/**
 * 宅便宜列表
 */
@PageConfig(priority = R.layout.activity_fast_mail_list)
public class FastMailListActivity extends RefreshRecyclerViewActivity<FastMailListInfo> {

    /**
     * Request code for the QR scan started from tv_scan; onActivityResult only acts on a result
     * carrying this code.
     */
    private static final int REQUESTCODE_SCAN = 100;

    @FieldOption(required = true)
    private ClearEditText et_keyword;
    @FieldOption(required = true)
    private TextView tv_search;
    @FieldOption(required = true)
    private TextView tv_title;
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption
    private RadioButton rb_name, rb_carno, rb_numbe, rb_vin;
    @FieldOption
    private RadioGroup rg_type;
    @FieldOption(required = true)
    private TextView tv_scan, tv_collect;

    private AccidentApi service;

    private String menuCode;
    /**
     * Search type selector: 1 name, 2 number, 3 VIN, 4 car number, 5 scanned code. search() sends
     * keyCode - 1, so the server sees 0 to 4, and a value of 0 or less stops any request.
     */
    private int keyCode = 0;
    /**
     * Holds the request in flight so the next search can unsubscribe it and a stale response is
     * not delivered over newer results.
     */
    private Subscription subscription;
    /**
     * Request parameters, reused and cleared before each search.
     */
    private HashMap<String, Object> map;
    private String title;


    public static void launch(Context context) {
        context.startActivity(new Intent(context, FastMailListActivity.class));
    }

    @Override
    protected void initData(Bundle bundle) {
        // Page size for every request: with a server total of 45, the first page shows 30 rows and
        // one load-more fetches the remaining 15.
        count = 30;
        map = new HashMap<>();
        service = HttpFactory.getInstance(app).create(AccidentApi.class);
        menuCode = getIntent().getStringExtra("menuCode");
        title = getIntent().getStringExtra("name");
    }

    @Override
    protected void initAfterViews(Bundle bundle) {
        tv_title.setText(title);
        // The default is checked before the listener is attached, so no callback fires; keyCode is
        // set by hand on the next line to match the car number button.
        rg_type.check(R.id.rb_carno);
        keyCode = 4;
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
                    case R.id.rb_vin:
                        keyCode = 3;
                        break;
                    case R.id.rb_carno:
                        keyCode = 4;
                        break;
                }
                // Changing the search type restarts from the first record and runs a fresh search
                // with the current keyword.
                start = 0;
                loadData(100);
            }
        });
        // The loading view stays hidden until a search result or failure shows it.
        mLoadingView.setVisibility(View.GONE);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry only re-runs the search when a network is available; otherwise the error
                // view stays.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadData(100);
                }
            }
        });
    }

    /**
     * Every load started here is a plain, non-scan search; only onActivityResult passes isScan as
     * true.
     */
    private void loadData(final int mode) {
        search(mode, false);
    }

    // mode: 100 search, 101 pull-to-refresh, 102 load more
    private void search(int mode, boolean isScan) {
        AppUtils.hideKeyboard(et_keyword);
        // The keyword is read before the field is cleared for a scan, so a scan search still uses
        // the scanned code.
        String keyword = et_keyword.getText().toString().trim();
        if(isScan) et_keyword.setText("");
        // No request is sent on a blank keyword: a refresh spinner is stopped and isLoading
        // released so later loads are not blocked.
        if (TextUtils.isEmpty(keyword)) {
            if (mode == 101) {
                mRefreshLayout.setRefreshing(false);
            }
            isLoading = false;
            return;
        }
        // keyCode starts at 0, so this stops a search made before initAfterViews has set a type.
        if (keyCode <= 0) {
            return;
        }

        if (null != subscription) {
            subscription.unsubscribe();
        }
        // Clearing drops keys from the previous search so each request carries only these four
        // parameters.
        map.clear();
        map.put("searchType", keyCode - 1);
        map.put("searchName", keyword);//搜索字段
        map.put("start", start);//开始记录
        map.put("length", count);//每页记录数

        // Runs the request on the IO scheduler and delivers callbacks on the main thread, where
        // the views and adapter are touched.
        subscription = service
                .getCourierMessageList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<FastMailListInfo>>>() {
                    @Override
                    public void onNext(HttpResult<HttpList<FastMailListInfo>> rslt) {
                        handleResult(rslt);
                    }

                    @Override
                    public void onCompleted() {
                        // Only a refresh has a spinner to stop here; every mode releases
                        // isLoading.
                        switch (mode) {
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed new search shows the error view and drops stale rows; a failed
                        // load-more keeps what is already listed.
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
                        }
                        isLoading = false;
                    }

                    private void handleResult(HttpResult<HttpList<FastMailListInfo>> rslt) {
                        // A null result is ignored here; onCompleted still releases isLoading.
                        if (null != rslt) {
                            // Success needs code 0 and data; otherwise a new search shows the
                            // server message as the empty state.
                            if (rslt.code == 0 && null != rslt.data) {
                                HttpList<FastMailListInfo> data = rslt.data;
                                if (null != data.list && !data.list.isEmpty()) {
                                    switch (mode) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(data.list);
                                            // hasNextPage compares the server total with the rows
                                            // held: total 45 with 30 rows gives true and footer
                                            // state 0, otherwise footer state 1.
                                            hasNextPage = data.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            // A scan search jumps straight to the detail page of
                                            // the first match.
                                            if(isScan && data.list.size() > 0) {
                                                FastMailDetailActivity.start(mContext, data.list.get(0).id);
                                            }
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
                                            // Load-more appends: with total 45, 30 rows held and
                                            // 15 new, the count reaches 45, so hasNextPage turns
                                            // false and footer state 1 is set.
                                            mAdapter.addAll2(data.list);
                                            hasNextPage = data.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                } else {
                                    // An empty page clears the list for a new search or a refresh,
                                    // but for load-more only marks that no further page exists.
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
                                            hasNextPage = false;
                                            mAdapter.setFooterState(1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                }
                            } else {
                                switch (mode) {
                                    case 100:
                                        mLoadingView.setEmptyState(rslt.msg);
                                        if (mAdapter.getItemCount() > 0) {
                                            mAdapter.clear();
                                        }
                                        break;
                                    case 101:
                                        mRefreshLayout.setRefreshing(false);
                                        break;
                                }
                            }
                        }
                    }
                });
    }

    @Override
    protected void findLastVisiblePosition() {
        // While a load is running a second refresh is skipped, and the spinner is hidden after 500
        // ms instead of being left on.
        if (isLoading) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mRefreshLayout.setRefreshing(false);
                }
            }, 500);
            return;
        }
        // A refresh always restarts from the first record and uses mode 101.
        start = 0;
        loadData(101);
    }

    @Override
    protected void loadData(int page, int pageSize) {
        // The base implementation runs first, then the load-more search sends whatever start value
        // it leaves.
        super.loadData(page, pageSize);
        loadData(102);
    }

    @Override
    protected RecyclerBaseAdapter<FastMailListInfo> createAdapter() {
        CourierListAdapter adapter = new CourierListAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                FastMailListInfo item = mAdapter.getItem(position);
                // Opens the detail page for the tapped row's id.
                FastMailDetailActivity.start(mContext, item.id);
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
            case R.id.tv_scan:
                QRScanActivity.startForResult(mContext, REQUESTCODE_SCAN);
                break;
            case R.id.tv_collect:
                TemporaryObtainEvidenceActivity.start(mContext, 3014);
                break;
            case R.id.tv_search:
                // The search button restarts paging from the first record.
                start = 0;
                loadData(100);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /**
         * <p>处理扫描结果（填入关键字并搜索）
         */
        if (resultCode == RESULT_OK && null != data) {
            // Only a successful result with data gets here; other request codes are ignored.
            switch (requestCode) {
                case REQUESTCODE_SCAN:
                    String scanResult = data.getStringExtra("QRcode");
                    // A null QRcode extra is reported with a toast and no search runs.
                    if (scanResult == null) {
                        Logger.log("Cancelled");
                        showShortToast("扫描结果为空");
                    } else {
                        // Only the text after the last '/' is used: "a/b/123" gives "123", and a
                        // code without '/' gives lastIndexOf -1, so the whole string is kept.
                        int m = scanResult.lastIndexOf("/");
                        Logger.log("Scanned: " + scanResult);
                        et_keyword.setText(scanResult.substring(m + 1, scanResult.length()));
                        // Scan searches use type 5, sent as searchType 4; keyCode keeps this value
                        // until another radio button is checked.
                        keyCode = 5;
                        search(100, true);
                    }
                    break;
            }
        }
    }

}
